/*
 * Builds a ready EpgRecommendationAdapter from a Context by filling each @Bean field through that
 * type's getInstance_. The activity field is set only when the Context is an Activity. Unlike the
 * program adapter's factory, it calls no setup method after injection.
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

public final class EpgRecommendationAdapter_
    extends EpgRecommendationAdapter
{

    private Context context_;

    private EpgRecommendationAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call constructs and initialises a new adapter.
     */
    public static EpgRecommendationAdapter_ getInstance_(Context context) {
        return new EpgRecommendationAdapter_(context);
    }

    private void init_() {
        timeProvider = CurrentTimeProvider_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        // timeProvider and currentTimeProvider are each filled by their own getInstance_ call.
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        // For a non-Activity Context, activity stays null and only a warning is logged.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("EpgRecommendationAdapte", "Due to Context class "+context_.getClass().getSimpleName()+", the @RootContext Activity won't be populated");
        }
    }

    /**
     * Repeats the whole initialisation against the new Context, replacing every injected field.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
