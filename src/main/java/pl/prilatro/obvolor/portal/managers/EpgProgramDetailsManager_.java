/*
 * A final subclass of EpgProgramDetailsManager that provides the one shared instance, fills its
 * bean fields and carries out its threading annotations. On first call, getInstance_ builds the
 * instance from the application context and injects the ToastUtils, RestClient and EventBus
 * singletons. onLoadError and updateProduct are posted to the UI thread, and loadDetails checks
 * that it is already running there.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.EpgProgramDetails;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class EpgProgramDetailsManager_
    extends EpgProgramDetailsManager
{

    private Context context_;
    private static EpgProgramDetailsManager_ instance_;

    private EpgProgramDetailsManager_(Context context) {
        context_ = context;
    }

    public static EpgProgramDetailsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is cleared while the instance is built and restored
            // afterwards, so construction does not register with whichever notifier was active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to an Activity.
            instance_ = new EpgProgramDetailsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        toastUtils = ToastUtils_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    @Override
    void onLoadError(final int productId, final ApiException e) {
        // Posting with a delay of 0 defers the base method to the UI thread, so a caller on a
        // background thread returns at once while the map change happens on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EpgProgramDetailsManager_.super.onLoadError(productId, e);
            }
        }, 0);
    }

    @Override
    void updateProduct(final EpgProgramDetails productDetails) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EpgProgramDetailsManager_.super.updateProduct(productDetails);
            }
        }, 0);
    }

    @Override
    public void loadDetails(final int productId, final EpgProgramDetails details) {
        // Throws when called off the UI thread, before the base method touches the map.
        BackgroundExecutor.checkUiThread();
        super.loadDetails(productId, details);
    }

}
