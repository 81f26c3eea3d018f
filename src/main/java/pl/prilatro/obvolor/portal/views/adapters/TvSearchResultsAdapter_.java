/*
 * Creates a TvSearchResultsAdapter bound to a Context. Its activity field is set only when that
 * context is an Activity; otherwise a warning is logged and the field is left unset. rebind swaps
 * in a new context and reruns the same setup.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class TvSearchResultsAdapter_ extends TvSearchResultsAdapter {
  private Context context_;

  private TvSearchResultsAdapter_(Context context_) {
    this.context_ = context_;
    init_();
  }

  public static TvSearchResultsAdapter_ getInstance_(Context context) {
    return new TvSearchResultsAdapter_(context);
  }

  private void init_() {
    if (context_ instanceof Activity) {
      activity = (Activity) context_;
    } else {
      Log.w("TvSearchResultsAdapter_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
    }
  }

  public void rebind(Context context_) {
    this.context_ = context_;
    init_();
  }
}
