/*
 * Builds a ready EpgProgramAdapter from a Context. It reads dimensions and colours from resources
 * and fills each @Bean field through that type's getInstance_. The activity field is set only when
 * the Context is an Activity. setup runs last, after every field it relies on is filled.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class EpgProgramAdapter_
    extends EpgProgramAdapter
{

    private Context context_;

    private EpgProgramAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call constructs and initialises a new adapter.
     */
    public static EpgProgramAdapter_ getInstance_(Context context) {
        return new EpgProgramAdapter_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        noImageHeight = resources_.getDimensionPixelSize(R.dimen.tv_row_no_image_height);
        withImageHeight = resources_.getDimensionPixelSize(R.dimen.tv_row_with_image_height);
        imageBkgColor = ContextCompat.getColor(context_, R.color.text_sec);
        noImageBkgColor = ContextCompat.getColor(context_, R.color.item_bkg);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        recommendationsAdapter = UniversalAdapter_.getInstance_(context_);
        restClient = RestClient_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        // For a non-Activity Context, activity stays null and only a warning is logged; the rest
        // of initialisation continues.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("EpgProgramAdapter_", "Due to Context class "+context_.getClass().getSimpleName()+", the @RootContext Activity won't be populated");
        }
        // Must come after the assignments above, since setup uses recommendationsAdapter.
        setup();
    }

    /**
     * Re-runs the whole initialisation against the new Context, replacing every injected field and
     * calling setup again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
