/*
 * Singleton subclass of FcmManager that fills in its bean fields and runs its annotated methods on
 * the right threads. getInstance_ builds the single instance from the application context the
 * first time and returns it afterwards. startInBkg is queued on BackgroundExecutor, and onError
 * and onSuccess are posted to the main thread. So the fetch runs off the UI thread while loading
 * and the stored detail change only on it. notifyChanged is checked to run on the main thread
 * before it posts.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class FcmManager_
    extends FcmManager
{
    private static FcmManager_ instance_;
    private Context context_;

    private FcmManager_(Context context) {
        context_ = context;
    }

    public static FcmManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FcmManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        // The preferences wrapper is created for this instance rather than fetched as a shared
        // singleton like the other fields.
        preferencesManager = new PreferencesManager_(context_);
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
    }

    protected void onError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FcmManager_.super.onError(e);
            }
        }, 0L);
    }

    protected void onSuccess(final SubscriberDetail subscriberDetail) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where the loading check and the topic subscription
                // happen.
                FcmManager_.super.onSuccess(subscriberDetail);
            }
        }, 0L);
    }

    protected void startInBkg() {
        BackgroundExecutor.execute (new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    // Any Throwable other than the ApiException handled by the parent goes to the
                    // default uncaught-exception handler.
                    FcmManager_.super.startInBkg();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    protected void notifyChanged() {
        // Fails when called off the main thread, so a notification from the worker is caught at
        // once instead of reaching bus listeners on the wrong thread.
        BackgroundExecutor.checkUiThread();
        super.notifyChanged();
    }
}
