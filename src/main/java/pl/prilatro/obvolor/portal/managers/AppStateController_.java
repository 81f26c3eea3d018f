/*
 * Subclass that binds AppStateController to its dependencies and to threads. getInstance_ creates
 * one instance on first use, bound to the application context, and init_ assigns every injected
 * field, including the root context. checkApiVersion runs the parent body on BackgroundExecutor,
 * and the five result methods are reposted to the main thread through UiThreadExecutor.
 * initializeIfNeeded checks that it is on the UI thread before delegating, so the parent's result
 * handlers run on the main thread while the network calls stay off it.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.HttpSessionPingResponse;
import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class AppStateController_ extends AppStateController {
    private Context context_;

    private AppStateController_(Context context) {
        context_ = context;
    }

    public static AppStateController_ getInstance_(Context context) {
        // Creates the instance lazily; later calls ignore the context they pass.
        if (instance_ == null) {
            // The notifier is cleared while the bean is built and restored afterwards, so
            // construction does not register with it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppStateController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static AppStateController_ instance_;

    private void init_() {
        preferencesManager = new PreferencesManager_(context_);
        strings = Strings_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        httpSessionKeeper = HttpSessionKeeper_.getInstance_(context_);
        fcmManager = FcmManager_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        // The root context receives the application context, not the caller's.
        context = context_;
    }

    @Override
    protected void updateServerTime(final Date serverTime) {
        // Called from the background check. Posting means the time provider is updated on the main
        // thread, possibly after the background method has moved on to later steps.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppStateController_.super.updateServerTime(serverTime);
            }
        }, 0L);
    }

    @Override
    protected void onApiVersionCheckFailed(final ApiException e) {
        // Each result handler follows the same pattern: the arguments are captured as finals and
        // the parent body runs on the main thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppStateController_.super.onApiVersionCheckFailed(e);
            }
        }, 0L);
    }

    @Override
    protected void onSessionExpiredOrOtherError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppStateController_.super.onSessionExpiredOrOtherError(e);
            }
        }, 0L);
    }

    @Override
    protected void onBadApiVersion() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppStateController_.super.onBadApiVersion();
            }
        }, 0L);
    }

    @Override
    protected void postChangeToOperational(final HttpSessionPingResponse pingResponse, final boolean force, final SubscriberDetail emails) {
        // All three arguments are final so the runnable can carry them to the main thread, where
        // the parent applies limits, subscriber and splash timing.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppStateController_.super.postChangeToOperational(pingResponse, force, emails);
            }
        }, 0L);
    }

    @Override
    protected void checkApiVersion(final boolean force) {
        // Throwables that escape the parent check are passed to the default uncaught-exception
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AppStateController_.super.checkApiVersion(force);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void initializeIfNeeded(boolean force) {
        // Checks that the caller is on the UI thread before the parent touches loading, error or
        // createdAt.
        BackgroundExecutor.checkUiThread();
        super.initializeIfNeeded(force);
    }
}
