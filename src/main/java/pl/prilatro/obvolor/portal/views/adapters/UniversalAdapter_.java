/*
 * Creates a UniversalAdapter for a Context. It fills the event bus and channel grid adapter from
 * that context and sets activity only when the context is a MainActivity, logging a warning
 * otherwise. Then it calls setup, which needs both of those beans. rebind reruns all of this for a
 * new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class UniversalAdapter_ extends UniversalAdapter {
  private Context context_;

  private UniversalAdapter_(Context context_) {
    this.context_ = context_;
    init_();
  }

  public static UniversalAdapter_ getInstance_(Context context) {
    return new UniversalAdapter_(context);
  }

  private void init_() {
    bus = EventBus_.getInstance_(context_);
    channelGridAdapter = ChannelGridAdapter_.getInstance_(context_);
    if (context_ instanceof MainActivity) {
      activity = (MainActivity) context_;
    } else {
      Log.w("UniversalAdapter_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext MainActivity won't be populated");
    }
    setup();
  }

  public void rebind(Context context_) {
    this.context_ = context_;
    init_();
  }
}
