/*
 * Concrete singleton of `SubscriberDetailManager`. It takes its bus, REST client, error manager
 * and recordings manager from their own singletons, which are built on the application context the
 * first time `getInstance_` runs. `startInBkg` runs on `BackgroundExecutor`, while `onError` and
 * `onSuccess` are posted to the UI thread, so `loading` and the details change only there.
 * `notifyChanged` checks that it runs on the UI thread before posting the event.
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

public final class SubscriberDetailManager_ extends SubscriberDetailManager {

    private Context context_;

    private static SubscriberDetailManager_ instance_;

    private SubscriberDetailManager_(Context context) {
        context_ = context;
    }

    /**
     * Later calls return the instance built first, whatever context they pass; the notifier swap
     * keeps construction apart from any view notifier currently installed.
     */
    public static SubscriberDetailManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier onViewChangedNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SubscriberDetailManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        }
        return instance_;
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        recordingsManager = RecordingsManager_.getInstance_(context_);
    }

    @Override
    protected void onError(final ApiException e) {
        // Posted with no delay so that `loading` is cleared and the event is posted on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SubscriberDetailManager_.super.onError(e);
            }
        }, 0);
    }

    @Override
    protected void onSuccess(final SubscriberDetail details) {
        // Posting here means the `loading` check and the recordings update in the superclass run
        // on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SubscriberDetailManager_.super.onSuccess(details);
            }
        }, 0);
    }

    @Override
    protected void startInBkg() {
        // Returns at once; the REST call runs on the executor's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SubscriberDetailManager_.super.startInBkg();
                } catch (Throwable e) {
                    // Throwables escaping the fetch go to the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void notifyChanged() {
        // Throws when called off the main thread, which enforces the UI-thread rule for posting
        // `Changed`.
        BackgroundExecutor.checkUiThread();
        super.notifyChanged();
    }

}
