/*
 * Singleton subclass of HttpSessionKeeper that supplies its dependencies and moves the annotated
 * methods onto their threads. getInstance_ builds the one instance on the first call, fills the
 * four bean fields and then calls setup to register on the bus. pingSession runs the parent's
 * network call on a background executor, while onPingSuccess and onPingFailed hand the parent's
 * work to the UI thread, so scheduling and the failure counter are handled there.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.HttpSessionPingResponse;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class HttpSessionKeeper_
    extends HttpSessionKeeper
{

    private Context context_;

    private HttpSessionKeeper_(Context context) {
        context_ = context;
    }

    public static HttpSessionKeeper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Uses the application context so the singleton does not keep a shorter-lived context
            // alive.
            instance_ = new HttpSessionKeeper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static HttpSessionKeeper_ instance_;

    private void init_() {
        // Fields are filled before setup because setup registers this instance on bus.
        bus = EventBus_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        setup();
    }

    protected void onPingFailed(final ApiException e) {
        // Delay 0 queues the parent's handler on the UI thread at once; the calling background
        // thread does not wait for it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HttpSessionKeeper_.super.onPingFailed(e);
            }
        }
        , 0);
    }

    protected void onPingSuccess(final HttpSessionPingResponse data) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HttpSessionKeeper_.super.onPingSuccess(data);
            }
        }
        , 0);
    }

    protected void pingSession() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The parent catches ApiException itself, so any other Throwable escaping it
                    // goes to the default uncaught handler.
                    HttpSessionKeeper_.super.pingSession();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
