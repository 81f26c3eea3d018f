/*
 * Creates the single VideoSessionKeeper on the application context, assigns its bus and REST
 * client, and moves its four asynchronous methods onto the right threads. closeInBkg and
 * pingSession run on the background executor, while onPingFailed and onPingSuccess are posted to
 * the UI thread, so failCounter changes and ping scheduling after a response happen there. The
 * Handler field is created while the constructor runs, on the thread of the first getInstance_
 * call.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class VideoSessionKeeper_
    extends VideoSessionKeeper
{

    private Context context_;

    private VideoSessionKeeper_(Context context) {
        context_ = context;
    }

    /**
     * Later calls return the existing object. The notifier is nulled while init_ runs and restored
     * afterward.
     */
    public static VideoSessionKeeper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new VideoSessionKeeper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * No setup step follows, so this keeper is not registered on the bus and only posts events to
     * it.
     */
    private void init_() {
        bus = EventBus_.getInstance_(context_);
        restClient = RestClient_.getInstance_(context_);
    }

    private static VideoSessionKeeper_ instance_;

    @Override
    protected void onPingFailed() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VideoSessionKeeper_.super.onPingFailed();
            }
        }
        , 0);
    }

    @Override
    protected void onPingSuccess(final String videoSessionId, final long sessionTimeout) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VideoSessionKeeper_.super.onPingSuccess(videoSessionId, sessionTimeout);
            }
        }
        , 0);
    }

    @Override
    protected void closeInBkg(final String videoSessionId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    VideoSessionKeeper_.super.closeInBkg(videoSessionId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void pingSession(final String videoSessionId) {
        // Each ping is a separate task. If a Throwable other than ApiException escapes, it goes to
        // the default uncaught exception handler, neither callback runs, and no next ping is
        // scheduled.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    VideoSessionKeeper_.super.pingSession(videoSessionId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
