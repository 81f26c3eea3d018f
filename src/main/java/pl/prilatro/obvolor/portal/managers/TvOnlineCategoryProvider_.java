/*
 * Concrete singleton of `TvOnlineCategoryProvider` that takes its REST client, event bus and image
 * loader bridge from their singletons and moves work onto threads. `loadInBackground` runs on
 * `BackgroundExecutor`, while `onLoadError` and `update` run on the UI thread. `getInstance_`
 * builds the instance once on the application context, with the view-change notifier swapped out
 * while it is built.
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

public final class TvOnlineCategoryProvider_ extends TvOnlineCategoryProvider {
    private Context context_;
    private static TvOnlineCategoryProvider_ instance_;

    private TvOnlineCategoryProvider_(Context context) {
        context_ = context;
    }

    /**
     * The first caller's context only matters through its application context; later calls return
     * the same instance.
     */
    public static TvOnlineCategoryProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier onViewChangedNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TvOnlineCategoryProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
    }

    @Override
    void onLoadError(final ApiException e) {
        // Posted with no delay so the superclass error handling runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TvOnlineCategoryProvider_.super.onLoadError(e);
            }
        }, 0);
    }

    @Override
    void update(final List<Category> changed) {
        // Wrapped twice in a UI-thread task; the superclass update, and with it the image
        // preloading, runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        TvOnlineCategoryProvider_.super.update(changed);
                    }
                }, 0);
            }
        }, 0);
    }

    @Override
    void loadInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TvOnlineCategoryProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    // Throwables from the category load are passed to the default uncaught
                    // exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
