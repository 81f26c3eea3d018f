/*
 * Singleton subclass of HideUnavailableManager that fills in its bean fields and puts its
 * annotated methods on the right threads. getInstance_ creates the instance from the application
 * context on first use and reuses it after that. The server request is queued on
 * BackgroundExecutor, and onSuccess and onError are posted to the main thread. So hideUnavailable
 * and loading change only on the main thread. notifyChanged verifies the main thread before
 * posting.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class HideUnavailableManager_
    extends HideUnavailableManager
{
    private static HideUnavailableManager_ instance_;
    private Context context_;

    private HideUnavailableManager_(Context context) {
        context_ = context;
    }

    public static HideUnavailableManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new HideUnavailableManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        // The SubscriberDetailManager, MainSectionsProvider and LoginManager singletons are shared
        // with the rest of the app, so events and reloads reach the same instances other screens
        // use.
        subscriberDetailManager = SubscriberDetailManager_.getInstance_(context_);
        provider = MainSectionsProvider_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        // Runs after all fields are set, since setup registers with bus to receive the
        // SubscriberDetailManager and login events.
        setup();
    }

    protected void onError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HideUnavailableManager_.super.onError(e);
            }
        }, 0L);
    }

    protected void onSuccess(final boolean hide) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread, where updateState reloads the provider and may post
                // HideStateChanged.
                HideUnavailableManager_.super.onSuccess(hide);
            }
        }, 0L);
    }

    protected void unlockInBkg(final boolean hide) {
        // Runs the server request on a worker. A Throwable other than the ApiException handled by
        // the parent goes to the default uncaught-exception handler.
        BackgroundExecutor.execute (new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    HideUnavailableManager_.super.unlockInBkg(hide);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    protected void notifyChanged() {
        // Fails when called off the main thread, so listeners of Changed are always notified on
        // it.
        BackgroundExecutor.checkUiThread();
        super.notifyChanged();
    }
}
