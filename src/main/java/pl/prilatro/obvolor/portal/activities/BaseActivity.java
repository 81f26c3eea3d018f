/*
 * Common base for the app's activities: it offers orientation locks, fragment back-stack clearing
 * and screen-size checks, and records whether onCreate ran without saved state. It also ties the
 * HTTP session keeper to the lifecycle: the keeper starts on resume and on each app-state change
 * event, but only while the app-state controller reports itself operational, and it stops on every
 * pause.
 */
package pl.prilatro.obvolor.portal.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.HttpSessionKeeper;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;

@EActivity
public abstract class BaseActivity extends AppCompatActivity {
    @Bean
    protected AppStateController internalAppStateController;
    @Bean
    protected HttpSessionKeeper httpSessionKeeper;
    /**
     * True when the latest onCreate got no saved state, so a fresh start rather than a recreation;
     * false until onCreate runs.
     */
    private boolean firstRun;

    public void unlockOrientation() {
        AndroidUtils.unlockOrientation(this);
    }

    public boolean isLandscapeLocked() {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public void lockOrientationPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public void lockOrientationLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void dropHistory() {
        try {
            // A null name with the inclusive flag empties the whole fragment back stack; the
            // IllegalStateException thrown once state is saved is swallowed, so the call does
            // nothing then.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException ignored) {
        }
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstRun = savedInstanceState == null;
    }

    public boolean isTinyScreen() {
        Configuration config = getResources().getConfiguration();
        // Widths under 340 dp count as tiny: a 320 dp configuration gives true, 360 dp gives
        // false.
        int minScreenWidthDp = 340;
        return config.screenWidthDp < minScreenWidthDp;
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (internalAppStateController.isOperational())
            httpSessionKeeper.start();
    }

    @Subscribe
    public void internalOnEvent(AppStateController.Changed event) {
        // Same guard as onResume, so a change into the operational state starts the keeper without
        // waiting for the next resume.
        if (internalAppStateController.isOperational())
            httpSessionKeeper.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped in every case, even if the keeper was never started because the app was not
        // operational.
        httpSessionKeeper.stop();
    }
}
