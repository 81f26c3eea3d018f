/*
 * Estimates the server's clock. updateServerTime records the server time and the device time at
 * which it arrived, and later reads add the device time elapsed since then to that server time.
 * Before the first update, or when the result is negative, the device clock is used.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;

import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class CurrentTimeProvider {

    final Handler handler = new Handler();
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            log("FIXED TIMED: " + getCurrentTime());
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 2*1000);
        }
    };
    private Date serverTime;
    private Date updateTime;

    private void log(String message) {
        Timber.i("CTP: " + message);
    }

    @AfterInject
    protected void setup() {
    }

    public void updateServerTime(Date serverTime) {
        this.serverTime = serverTime;
        this.updateTime = new Date();
    }

    public Date getCurrentTime() {
        if (serverTime == null || updateTime == null) {
            return new Date();
        }

        // Example: a server time of 12:00:00 is received when the device reads 11:59:50; when the
        // device later reads 11:59:55, this returns 12:00:05.
        return new Date(System.currentTimeMillis() - updateTime.getTime() + serverTime.getTime());
    }

    public long currentTimeMillis() {
        long ct = getCurrentTime().getTime();
        if (ct < 0) {
            return (new Date()).getTime();
        }
        return ct;
    }

    /**
     * True when now lies within since..till, both ends inclusive; false if either bound is null.
     */
    public boolean isCurrent(Date since, Date till) {

        if (since == null) {
            return false;
        }

        if (till == null) {
            return false;
        }

        double sinceTime = since.getTime();
        double tillTime = till.getTime();
        double now = currentTimeMillis();
        return sinceTime <= now && tillTime >= now;
    }
}
