/*
 * Builds TvOnlineAdapter instances and fills their injected fields. Each getInstance_ call makes a
 * new adapter, and init_ takes every bean from that bean's own getInstance_ using the stored
 * context. The activity field is set only when the context is an Activity; otherwise it stays as
 * it was and a warning is logged. rebind stores a new context and runs init_ again, replacing
 * every bean.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class TvOnlineAdapter_
        extends TvOnlineAdapter
{

    private Context context_;

    private TvOnlineAdapter_(Context context)
    {
        context_ = context;
        init_();
    }

    /**
     * A new adapter on each call; callers must keep the instance they want to reuse.
     */
    public static TvOnlineAdapter_ getInstance_(Context context)
    {
        return new TvOnlineAdapter_(context);
    }

    private void init_()
    {
        timeProvider = CurrentTimeProvider_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("TvOnlineAdapter_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext Activity won't be populated"));
        }
    }

    public void rebind(Context context)
    {
        context_ = context;
        init_();
    }

}
