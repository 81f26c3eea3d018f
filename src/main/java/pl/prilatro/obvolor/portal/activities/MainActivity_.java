/*
 * Concrete main activity that fills its injected managers and views at runtime and lets callers
 * launch it through an intent builder. onCreate makes this instance's view-change notifier
 * current, assigns every bean field and restores saved fields before the superclass onCreate, then
 * puts the previous notifier back and sets the main layout. Each setContentView overload fires the
 * notifier, and the resulting onViewChanged binds the toolbar, snackbar anchor and drawer,
 * attaches the logo click handler and runs setup. urlToFollow and wasStarted survive recreation
 * through the instance-state bundle under fixed keys.
 */
package pl.prilatro.obvolor.portal.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.managers.ChannelsCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider_;
import pl.prilatro.obvolor.portal.managers.DevicesProvider_;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.ErrorManager_;
import pl.prilatro.obvolor.portal.managers.HttpSessionKeeper_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager_;
import pl.prilatro.obvolor.portal.managers.ReminderStarter_;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager_;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier must be current while init_ runs so registerOnViewChangedListener attaches
        // this activity to onViewChangedNotifier_; restoring the previous one afterwards leaves
        // other components' registration untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Fields are filled before super.onCreate, so BaseActivity and the subclasses already see
        // their beans and restored state in their own onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last triggers onViewChanged, so setup runs only once every bean is
        // assigned.
        setContentView(R.layout.activity_main);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever view type the caller expects; a mismatch shows up as a
        // ClassCastException at the caller's assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // PreferencesManager_ is built with a constructor here, while every other bean comes from
        // its getInstance_ factory.
        preferencesManager = new PreferencesManager_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Fields declared in BaseActivity and DialogHandlingActivity are assigned here along with
        // MainActivity's own.
        httpSessionKeeper = HttpSessionKeeper_.getInstance_(this);
        internalAppStateController = AppStateController_.getInstance_(this);
        restClient = RestClient_.getInstance_(this);
        loginManager4DialogHandlingActivity = LoginManager_.getInstance_(this);
        recordingsManager4DialogHandlingActivity = RecordingsManager_.getInstance_(this);
        // appStateController and internalAppStateController both come from
        // AppStateController_.getInstance_, as loginManager and
        // loginManager4DialogHandlingActivity both come from LoginManager_.
        appStateController = AppStateController_.getInstance_(this);
        epgProvider = CurrentEpgProvider_.getInstance_(this);
        epgManager = EpgManager_.getInstance_(this);
        subscriberDetailManager = SubscriberDetailManager_.getInstance_(this);
        reminderStarter = ReminderStarter_.getInstance_(this);
        recordingsManager = RecordingsManager_.getInstance_(this);
        epgCategoryProvider = EpgCategoryProvider_.getInstance_(this);
        channelsCategoryProvider = ChannelsCategoryProvider_.getInstance_(this);
        epgProgramDetailsManager = EpgProgramDetailsManager_.getInstance_(this);
        searchEpgManager = SearchEpgManager_.getInstance_(this);
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(this);
        bus = EventBus_.getInstance_(this);
        toastUtils = ToastUtils_.getInstance_(this);
        // allEpgProvider is served by EpgManager_, the same factory used for epgManager.
        allEpgProvider = EpgManager_ .getInstance_(this);
        loginManager = LoginManager_.getInstance_(this);
        devicesProvider = DevicesProvider_.getInstance_(this);
        errorManager = ErrorManager_.getInstance_(this);
        strings = Strings_.getInstance_(this);
        actionHelper = ActionHelper_.getInstance_(this);
        // Runs after all beans are assigned; with a null bundle the saved fields keep their
        // defaults.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the superclass has set the view, so lookups in
        // onViewChanged see the new hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((android.support.v7.widget.Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        snackbarAnchor = ((android.widget.FrameLayout) hasViews.internalFindViewById(R.id.snackbarAnchor));
        drawerLayout = ((android.support.v4.widget.DrawerLayout) hasViews.internalFindViewById(R.id.drawerLayout));
        // The logo is optional: without R.id.logo in the layout no click listener is set, while
        // toolbar, snackbarAnchor and drawerLayout are assigned even when lookup returns null.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainActivity_.this.logo();
                }

            }
            );
        }
        // setup runs after all view fields are bound, and again after any later setContentView
        // call.
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_.
        outState.putString("urlToFollow", urlToFollow);
        outState.putBoolean("wasStarted", wasStarted);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        urlToFollow = savedInstanceState.getString("urlToFollow");
        wasStarted = savedInstanceState.getBoolean("wasStarted");
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, chosen by the constructor; both null means the
         * launch goes through the context.
         */
        private android.support.v4.app.Fragment fragmentSupport;
        private Fragment fragment;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached or the
            // builder gets a null context.
            super(fragment.getActivity(), MainActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment wins, then a platform fragment, then an Activity context through
            // ActivityCompat; a non-Activity context cannot receive a result, so it only starts
            // the activity and the request code is dropped.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
