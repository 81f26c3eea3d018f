/*
 * Provides the single DevicesProvider, created on the first getInstance_ call with the application
 * context. init_ assigns its client, bus, login, toast and error collaborators. The network calls
 * for loading and removing run on BackgroundExecutor, and each callback that touches the list or
 * ongoingRemoves is posted to the main thread before the base method runs.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class DevicesProvider_
    extends DevicesProvider
{

    private static DevicesProvider_ instance_;
    private Context context_;

    private DevicesProvider_(Context context) {
        context_ = context;
    }

    /**
     * Construction is not synchronized, and the first caller's application context is kept for
     * good.
     */
    public static DevicesProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // The previous notifier is restored once init_ has run, so building this object leaves
            // it unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DevicesProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        context = context_;
    }

    @Override
    void onLoadError(final ApiException e) {
        // Each of these overrides posts to the main thread with no delay and runs the base method
        // there.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DevicesProvider_.super.onLoadError(e);
            }
        }, 0);
    }

    @Override
    void updateDevices(final List<Device> devices) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DevicesProvider_.super.updateDevices(devices);
            }
        }, 0);
    }

    @Override
    protected void onDeviceRemoveFailed(final ApiException e, final String uid) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DevicesProvider_.super.onDeviceRemoveFailed(e, uid);
            }
        }, 0);
    }

    @Override
    protected void onDeviceRemoved(final String uid) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DevicesProvider_.super.onDeviceRemoved(uid);
            }
        }, 0);
    }

    @Override
    void loadInBackground() {
        // The base load runs off the main thread; throwables it does not catch go to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DevicesProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void removeInBkg(final String uid) {
        // Removal follows the same pattern: the base call runs in the background, and its outcome
        // callbacks post back to the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DevicesProvider_.super.removeInBkg(uid);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
