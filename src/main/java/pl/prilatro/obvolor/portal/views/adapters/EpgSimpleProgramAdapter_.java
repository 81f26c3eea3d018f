/*
 * Creates EpgSimpleProgramAdapter instances for a Context: the private constructor and rebind both
 * run init_, which injects currentTimeProvider and sets activity only when the context is an
 * Activity, logging a warning otherwise.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;

public final class EpgSimpleProgramAdapter_
    extends EpgSimpleProgramAdapter
{

    private Context context_;

    private EpgSimpleProgramAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new adapter; nothing is cached or shared between calls.
     */
    public static EpgSimpleProgramAdapter_ getInstance_(Context context) {
        return new EpgSimpleProgramAdapter_(context);
    }

    private void init_() {
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("EpgSimpleProgramAdapter", (("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated"));
        }
    }

    /**
     * Swaps the context and reruns init_, which also fetches a fresh currentTimeProvider.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
