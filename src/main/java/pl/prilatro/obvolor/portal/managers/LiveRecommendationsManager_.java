/*
 * Singleton subclass of LiveRecommendationsManager, built on the first getInstance_ call with the
 * application context and given its three bean fields by init_. loadProductInBkg runs the parent's
 * API call on a background executor, and updateProduct and onLoadError hop to the UI thread
 * through UiThreadExecutor. loadRecommendations and notifyChanged call
 * BackgroundExecutor.checkUiThread to check that the caller is on the UI thread before running the
 * parent's code.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.NoProgramFix_;

public final class LiveRecommendationsManager_
    extends LiveRecommendationsManager
{

    private Context context_;

    private LiveRecommendationsManager_(Context context) {
        context_ = context;
    }

    public static LiveRecommendationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LiveRecommendationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static LiveRecommendationsManager_ instance_;

    /**
     * No setup call follows, because the parent declares no after-injection method and does not
     * register on the bus.
     */
    private void init_() {
        noProgramFix = NoProgramFix_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    protected void onLoadError(final int productId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LiveRecommendationsManager_.super.onLoadError(productId, e);
            }
        }
        , 0);
    }

    protected void updateProduct(final int productId, final List<Epg> details) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LiveRecommendationsManager_.super.updateProduct(productId, details);
            }
        }
        , 0);
    }

    protected void loadProductInBkg(final int productId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LiveRecommendationsManager_.super.loadProductInBkg(productId);
                } catch (Throwable e) {
                    // The parent handles ApiException itself, so only other Throwables, such as
                    // unchecked exceptions from the API call, reach the default uncaught handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void loadRecommendations(int productId) {
        // The check runs before the parent touches the map, so a call that fails it leaves no
        // Loading entry behind.
        BackgroundExecutor.checkUiThread();
        super.loadRecommendations(productId);
    }

    protected void notifyChanged(int productId) {
        BackgroundExecutor.checkUiThread();
        super.notifyChanged(productId);
    }

}
