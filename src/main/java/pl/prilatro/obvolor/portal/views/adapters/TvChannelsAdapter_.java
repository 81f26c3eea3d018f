/*
 * Builds a TvChannelsAdapter for a Context and fills its injected fields, including the image
 * loader, through each dependency's getInstance_. getInstance_ returns a new adapter on every
 * call, and rebind replaces the context and refills every field.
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

public final class TvChannelsAdapter_
    extends TvChannelsAdapter
{

    private Context context_;

    private TvChannelsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static TvChannelsAdapter_ getInstance_(Context context) {
        return new TvChannelsAdapter_(context);
    }

    private void init_() {
        timeProvider = CurrentTimeProvider_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        // activity is assigned only for an Activity context. For any other context a warning is
        // logged and activity keeps its earlier value, which row holders then pass to their inner
        // program adapters.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("TvChannelsAdapter_", ("Due to Context class " +
                    context_.getClass().getSimpleName() +
                    ", the @RootContext Activity won't be populated"));
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
