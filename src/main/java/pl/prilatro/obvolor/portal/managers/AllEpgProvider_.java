/*
 * Subclass that wires the fields AllEpgProvider inherits and runs its loading on a background
 * thread and its results on the main thread. getInstance_ creates one instance bound to the
 * application context. init_ fills the client, bus, category provider, error manager, time
 * provider and context, then calls setup. loadInBackground passes the parent's network call to
 * BackgroundExecutor. update and onLoadError are reposted to the UI thread, so the parent handles
 * results there.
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

public final class AllEpgProvider_ extends AllEpgProvider {
    private Context context_;

    private AllEpgProvider_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance lazily; the context given on later calls is ignored.
     */
    public static AllEpgProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while the bean is built and the previous one is restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AllEpgProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static AllEpgProvider_ instance_;

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        categoryProvider = ChannelsCategoryProvider_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        // Both context fields end up holding the application context.
        context = context_;
        // setup is called only after every injected field and the context have been assigned.
        setup();
    }

    @Override
    void onLoadError(final ApiException e, final long reqId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AllEpgProvider_.super.onLoadError(e, reqId);
            }
        }, 0L);
    }

    @Override
    void update(final Epgs response, final long reqId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AllEpgProvider_.super.update(response, reqId);
            }
        }, 0L);
    }

    @Override
    protected void loadInBackground(final List<String> categories, final long reqId) {
        // Throwables from the parent body go to the default uncaught-exception handler, not into
        // the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AllEpgProvider_.super.loadInBackground(categories, reqId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
