/*
 * A final subclass of EpgProgramRecommendationsManager that supplies the process-wide instance,
 * injects RestClient and EventBus, and carries out the threading annotations of its base.
 * loadRecommendations verifies that it is on the UI thread, and loadProductInBkg moves the fetch
 * onto BackgroundExecutor. updateProduct and onLoadError post their work back through
 * UiThreadExecutor, so map writes land on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.EpgProgramRecommendations;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class EpgProgramRecommendationsManager_
    extends EpgProgramRecommendationsManager
{

    private Context context_;
    private static EpgProgramRecommendationsManager_ instance_;

    private EpgProgramRecommendationsManager_(Context context) {
        context_ = context;
    }

    public static EpgProgramRecommendationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view-change notifier is detached during construction and restored
            // afterwards, so the new instance does not register with it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EpgProgramRecommendationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    @Override
    protected void onLoadError(final int productId, final ApiException e) {
        // Posting with a delay of 0 returns straight to the background task and applies the
        // removal later on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EpgProgramRecommendationsManager_.super.onLoadError(productId, e);
            }
        }, 0);
    }

    @Override
    protected void updateProduct(final int productId, final EpgProgramRecommendations productDetails) {
        // The fetched result is carried into the UI-thread task, where the base method stores it
        // and posts Changed.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EpgProgramRecommendationsManager_.super.updateProduct(productId, productDetails);
            }
        }, 0);
    }

    @Override
    protected void loadProductInBkg(final int productId) {
        // Queues the fetch with zero delay, so loadRecommendations returns right after storing the
        // Loading entry.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                // Anything other than the ApiException caught in the base method escapes to here.
                // In that case neither updateProduct nor onLoadError runs, so the entry stays
                // Loading and further loadRecommendations calls for the id are ignored.
                try {
                    EpgProgramRecommendationsManager_.super.loadProductInBkg(productId);
                } catch (Throwable e) {
                    // Hand any failure of the background task to the default handler
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadRecommendations(final int productId) {
        // Throws when called off the UI thread, before any Loading entry is written.
        BackgroundExecutor.checkUiThread();
        super.loadRecommendations(productId);
    }

}
