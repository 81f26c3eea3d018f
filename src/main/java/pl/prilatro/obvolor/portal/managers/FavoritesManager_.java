/*
 * Singleton subclass of FavoritesManager that fills in its bean fields and moves its background
 * and UI-thread methods onto the right threads. getInstance_ builds the one instance on the first
 * call and reuses it after that. Each background method queues the parent body on
 * BackgroundExecutor. Each UI callback posts the parent body to the main thread through
 * UiThreadExecutor. So a callback invoked from the worker returns at once, and the state change
 * runs later on the main thread, in posting order.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Bookmarks;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class FavoritesManager_
    extends FavoritesManager
{
    private static FavoritesManager_ instance_;
    /**
     * Holds the application context rather than the caller's, so an Activity passed to
     * getInstance_ is not kept alive by the singleton.
     */
    private Context context_;

    private FavoritesManager_(Context context) {
        context_ = context;
    }

    public static FavoritesManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Detaches any active view notifier while the bean is built, so the new instance does
            // not register with it. The previous notifier is put back afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FavoritesManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        // Every field is assigned before setup runs, because setup registers with bus and would
        // fail on a null field.
        loginManager = LoginManager_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        setup();
    }

    protected void onLoadFailed(final ApiException e) {
        // Posts the parent body to the main thread with no delay. The calling worker thread does
        // not wait for it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onLoadFailed(e);
            }
        }, 0L);
    }

    protected void onFavoriteFailed(final int id, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onFavoriteFailed(id, e);
            }
        }, 0L);
    }

    protected void onFavorited(final int id) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onFavorited(id);
            }
        }, 0L);
    }

    protected void onUnfavoriteFailed(final int id, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onUnfavoriteFailed(id, e);
            }
        }, 0L);
    }

    protected void onUnfavorited(final int id) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onUnfavorited(id);
            }
        }, 0L);
    }

    /**
     * The load result reaches the parent only on the main thread, which is where favorites and its
     * companion collections are rebuilt.
     */
    protected void onLoadSuccess(final Bookmarks wrapper) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onLoadSuccess(wrapper);
            }
        }, 0L);
    }

    protected void loadInBkg() {
        // The parent catches ApiException itself. Any other Throwable escaping on the worker is
        // passed to the default uncaught-exception handler instead of being lost inside the
        // executor.
        BackgroundExecutor.execute (new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    FavoritesManager_.super.loadInBkg();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    protected void favoriteInBkg(final int id, final String type) {
        // Runs the add request off the main thread. Its outcome comes back through the onFavorited
        // or onFavoriteFailed overrides above.
        BackgroundExecutor.execute (new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    FavoritesManager_.super.favoriteInBkg(id, type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    protected void unfavoriteInBkg(final int id, final String type) {
        // Runs the remove request off the main thread. Its outcome comes back through the
        // onUnfavorited or onUnfavoriteFailed overrides.
        BackgroundExecutor.execute (new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    FavoritesManager_.super.unfavoriteInBkg(id, type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }
}
