/*
 * Keeps the user's HTTP session alive by pinging the server on a timer while the keeper is active
 * and the user is logged in. start and stop set an active flag, and login status events from the
 * bus schedule or cancel pings. Each timer tick runs pingSession on a background thread, and its
 * result comes back on the UI thread. A successful ping moves sessionValidTill halfway through the
 * remaining validity and reschedules; other failures retry after two seconds up to a limit, and an
 * unauthorized reply forces a logout. The same Runnable on one Handler is always the pending ping,
 * so cancelling simply removes it.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;

import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.HttpSessionPingResponse;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope =EBean.Scope.Singleton)
public class HttpSessionKeeper implements Runnable{
    @Bean
    protected LoginManager loginManager;

    @Bean
    protected EventBus bus;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @Bean
    protected RestClient client;
    /**
     * Bound to the looper of the thread that constructs the singleton; every scheduled ping tick
     * runs there.
     */
    final Handler handler = new Handler();

    /**
     * Set by start and cleared by stop; run and the login event handler do nothing while it is
     * false.
     */
    private boolean isActive;

    @AfterInject
    protected void setup(){
        bus.register(this);
    }

    /**
     * Counts consecutive ping failures other than unauthorized; onPingSuccess resets it to zero.
     */
    private int failCounter;
    /**
     * Absolute time in ms, compared with currentTimeProvider; 0 means unknown, which makes the
     * time left negative and so gives the two-second fallback delay.
     */
    long sessionValidTill = 0;
    @Subscribe
    public void onEvent(LoginManager.LoginStatusChanged changed){
        log("login status changed to: "+loginManager.isLoggedIn());
        if(!isActive) {
            log("not active, no action after background op");
            return;
        }
        if(loginManager.isLoggedIn()) {
           sessionValidTill =0;
            scheduleNextPing(getSessionTimeLeft());
        }
        else
            cancelPing();
    }
    private long getSessionTimeLeft(){
        return sessionValidTill - currentTimeProvider.currentTimeMillis();
    }
    public void start(){
        // Set before the login check so that a later login event can still schedule pings.
        isActive =true;
        if(!loginManager.isLoggedIn()) {
            log("not logged in, quit");
            return;
        }
        log("time left: "+getSessionTimeLeft());
        scheduleNextPing();
    }
    private void scheduleNextPing(){
        scheduleNextPing(getSessionTimeLeft());
    }
    private void scheduleNextPing(long millisTimeLeft){
        log("real time left: "+millisTimeLeft);
        // A past deadline, including the initial 0, gets a two-second delay; exactly 0 ms left
        // posts with no delay.
        if(millisTimeLeft<0)
            millisTimeLeft = 2000;
        // Removing first keeps at most one pending post of this Runnable.
        cancelPing();
        log("schedule in "+millisTimeLeft);
        handler.postDelayed(this, millisTimeLeft);
    }
    private void cancelPing(){
        log("cancel ping");
        handler.removeCallbacks(this);
    }
    private void log(String msg){
        Timber.i("HTTPSESKEEP "+msg);
    }

    public void stop(){
        log("stop called");

        isActive =false;
        cancelPing();
    }
    @Override
    public void run() {
        // A ping that completes after stop still reschedules through onPingSuccess; this check
        // turns that tick into a no-op.
        if(!isActive){
            return;
        }
       pingSession();
    }
    @Background
    protected void pingSession(){
        try {
            HttpSessionPingResponse response = client.getApi().pingHttpSession("");
            log("session pinged: " + response);
            onPingSuccess(response);
        }
        catch (ApiException e){
            onPingFailed(e);
        }
    }
    @UiThread
    protected void onPingFailed(ApiException e){
        log("session ping failed "+e.getType());
        // Unauthorized means the session is gone, so the user is logged out and no retry is
        // scheduled.
        if(e.getType() == ApiException.Type.Unauthorized){
            log("unauth, cancel ops");
            loginManager.forceLogout();
            return;
        }
        failCounter++;
        // Failures 1 to 3 retry after two seconds; the fourth consecutive failure leaves nothing
        // scheduled until start or a login event.
        if(failCounter<4)
            scheduleNextPing(2000);
    }
    @UiThread
    protected  void onPingSuccess(HttpSessionPingResponse data){
        failCounter =0;
        this.scheduleNextPing(data);
    }
    public void scheduleNextPing(HttpSessionPingResponse response){
        // next ping at half of the remaining session validity
        sessionValidTill = response.getNow() + (response.getTill() - response.getNow())/2;
        currentTimeProvider.updateServerTime(new Date(response.getNow()));

        // The delay is sessionValidTill minus currentTimeProvider's time, read after
        // updateServerTime has received the server's now.
        scheduleNextPing();
    }
}
