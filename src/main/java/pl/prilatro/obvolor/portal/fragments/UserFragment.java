/*
 * Shows the sign-in state and a single action button. While resumed it listens on the event bus
 * and redraws on each login status change: a phone number and a sign-out label when logged in, or
 * a not-signed-in text and a sign-in label otherwise. Clicking the button logs out, or asks the
 * main activity to show the log-in screen.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.widget.TextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EFragment(R.layout.fragment_user)
public class UserFragment extends BaseFragment {

    @ViewById
    protected TextView login;
    @ViewById
    protected TextView action;

    @Bean
    protected EventBus bus;

    @Bean
    protected LoginManager loginManager;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause; update runs right after it, so a change made while
        // the fragment was paused is shown.
        bus.register(this);

        update();
    }

    @Subscribe
    public void onEvent(LoginManager.LoginStatusChanged event) {
        update();
    }

    @Click
    protected void action() {
        // Uses the same isLoggedIn check as update, so the button's label always matches what a
        // click does.
        if (loginManager.isLoggedIn()) {
            loginManager.logout();
        } else {
            getMainActivity().showLogIn();
        }
    }

    private void update() {
        if (loginManager.isLoggedIn()) {
            login.setText(loginManager.getPhoneNumber());
            action.setText(R.string.sign_out);
        } else {
            login.setText(R.string.not_signed_in);
            action.setText(R.string.sign_in);
        }
    }

    @Override
    public void onPause() {
        bus.unregister(this);

        super.onPause();
    }

}
