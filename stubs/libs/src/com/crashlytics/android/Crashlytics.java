// Stand-in for Crashlytics (crash reporting; its service can't be reached here): once started by
// Fabric with an enabled core, reports are written to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * logException and the other calls only write to android.util.Log, unlike Crashlytics, which
 * records reports and uploads them to its service.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile Crashlytics started;

    private final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart(Context context) {
        started = this;
    }

    private static boolean reporting() {
        Crashlytics c = started;
        return c != null && !c.core.isDisabled();
    }

    public static void logException(Throwable throwable) {
        if (reporting())
            Log.w(TAG, "non-fatal", throwable);
    }

    public static void log(String message) {
        if (reporting())
            Log.i(TAG, message);
    }

    public static void setUserName(String name) {
        if (reporting())
            Log.i(TAG, "user name: " + name);
    }

    public static void setInt(String key, int value) {
        if (reporting())
            Log.i(TAG, key + " = " + value);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
