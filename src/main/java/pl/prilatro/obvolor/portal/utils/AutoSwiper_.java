package pl.prilatro.obvolor.portal.utils;

import android.content.Context;

/**
 * Class with Wizard pattern for the {@link AutoSwiper} type.
 */
public final class AutoSwiper_
    extends AutoSwiper
{

    private Context appContext_;

    private AutoSwiper_(Context context) {
        appContext_ = context;
        init_();
    }

    /**
     * The static factory method to get the Wizard instance.
     * 
     * @param context
     *     The Android context.
     * @return
     *     The Wizard instance of {@link AutoSwiper_}
     */
    public static AutoSwiper_ getInstance_(Context context) {
        // Each call returns a new instance. Nothing is cached.
        return new AutoSwiper_(context);
    }

    /**
     * Rebind the Wizard to another Android context.
     * 
     * @param context
     *     The new Android context.
     */
    public void rebind(Context context) {
        appContext_ = context;
        init_();
    }

    /**
     * There are no injected fields, so there is nothing to set up.
     */
    private void init_() {
    }

}
