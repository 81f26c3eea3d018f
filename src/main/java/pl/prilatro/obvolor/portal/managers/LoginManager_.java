/*
 * Subclass that turns LoginManager into a single shared instance and runs its annotated methods on
 * the right threads. getInstance_ creates the instance on the first call, init_ wires every
 * dependency and then calls setup, so the stored token reaches the client. Each UI-thread override
 * queues the parent method on the main thread, and each background override runs the parent on the
 * background executor. A login therefore moves from the UI thread to a background task and back
 * only through these overrides.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.AgreementsForm;
import pl.prilatro.obvolor.portal.models.LoginRequest;
import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class LoginManager_ extends LoginManager {
    private Context context_;

    private static LoginManager_ instance_;

    private LoginManager_(Context context) {
        context_ = context;
    }

    /**
     * Lazily creates the single instance from the application context. Later calls return that
     * same instance, whatever context they pass.
     */
    public static LoginManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set to null while the bean is built and is restored
            // afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LoginManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    /**
     * Assigns all dependencies before calling setup, because setup reads preferences and writes
     * the token to the client.
     */
    private void init_() {
        preferences = new PreferencesManager_(context_);
        preferencesManager = new PreferencesManager_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        fcmManager = FcmManager_.getInstance_(context_);
        appStateController = AppStateController_.getInstance_(context_);
        context = context_;
        setup();
    }

    /**
     * Posts the parent callback to the main thread with no delay, so preference, event-bus and
     * toast updates happen there even though the caller is a background task.
     */
    protected void onAgreementsUpdateError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginManager_.super.onAgreementsUpdateError(e);
            }
        }, 0);
    }

    protected void onAgreementsUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginManager_.super.onAgreementsUpdated();
            }
        }, 0);
    }

    protected void onLogoutError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginManager_.super.onLogoutError(e);
            }
        }, 0);
    }

    protected void onLogoutSuccessful() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginManager_.super.onLogoutSuccessful();
            }
        }, 0);
    }

    protected void onFakeLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginManager_.super.onFakeLogin();
            }
        }, 0);
    }

    protected void onSignInFailed(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginManager_.super.onSignInFailed(e);
            }
        }, 0);
    }

    protected void onSignedIn(final SubscriberDetail loginResponse, final String login, final String password, final boolean rememberMe) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginManager_.super.onSignedIn(loginResponse, login, password, rememberMe);
            }
        }, 0);
    }

    /**
     * Runs the parent method on the background executor. A throwable escaping it goes to the
     * default uncaught-exception handler instead of being lost in the executor thread.
     */
    protected void saveAgreementsBkg(final AgreementsForm agreementsForm) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    LoginManager_.super.saveAgreementsBkg(agreementsForm);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    protected void logoutImpl() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    LoginManager_.super.logoutImpl();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    protected void loginImpl(final LoginRequest loginRequest) {
        // Checks that the caller is on the UI thread before queueing the request, matching the
        // parent's annotation.
        BackgroundExecutor.checkUiThread();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    LoginManager_.super.loginImpl(loginRequest);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
