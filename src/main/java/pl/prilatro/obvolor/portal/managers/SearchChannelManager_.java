/*
 * Concrete singleton of the channel search manager. getInstance_ builds it once from the
 * application context and injects the REST client, event bus and strings helper. Loads are sent to
 * a background executor, while product updates and errors come back on the UI thread.
 * triggerLoadMoreIfNeeded and setState check that they are called on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class SearchChannelManager_
    extends SearchChannelManager
{

    private static SearchChannelManager_ instance_;
    private Context context_;

    private SearchChannelManager_(Context context) {
        context_ = context;
    }

    public static SearchChannelManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Detaches the current view-change notifier while the singleton is built and injected,
            // then restores the previous one.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, so the caller's context is not retained past this
            // call.
            instance_ = new SearchChannelManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
    }

    @Override
    void onLoadError(final long requestId, final ApiException e) {
        // The request id travels with the error so the base handler can match it against the
        // current search.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchChannelManager_.super.onLoadError(requestId, e);
            }
        }
        , 0);
    }

    @Override
    void updateProducts(final long requestId, final SearchManager<Epg> .Result result) {
        // A single UI-thread post with no delay, so results reach the base method on the main
        // thread in the order they were submitted.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchChannelManager_.super.updateProducts(requestId, result);
            }
        }
        , 0);
    }

    @Override
    void load(final long requestId, final int start, final String phrase) {
        // The base load, including the channel fetch, runs off the UI thread; any throwable is
        // handed to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    SearchChannelManager_.super.load(requestId, start, phrase);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    void triggerLoadMoreIfNeeded(int currentPosition) {
        // checkUiThread throws IllegalStateException when called from any other thread, before the
        // base logic runs.
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(currentPosition);
    }

    void setState(SearchManager.State newState) {
        // State changes are held to the UI thread by the same check.
        BackgroundExecutor.checkUiThread();
        super.setState(newState);
    }

}
