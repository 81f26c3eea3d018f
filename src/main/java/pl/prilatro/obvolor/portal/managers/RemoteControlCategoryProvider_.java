/*
 * Concrete singleton of the remote-control category provider. getInstance_ builds it once from the
 * application context and injects the REST client, event bus and image bridge. The overrides move
 * loading onto a background executor and route updates and load errors back to the UI thread. The
 * constructor is private, so getInstance_ is the only way to obtain it.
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

public final class RemoteControlCategoryProvider_
    extends RemoteControlCategoryProvider
{

    /**
     * Once set, this instance is returned for every later call, whatever context is passed.
     */
    private static RemoteControlCategoryProvider_ instance_;
    private Context context_;

    private RemoteControlCategoryProvider_(Context context) {
        context_ = context;
    }

    public static RemoteControlCategoryProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is detached while the instance is built and
            // injected, then the previous one is restored, so construction does not register with
            // whichever view is being set up.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored rather than the caller's, so an Activity passed in
            // is not held by the singleton.
            instance_ = new RemoteControlCategoryProvider_(context.getApplicationContext());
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

    @Override
    void onLoadError(final ApiException e) {
        // Errors raised on the background thread are posted to the UI thread with no delay before
        // the base handler runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RemoteControlCategoryProvider_.super.onLoadError(e);
            }
        }
        , 0);
    }

    @Override
    void update(final List<Category> categoryList) {
        // Two nested UI-thread posts run before the base update, so the categories are applied
        // only after both queued hops, and always on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        RemoteControlCategoryProvider_.super.update(categoryList);
                    }
                }
                , 0);
            }
        }
        , 0);
    }

    @Override
    void loadInBackground() {
        // The base load runs on the background executor with an empty id and serial and no delay.
        // Any throwable is handed to the default uncaught-exception handler instead of being lost
        // inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    RemoteControlCategoryProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
