/*
 * Forwards user details and breadcrumb messages to Crashlytics, logging each call through Timber
 * first. Empty strings and a null id are skipped. canOperate gates every call and returns true
 * here.
 */
package pl.prilatro.obvolor.portal.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class CrashReporting {
    /**
     * The phone number is stored as the Crashlytics user name.
     */
    public static void setPhone(@NonNull String phone) {
        Timber.d("setUserData() called with: " + "phone = [" + phone + "]");
        if (!canOperate())
            return;

        if (!TextUtils.isEmpty(phone))
            Crashlytics.setUserName(phone);
    }

    /**
     * Stored under the custom integer key "userId".
     */
    public static void setUserId(Integer userId) {
        Timber.d("setUserId() called with: " + "userId = [" + userId + "]");
        if (!canOperate())
            return;

        if (userId != null)
            Crashlytics.setInt("userId", userId);
    }

    /**
     * A log message to be sent to Crashlytics.
     */
    public static void leaveBreadcrumb(@NonNull String message) {
        Timber.d("leaveBreadcrumb() called with: " + "message = [" + message + "]");
        if (!canOperate())
            return;

        if (!TextUtils.isEmpty(message))
            Crashlytics.log(message);
    }

    static boolean canOperate() {
        return true;
    }
}
