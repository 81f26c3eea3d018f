/*
 * Singleton subclass of ChannelsCategoryProvider that supplies its REST client, event bus and
 * image loader and places each step on its thread. loadInBackground runs on a background executor,
 * while update and onLoadError are posted back to the UI thread. A reload therefore goes from the
 * UI thread to a background fetch, then back to the UI-thread update or error handler.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;

public final class ChannelsCategoryProvider_
    extends ChannelsCategoryProvider
{

    private static ChannelsCategoryProvider_ instance_;
    private Context context_;

    private ChannelsCategoryProvider_(Context context) {
        context_ = context;
    }

    /**
     * Built once from the application context. The view-change notifier is cleared during
     * construction and the caller's notifier is restored afterwards.
     */
    public static ChannelsCategoryProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ChannelsCategoryProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
    }

    void onLoadError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ChannelsCategoryProvider_.super.onLoadError(e);
            }

        }
        , 0);
    }

    /**
     * The base update, which also preloads images, runs on the UI thread after two passes through
     * the main-thread queue.
     */
    void update(final List<Category> newCategories) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    public void run() {
                        ChannelsCategoryProvider_.super.update(newCategories);
                    }

                }
                , 0);
            }

        }
        , 0);
    }

    @Override
    void loadInBackground() {
        // Throwables from the fetch, beyond the ApiException the base method catches, go to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ChannelsCategoryProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
