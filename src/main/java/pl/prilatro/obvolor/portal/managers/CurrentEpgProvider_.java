/*
 * Provides the single CurrentEpgProvider instance, wires its collaborators and routes its work
 * onto threads. loadInBackground runs on BackgroundExecutor, while update and onLoadError are
 * posted to the main thread before the base code runs. The first getInstance_ call creates the
 * instance from the application context and runs init_, which assigns each dependency before setup
 * is called.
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
import pl.prilatro.obvolor.portal.utils.NoProgramFix_;

public final class CurrentEpgProvider_
    extends CurrentEpgProvider
{

    private static CurrentEpgProvider_ instance_;
    private Context context_;

    private CurrentEpgProvider_(Context context) {
        context_ = context;
    }

    /**
     * The null check is not synchronized; later calls return the same object whatever context they
     * pass.
     */
    public static CurrentEpgProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // A null notifier is swapped in while the instance is built, and the previous one is
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CurrentEpgProvider_(context.getApplicationContext());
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
        liveLogoProvider = LiveLogoProvider_.getInstance_(context_);
        noProgramFix = NoProgramFix_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        context = context_;
        // setup runs last, after all the fields above are set.
        setup();
    }

    @Override
    void onLoadError(final ApiException e, final long loadId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CurrentEpgProvider_.super.onLoadError(e, loadId);
            }
        }, 0);
    }

    @Override
    void update(final Epgs epgs, final long loadId) {
        // Posts to the main thread and from there posts again, so the base update runs on a later
        // turn of the main loop than a single post would give.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        CurrentEpgProvider_.super.update(epgs, loadId);
                    }
                }, 0);
            }
        }, 0);
    }

    @Override
    protected void loadInBackground(final List<String> categories, final long loadId) {
        // Runs the base load off the main thread with no delay. Any throwable it lets escape goes
        // to the thread's default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CurrentEpgProvider_.super.loadInBackground(categories, loadId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
