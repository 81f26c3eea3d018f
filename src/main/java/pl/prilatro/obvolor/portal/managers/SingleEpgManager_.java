/*
 * Concrete singleton of `SingleEpgManager` that supplies its bus and REST client and moves work
 * onto the right threads. `getInstance_` builds the one instance on the application context on
 * first use, with the view-change notifier swapped out while it is built. The guide fetch runs on
 * `BackgroundExecutor`, and both result callbacks are posted to the UI thread, so the superclass
 * stale-request checks and field updates take place there.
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

public final class SingleEpgManager_ extends SingleEpgManager {

    private Context context_;

    private static SingleEpgManager_ instance_;

    private SingleEpgManager_(Context context) {
        context_ = context;
    }

    /**
     * Uses the application context so the singleton keeps no screen alive; later calls return the
     * same object whatever context they pass.
     */
    public static SingleEpgManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier onViewChangedNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SingleEpgManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        }
        return instance_;
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
    }

    @Override
    protected void onLoadChannelEpgError(final int epgId, final long requestId, final ApiException e) {
        // Posted with no delay; the superclass body then runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SingleEpgManager_.super.onLoadChannelEpgError(epgId, requestId, e);
            }
        }, 0);
    }

    @Override
    protected void updateChannelEpg(final int epgId, final List<Epg> items, final long requestId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SingleEpgManager_.super.updateChannelEpg(epgId, items, requestId);
            }
        }, 0);
    }

    /**
     * Queues the superclass fetch on `BackgroundExecutor` and returns at once to the caller, which
     * is `reloadChannel`.
     */
    @Override
    protected void loadChannelEpgBkg(final int epgId, final long requestId, final int channelEpgId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SingleEpgManager_.super.loadChannelEpgBkg(epgId, requestId, channelEpgId);
                } catch (Throwable e) {
                    // Any throwable escaping the fetch is handed to the default uncaught exception
                    // handler instead of being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
