/*
 * Screen for entering a parental PIN and, once it is accepted, carrying out the action the caller
 * asked for. The login button sends the trimmed PIN and the lockType argument to ParentPinManager.
 * The manager's StateChanged events, received from onResume to onPause, drive update, which shows
 * loading, error and unlocked states on the button, field and error text. When unlocked, the
 * chosen postAction runs on a posted Runnable, pops this screen off the back stack and is cleared.
 * The manager is reset only when isFirstRun reports true.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EFragment(R.layout.fragment_parent_login)
public class ParentPinFragment extends BaseFragment {

    /**
     * Actions run after a successful unlock; showChannel also needs the liveId argument.
     */
    public enum PostAction {
        reloadSubscriberDetails, retryLastConfiguration, showChannel,
    }

    @FragmentArg
    protected ParentPinManager.LockType lockType;
    @ViewById
    protected CircularProgressButton loginButton;
    @ViewById
    protected Toolbar toolbar;
    @ViewById
    protected EditText pin;
    @ViewById
    protected TextView errorText;
    @Bean
    protected ParentPinManager parentPinManager;
    @Bean
    protected EventBus bus;
    @FragmentArg
    protected PostAction postAction;
    @FragmentArg
    protected Integer liveId;
    @Bean
    protected PlayerConfigurationManager playerConfigurationManager;
    @Bean
    protected SubscriberDetailManager subscriberDetailManager;
    @Bean
    protected ToastUtils toastUtils;

    @AfterViews
    protected void setup() {
        if (isFirstRun()) {
            parentPinManager.reset();
        }

        loginButton.setIndeterminateProgressMode(true);

        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.hideKeyboard(pin);
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Taps are ignored while a request is pending. An empty trimmed PIN shows a local error and
     * sends nothing; otherwise the old error is cleared and unlock is sent.
     */
    @Click
    protected void loginButton() {
        if (parentPinManager.isLoading()) {
            return;
        }
        setError(null);
        if (getPin().length() < 1) {
            setError("Należy wpisać PIN");
        } else {
            parentPinManager.unlock(getPin(), lockType);
        }
    }

    /**
     * Null or empty text hides the message. Any other text is shown, and the PIN field is focused
     * with its content selected so the user can retype at once.
     */
    private void setError(String error) {
        if (TextUtils.isEmpty(error)) {
            errorText.setVisibility(View.INVISIBLE);
            errorText.setText("");
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
            pin.requestFocus();
            AndroidUtils.showKeyboard(pin);
            pin.selectAll();
        }
    }

    private String getPin() {
        return pin.getEditableText().toString().trim();
    }

    /**
     * Registers before update, so both the current state and later changes are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
        pin.requestFocus();
        AndroidUtils.showKeyboard(pin);
    }

    @Subscribe
    public void onEvent(ParentPinManager.StateChanged s) {
        update();
    }

    @Override
    protected void log(String message) {
        Timber.i("ParentPinFrag " + message);
    }

    /**
     * Loading sets the button to progress 50 and locks the field. Unlocked posts the action so it
     * runs after the current event; the getActivity check skips it if the fragment was detached in
     * the meantime. Otherwise the field is enabled again and any error also appears as a toast.
     */
    private void update() {
        log("update, postAction=" + postAction);
        if (parentPinManager.hasError()) {
            setError(parentPinManager.getError());
        } else {
            setError(null);
        }
        if (parentPinManager.isLoading()) {
            loginButton.setProgress(50);
            pin.setEnabled(false);
        } else {
            if (parentPinManager.isUnlocked()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        if (postAction != null) {
                            switch (postAction) {
                                case reloadSubscriberDetails:
                                    log("post action exe: reload sub detail");
                                    subscriberDetailManager.load();
                                    removeSelf();
                                    break;
                                case retryLastConfiguration:
                                    log("post action exe: retry lase conf req");
                                    playerConfigurationManager.reloadLastRequest();
                                    removeSelf();
                                    break;
                                // The activity is taken before removeSelf so it is still in hand
                                // after the back stack is popped.
                                case showChannel:
                                    MainActivity mainActivity = getMainActivity();
                                    removeSelf();
                                    mainActivity.showChannel(liveId);
                                    break;
                            }
                            // Clearing the action makes it run only once, even if more
                            // StateChanged events arrive while unlocked.
                            postAction = null;
                        }
                    }
                });
            } else {
                loginButton.setProgress(0);
                pin.setEnabled(true);
                if (parentPinManager.hasError()) {
                    toastUtils.displayLong(parentPinManager.getError());
                }
            }
        }
    }

    /**
     * Pops the top back-stack entry, which is taken to be this screen; does nothing once detached.
     */
    private void removeSelf() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Unregisters before super.onPause, mirroring onResume.
     */
    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }
}
