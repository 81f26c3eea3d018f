/*
 * Singleton subclass of ChannelsProvider that injects its collaborators, including the channel
 * category provider, and assigns threads. loadInBackground runs on a background executor, while
 * update and onLoadError are posted to the UI thread. Each fetch carries its request id from the
 * background task to the UI-thread handler that checks it.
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

public final class ChannelsProvider_
    extends ChannelsProvider
{

    private static ChannelsProvider_ instance_;
    private Context context_;

    private ChannelsProvider_(Context context) {
        context_ = context;
    }

    /**
     * Created once with the application context. The view-change notifier is cleared during
     * construction and restored after init_.
     */
    public static ChannelsProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ChannelsProvider_(context.getApplicationContext());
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
        // setup runs last, after every field including context has been assigned, so it can rely
        // on them.
        setup();
    }

    void onLoadError(final ApiException e, final long id) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ChannelsProvider_.super.onLoadError(e, id);
            }

        }
        , 0);
    }

    /**
     * The base update runs on the UI thread after two passes through the main-thread queue, and
     * there it compares the id with the current requestId.
     */
    void update(final Epgs result, final long id) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    public void run() {
                        ChannelsProvider_.super.update(result, id);
                    }

                }
                , 0);
            }

        }
        , 0);
    }

    @Override
    protected void loadInBackground(final List<String> matrixParams, final long id) {
        // Throwables that the base method does not catch are forwarded to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ChannelsProvider_.super.loadInBackground(matrixParams, id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
