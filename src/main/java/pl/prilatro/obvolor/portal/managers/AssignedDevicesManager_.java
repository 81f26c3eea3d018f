/*
 * Singleton subclass of AssignedDevicesManager that wires its collaborators and decides which
 * thread each base method runs on. Result callbacks for load errors, product updates and device
 * removal outcomes are posted to the UI thread. The two *InBkg operations go to a background
 * executor. loadList and notifyChanged must be called from the UI thread. A typical path is
 * loadList on the UI thread, then loadProductInBkg off it, then updateProduct or onLoadError back
 * on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.DevicesList;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class AssignedDevicesManager_
    extends AssignedDevicesManager
{

    /**
     * Single shared instance, created lazily by getInstance_ and kept for the life of the process.
     */
    private static AssignedDevicesManager_ instance_;
    private Context context_;

    private AssignedDevicesManager_(Context context) {
        context_ = context;
    }

    /**
     * Stores the application context instead of the caller's. The view-change notifier is cleared
     * while the instance is built and the caller's notifier is put back afterwards.
     */
    public static AssignedDevicesManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AssignedDevicesManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Each collaborator is fetched as its own singleton, all bound to the same application
     * context.
     */
    private void init_() {
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(context_);
    }

    /**
     * Posts the base handler to the main looper with no delay, so it runs on the UI thread even
     * when called from a background task.
     */
    protected void onLoadError(final int productId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AssignedDevicesManager_.super.onLoadError(productId, e);
            }

        }
        , 0);
    }

    protected void updateProduct(final int productId, final DevicesList l) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AssignedDevicesManager_.super.updateProduct(productId, l);
            }

        }
        , 0);
    }

    protected void onDeviceRemoveFailed(final int liveId, final String uid) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AssignedDevicesManager_.super.onDeviceRemoveFailed(liveId, uid);
            }

        }
        , 0);
    }

    protected void onDeviceRemoved(final int liveId, final String uid) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AssignedDevicesManager_.super.onDeviceRemoved(liveId, uid);
            }

        }
        , 0);
    }

    @Override
    protected void loadProductInBkg(final int productId) {
        // Any throwable from the base work, not only checked exceptions, goes to the default
        // uncaught-exception handler instead of staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    AssignedDevicesManager_.super.loadProductInBkg(productId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    protected void removeInBkg(final int liveId, final String uid) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    AssignedDevicesManager_.super.removeInBkg(liveId, uid);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadList(int productId) {
        // Asserts that the caller is on the UI thread before delegating.
        BackgroundExecutor.checkUiThread();
        super.loadList(productId);
    }

    @Override
    protected void notifyChanged(int productId) {
        BackgroundExecutor.checkUiThread();
        super.notifyChanged(productId);
    }

}
