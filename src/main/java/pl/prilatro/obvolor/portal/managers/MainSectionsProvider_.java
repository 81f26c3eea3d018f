/*
 * Subclass that makes MainSectionsProvider a single shared instance and moves its annotated
 * methods to the right threads. loadInBackground runs the parent load on the background executor.
 * update and onLoadError then run the parent callbacks on the main thread, where requestId is
 * compared and sections are published.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.MainSections;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.NoProgramFix_;

public final class MainSectionsProvider_ extends MainSectionsProvider {
    private Context context_;

    private static MainSectionsProvider_ instance_;

    private MainSectionsProvider_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance from the application context on the first call only; later calls return
     * the same object.
     */
    public static MainSectionsProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MainSectionsProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    /**
     * Only wires dependencies, because the parent defines no after-injection hook.
     */
    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        noProgramFix = NoProgramFix_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);

    }

    void onLoadError(final ApiException e, final long loadRequestId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainSectionsProvider_.super.onLoadError(e, loadRequestId);
            }
        }, 0);
    }

    /**
     * Queues the parent update on the main thread, so requestId checks and section replacement
     * always happen there.
     */
    void update(final MainSections sections, final long loadRequestId, final Date now) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainSectionsProvider_.super.update(sections, loadRequestId, now);
            }
        }, 0);
    }

    /**
     * A throwable escaping the parent load is handed to the default uncaught-exception handler;
     * ApiException is already handled in the parent.
     */
    protected void loadInBackground(final long loadRequestId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    MainSectionsProvider_.super.loadInBackground(loadRequestId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
