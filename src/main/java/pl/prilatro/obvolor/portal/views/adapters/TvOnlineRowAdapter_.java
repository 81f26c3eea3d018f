/*
 * Builds TvOnlineRowAdapter instances and fills their injected fields, making a new adapter on
 * each getInstance_ call. init_ sets every bean from that bean's own getInstance_ with the stored
 * context. Both timeProvider and currentTimeProvider come from CurrentTimeProvider_.getInstance_,
 * so whether they are the same object depends on that method. activity is set only for an Activity
 * context; otherwise a warning is logged. rebind swaps the context and repeats init_.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class TvOnlineRowAdapter_
        extends TvOnlineRowAdapter
{

    private Context context_;

    private TvOnlineRowAdapter_(Context context)
    {
        context_ = context;
        init_();
    }

    /**
     * Called once per TvOnlineAdapter row holder, so each row gets its own adapter and handler.
     */
    public static TvOnlineRowAdapter_ getInstance_(Context context)
    {
        return new TvOnlineRowAdapter_(context);
    }

    private void init_()
    {
        timeProvider = CurrentTimeProvider_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("TvOnlineRowAdapter_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext Activity won't be populated"));
        }
    }

    public void rebind(Context context)
    {
        context_ = context;
        init_();
    }

}
