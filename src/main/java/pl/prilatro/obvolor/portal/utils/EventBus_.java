package pl.prilatro.obvolor.portal.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Class with Wizard pattern for the {@link EventBus} type.
 */
public final class EventBus_
    extends EventBus
{

    /**
     * Process-wide instance, created lazily on the first getInstance_ call.
     */
    private static EventBus_ instance_;

    private Context appContext_;

    private EventBus_(Context context) {
        appContext_ = context;
    }

    /**
     * The static factory method to get the Wizard instance.
     * 
     * @param context
     *     The Android context.
     * @return
     *     The Wizard instance of {@link EventBus_}.
     */
    public static EventBus_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while the singleton is built so its setup is not tied to a
            // view being inflated at that moment. It is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context, so the singleton never keeps an Activity alive.
            instance_ = new EventBus_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
