/*
 * Holds the single CurrentTimeProvider instance. It is created on the first getInstance_ call with
 * the application context, and init_ then runs the setup hook.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CurrentTimeProvider_
    extends CurrentTimeProvider
{

    private static CurrentTimeProvider_ instance_;
    private Context context_;

    private CurrentTimeProvider_(Context context) {
        context_ = context;
    }

    public static CurrentTimeProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // A null notifier is in place while the instance is built, then the previous one is
            // restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CurrentTimeProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        setup();
    }
}
