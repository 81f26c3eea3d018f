/*
 * Subclass that supplies AddDeviceManager with its collaborators and runs its annotated methods on
 * the right threads. getInstance_ builds one shared instance on the first call, bound to the
 * application context, and init_ fills every dependency field. renameInBkg hands the parent's
 * network call to BackgroundExecutor. The two result callbacks are posted to the main thread
 * through UiThreadExecutor before the parent code runs.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.DeviceName;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class AddDeviceManager_ extends AddDeviceManager {
    private Context context_;

    private AddDeviceManager_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance lazily; later calls return the existing object whatever context they
     * pass.
     */
    public static AddDeviceManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set to null while the bean is built and restored
            // afterwards, so construction registers nothing with the notifier that was active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, so the shared instance does not hold on to the
            // caller's context.
            instance_ = new AddDeviceManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static AddDeviceManager_ instance_;

    private void init_() {
        // The preferences wrapper is created fresh, while the other collaborators come from their
        // own shared getInstance_ calls.
        preferences = new PreferencesManager_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
    }

    @Override
    protected void onDeviceRenameFailed(final ApiException e) {
        // Posted with no delay, so the parent body runs on the main thread even when it is called
        // from the background task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddDeviceManager_.super.onDeviceRenameFailed(e);
            }
        }, 0L);
    }

    @Override
    protected void onDeviceRenamed() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddDeviceManager_.super.onDeviceRenamed();
            }
        }, 0L);
    }

    @Override
    protected void renameInBkg(final DeviceName deviceName) {
        // Any throwable that escapes the parent method, including runtime errors that are not
        // ApiException, is passed to the thread's default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AddDeviceManager_.super.renameInBkg(deviceName);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
