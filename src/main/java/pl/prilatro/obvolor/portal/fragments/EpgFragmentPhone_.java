/*
 * Supplies what the annotations on EpgFragmentPhone declare. onCreate injects fragment arguments,
 * bean instances from the activity and the saved currentChannelId. onCreateView inflates the
 * epg_fragment layout. onViewCreated notifies onViewChanged, which binds views and arrow click
 * handlers and only then calls setup. onDestroyView clears the view fields so posted callbacks can
 * tell that the view is gone, and FragmentBuilder_ creates the fragment with its arguments.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Date;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.CategoryButton;

public final class EpgFragmentPhone_
        extends EpgFragmentPhone
        implements HasViews, OnViewChangedListener {

    public static final String START_DATE_ARG = "startDate";

    public static final String CURRENT_CHANNEL_ID_ARG = "currentChannelId";

    public static final String PROGRAM_ID_ARG = "programId";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current while init_ registers the listener, then puts the
        // previous one back so other components keep theirs.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so fields are injected before EpgFragmentPhone.onCreate
        // restores its map.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView, so lookups then return
        // null.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to the layout named in @EFragment when the parent creates no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.epg_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Views are nulled while the fragment itself lives on, so the base class's null checks
        // skip work after the view is gone.
        programsPager = null;
        toolbar = null;
        left = null;
        right = null;
        categories = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are injected before saved state is restored, so a saved currentChannelId
        // overrides the argument.
        injectFragmentArguments_();
        loginManager = LoginManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        epgCategoryProvider = EpgCategoryProvider_.getInstance_(getActivity());
        timeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        epgManager = EpgManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and finally calls setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EpgFragmentPhone_.FragmentBuilder_ builder() {
        return new EpgFragmentPhone_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        programsPager = (ViewPager) hasViews.internalFindViewById(R.id.programsPager);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        left = (ImageView) hasViews.internalFindViewById(R.id.left);
        right = (ImageView) hasViews.internalFindViewById(R.id.right);
        categories = (CategoryButton) hasViews.internalFindViewById(R.id.categories);
        loading = hasViews.internalFindViewById(R.id.loading);
        {
            // A click handler is attached only if the layout has that view.
            View view = hasViews.internalFindViewById(R.id.left);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EpgFragmentPhone_.this.left();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.right);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EpgFragmentPhone_.this.right();
                    }
                });
            }
        }
        // Called after all views are bound and listeners set, because setup uses the pager,
        // toolbar and categories.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Absent keys leave the field defaults: -1 ids and a null startDate.
        if (args_ != null) {
            if (args_.containsKey(START_DATE_ARG)) {
                startDate = (Date) args_.getSerializable(START_DATE_ARG);
            }
            if (args_.containsKey(CURRENT_CHANNEL_ID_ARG)) {
                currentChannelId = args_.getInt(CURRENT_CHANNEL_ID_ARG);
            }
            if (args_.containsKey(PROGRAM_ID_ARG)) {
                programId = args_.getInt(PROGRAM_ID_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super, so the base class's map and this id share the bundle; the key
        // equals CURRENT_CHANNEL_ID_ARG's value.
        outState.putInt("currentChannelId", currentChannelId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Bundle.getInt yields 0 if the key is absent.
        currentChannelId = savedInstanceState.getInt("currentChannelId");
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<EpgFragmentPhone_.FragmentBuilder_, EpgFragmentPhone> {

        @Override
        public EpgFragmentPhone build() {
            // Builds the generated subclass, since it performs the injection and view binding.
            EpgFragmentPhone_ fragment_ = new EpgFragmentPhone_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public EpgFragmentPhone_.FragmentBuilder_ startDate(Date startDate) {
            // Date is Serializable and is read back with getSerializable in
            // injectFragmentArguments_.
            args.putSerializable(START_DATE_ARG, startDate);
            return this;
        }

        public EpgFragmentPhone_.FragmentBuilder_ currentChannelId(int currentChannelId) {
            args.putInt(CURRENT_CHANNEL_ID_ARG, currentChannelId);
            return this;
        }

        public EpgFragmentPhone_.FragmentBuilder_ programId(int programId) {
            args.putInt(PROGRAM_ID_ARG, programId);
            return this;
        }
    }
}
