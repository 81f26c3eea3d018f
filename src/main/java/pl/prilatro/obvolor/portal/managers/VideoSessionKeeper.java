/*
 * Keeps one server-side video session alive by pinging it on a Handler timer, and closes it when
 * it is stopped or replaced. startKeepingAlive stores the id and schedules run, which calls
 * pingSession off the main thread. On success, till minus now from the response sets the next
 * interval through onPingSuccess; failures retry through onPingFailed. Closing sends the removal
 * request in the background, clears the id and posts VideoSessionClosed on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.text.TextUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.VideoSessionPingResponse;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class VideoSessionKeeper implements Runnable {

    @Bean
    protected EventBus bus;
    private String currentVideoSessionId;
    @Bean
    protected RestClient restClient;
    /**
     * Handler() binds to the looper of the thread that builds the object, and run executes on that
     * thread.
     */
    final Handler handler = new Handler();
    /**
     * Consecutive failed pings; a new session or a successful ping resets it.
     */
    int failCounter;

    public void startKeepingAlive(String videoSessionId, long sessionTimeout) {
        log("start " + videoSessionId);
        // Switching to a different id closes the old session first; passing the same id only
        // reschedules the ping.
        if (hasVideoSession() && !currentVideoSessionId.equals(videoSessionId)) {
            closeCurrentVideoSession();
        }
        failCounter = 0;
        currentVideoSessionId = videoSessionId;
        // An empty id leaves no session and no ping scheduled.
        if (TextUtils.isEmpty(currentVideoSessionId)) {
            return;
        }
        scheduleSessionPing(sessionTimeout);
    }

    private void scheduleSessionPing(long sessionTimeout) {
        // Removing pending callbacks first keeps at most one ping queued.
        cancelPing();
        // Pings at half the timeout, so 60000 gives 30000 ms. A timeout below 2 halves to zero or
        // less, and 1000 ms is used instead.
        long delay = sessionTimeout / 2;
        if (delay <= 0) {
            delay = 1000;
        }
        log("Schedule ping in " + delay + " " + currentVideoSessionId);
        handler.postDelayed(this, delay);
    }

    private void cancelPing() {
        handler.removeCallbacks(this);
    }

    private void closeCurrentVideoSession() {
        // The pending ping is cancelled even when there is no session.
        cancelPing();
        if (!hasVideoSession()) {
            return;
        }
        closeInBkg(currentVideoSessionId);
        currentVideoSessionId = null;
        bus.post(new VideoSessionClosed());
    }

    @Background
    protected void closeInBkg(String videoSessionId) {
        try {
            restClient.getApi().removeVideoSession(videoSessionId);
            log("session closed: " + videoSessionId);
        } catch (ApiException e) {
            log("session close failed: " + videoSessionId);
        }
    }

    private void log(String s) {
        Timber.i("VSKEEPER " + s);
    }

    public boolean hasVideoSession() {
        return !TextUtils.isEmpty(currentVideoSessionId);
    }

    @Override
    public void run() {
        log("called to ping session");
        // Reads the id when the ping fires, not when it was scheduled.
        pingSession(currentVideoSessionId);
    }

    @Background
    protected void pingSession(String videoSessionId) {
        try {
            VideoSessionPingResponse videoSessionPingResponse = restClient.getApi().pingVideoSession(videoSessionId, "");
            log("session pinged: " + videoSessionPingResponse);
            // For example, till 1000 and now 400 give 600, so the next ping runs 300 ms later.
            onPingSuccess(videoSessionId, videoSessionPingResponse.getTill() - videoSessionPingResponse.getNow());
        } catch (ApiException e) {
            log("session ping failed: " + currentVideoSessionId);
            onPingFailed();
        }
    }


    @UiThread
    protected void onPingFailed() {
        failCounter++;
        // Passing 2000 spaces retries 1000 ms apart. The fourth failure in a row stops pinging,
        // and the session is not closed.
        if (failCounter < 4) {
            scheduleSessionPing(2000);
        }
    }

    @UiThread
    protected void onPingSuccess(String videoSessionId, long sessionTimeout) {
        log("ping success " + videoSessionId);

        failCounter = 0;
        scheduleSessionPing(sessionTimeout);
    }

    public void stop() {
        log("stop called");
        closeCurrentVideoSession();
    }

    public void stop(String videoSessionId) {
        log("stop called " + videoSessionId);
        // Ignores a request for a session that is not the current one.
        if (currentVideoSessionId == null || !currentVideoSessionId.equals(videoSessionId)) {
            return;
        }
        stop();
    }

    public class VideoSessionClosed {
    }
}
