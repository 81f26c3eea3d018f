/*
 * Concrete singleton of the remote-control EPG provider. getInstance_ creates it once from the
 * application context, injects the client, bus, both category providers, error manager, time, logo
 * and filler beans, and then runs setup. Loading is dispatched to a background executor. Results
 * and errors are marshalled back to the UI thread, so the base update and onLoadError run there.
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

public final class RemoteControlEpgProvider_
    extends RemoteControlEpgProvider
{

    private static RemoteControlEpgProvider_ instance_;
    private Context context_;

    private RemoteControlEpgProvider_(Context context) {
        context_ = context;
    }

    public static RemoteControlEpgProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is detached for the duration of construction and
            // injection, then the previous one is restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RemoteControlEpgProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        // The base categoryProvider gets the channels category provider, while this class reads
        // its selection from remoteControlCategoryProvider.
        categoryProvider = ChannelsCategoryProvider_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        liveLogoProvider = LiveLogoProvider_.getInstance_(context_);
        remoteControlCategoryProvider = RemoteControlCategoryProvider_.getInstance_(context_);
        noProgramFix = NoProgramFix_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        // context and setup come after every bean field is assigned, so setup can use any of them.
        context = context_;
        setup();
    }

    @Override
    void onLoadError(final ApiException e, final long requestId) {
        // Errors from the background load reach the base handler on the UI thread together with
        // the request id they belong to.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RemoteControlEpgProvider_.super.onLoadError(e, requestId);
            }
        }
        , 0);
    }

    @Override
    void update(final Epgs sections, final long requestId) {
        // Two nested UI-thread posts precede the base update, which then compares the request id
        // with the current one and drops stale data.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        RemoteControlEpgProvider_.super.update(sections, requestId);
                    }
                }
                , 0);
            }
        }
        , 0);
    }

    @Override
    protected void loadInBackground(final List<String> categories, final long currentRequest) {
        // The base load runs on the background executor. Any throwable other than the ApiException
        // the base method handles goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    RemoteControlEpgProvider_.super.loadInBackground(categories, currentRequest);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
