/*
 * Supplies the single DayEpgProvider, built on the first getInstance_ call from the application
 * context. init_ assigns the client, bus, category, error and time dependencies and then runs
 * setup. Loads run on BackgroundExecutor, and their results and errors are posted to the main
 * thread before the base methods handle them.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class DayEpgProvider_
    extends DayEpgProvider
{

    private static DayEpgProvider_ instance_;
    private Context context_;

    private DayEpgProvider_(Context context) {
        context_ = context;
    }

    /**
     * Later calls return the first instance regardless of the context given.
     */
    public static DayEpgProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DayEpgProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        categoryProvider = ChannelsCategoryProvider_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        context = context_;
        setup();
    }

    @Override
    void onLoadError(final ApiException e, final long loadId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DayEpgProvider_.super.onLoadError(e, loadId);
            }
        }, 0);
    }

    @Override
    void update(final Epgs epgs, final long loadId) {
        // Posts once to the main thread, where the base update runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DayEpgProvider_.super.update(epgs, loadId);
            }
        }, 0);
    }

    @Override
    protected void loadInBackground(final List<String> categories, final long loadId) {
        // Throwables escaping the base load are passed to the worker thread's default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DayEpgProvider_.super.loadInBackground(categories, loadId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
