/*
 * Login screen that sends trimmed credentials to LoginManager and redraws itself from the
 * manager's state whenever a LoginManager.Changed event arrives while the fragment is resumed.
 * update is the one place that maps that state to the UI: a spinner and locked fields while
 * loading, leaving the screen once logged in, and editable fields otherwise, plus field errors and
 * a one-shot error dialog.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.CircularProgressButton;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.loginv)
public class LoginFragment extends BaseFragment {

	@ViewById
	protected CircularProgressButton loginButton;

	@ViewById
	protected EditText login;
	@ViewById
	protected EditText password;

	MaterialDialog pleaseWaitDialog;

	@Bean
    protected LoginManager loginManager;
	@Bean
	EventBus bus;
	@Bean
	protected ToastUtils toastUtils;

	/**
	 * Any edit to either field hides the activity's error display, so a stale message does not
	 * stay next to corrected input.
	 */
	@AfterTextChange({ R.id.login, R.id.password })
	protected void onTextChanged() {
		getMainActivity().closeError();
	}

	private boolean isBusy() {
		return loginManager.isLoading();
	}

	@Click
	protected void loginButton() {
		// A second tap during a login is ignored. The outcome is not returned here; it arrives
		// later through onLoginStatusChanged.
		if (isBusy()) return;
		getMainActivity().closeError();

		String l = login.getEditableText().toString().trim();
		String p = password.getEditableText().toString().trim();
		loginManager.login(
                l,
                p,
				true);
	}

	@AfterViews
	protected void setup() {
        // Resets the manager each time the view is built, so state from an earlier attempt does
        // not show on a fresh screen.
        loginManager.clear();
		// Indeterminate mode is set once here, so the progress value set in update shows an
		// endless animation rather than a fixed fill.
		loginButton.setIndeterminateProgressMode(true);

        login.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // login can be null here because the view references are dropped when the view is
                // destroyed.
                if (!hasFocus && login != null) {
                    login.setText(login.getText().toString().trim());
                }
            }
        });
	}

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Registering before update means changes made while paused are picked up on return, and
        // none slip in between the two calls.
        update();
    }

    @Subscribe
    public void onLoginStatusChanged(LoginManager.Changed event) {
        update();
    }

    private void update() {
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
        }

        // A suggested email is applied only once. It fills the login field and clears the
        // password, then is reset to null so later updates keep what the user types.
        if (loginManager.hasEmailToUse()) {
            login.setText(loginManager.getEmailToUse());
            password.setText(null);
            loginManager.useThisEmail(null);
        }

        if (loginManager.isLoading()) {
            loginButton.setProgress(50);
            login.setEnabled(false);
            password.setEnabled(false);
        } else if (loginManager.isLoggedIn()) {
            if (getActivity() != null) {
                // Leaving is posted rather than done inline, so it runs after the current event
                // handling ends. The activity is checked again because the fragment may be
                // detached by then.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        getMainActivity().onBackPressed();
                    }
                });
            }
        } else {
            loginButton.setProgress(0);
            login.setEnabled(true);
            password.setEnabled(true);
        }
        login.setError(loginManager.getLoginError());
        password.setError(loginManager.getPasswordError());

        // The error is cleared right after it is shown, so the next update, for example on resume,
        // does not show the same dialog again.
        if (! TextUtils.isEmpty(loginManager.getError())) {
            if (login != null) {
                toastUtils.showErrorDialog(getActivity(), loginManager.getError());
            }
            loginManager.clearError();
        }
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }
}
