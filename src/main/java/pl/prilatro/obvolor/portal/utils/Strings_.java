/*
 * Singleton subclass of Strings that builds and wires the single shared instance. getInstance_
 * creates it on the first call, and init_ fills the colours, time provider and context before
 * running setup. Later calls return the same instance whatever context they pass.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;

public final class Strings_
    extends Strings
{

    private Context context_;
    private static Strings_ instance_;

    private Strings_(Context context) {
        context_ = context;
    }

    public static Strings_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored so the long-lived singleton does not hold on to an
            // Activity.
            instance_ = new Strings_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Colours and the time provider are assigned before setup runs, so setup sees a fully wired
     * bean.
     */
    private void init_() {
        reminderTimeLeftColor = ContextCompat.getColor(context_, R.color.orange);
        textSecColor = ContextCompat.getColor(context_, R.color.text_sec);
        recordingColor = ContextCompat.getColor(context_, R.color.red);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        context = context_;
        setup();
    }

}
