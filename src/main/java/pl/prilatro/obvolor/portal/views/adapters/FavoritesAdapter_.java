/*
 * Creates FavoritesAdapter instances for a Context. init_ injects toastUtils and a new
 * ChannelGridAdapter, and sets activity only when the context is an Activity. setup is called last
 * because it configures the channel adapter just injected.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class FavoritesAdapter_
    extends FavoritesAdapter
{

    private Context context_;

    private FavoritesAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new adapter, with its own inner channel adapter.
     */
    public static FavoritesAdapter_ getInstance_(Context context) {
        return new FavoritesAdapter_(context);
    }

    private void init_() {
        toastUtils = ToastUtils_.getInstance_(context_);
        intChannelAdapter = ChannelGridAdapter_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("FavoritesAdapter_", (("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated"));
        }
        setup();
    }

    /**
     * Reruns init_, which replaces intChannelAdapter and, through setup, the wrapping adapter as
     * well.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
