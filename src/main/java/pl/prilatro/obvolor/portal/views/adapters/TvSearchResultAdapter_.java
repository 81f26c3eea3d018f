/*
 * Builds a TvSearchResultAdapter for a Context by filling its time provider, image loader bridge
 * and activity fields from that context. The activity field is set only when the context is an
 * Activity. Otherwise a warning is logged and the field stays unset.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;

public final class TvSearchResultAdapter_ extends TvSearchResultAdapter {
  private Context context_;

  private TvSearchResultAdapter_(Context context_) {
    this.context_ = context_;
    init_();
  }

  public static TvSearchResultAdapter_ getInstance_(Context context) {
    return new TvSearchResultAdapter_(context);
  }

  private void init_() {
    timeProvider = CurrentTimeProvider_.getInstance_(context_);
    imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
    if (context_ instanceof Activity) {
      activity = (Activity) context_;
    } else {
      Log.w("TvSearchResultAdapter_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
    }
  }

  /**
   * Swaps in a new context and reruns the same setup, so all three fields are filled again from
   * it.
   */
  public void rebind(Context context_) {
    this.context_ = context_;
    init_();
  }
}
