/*
 * Creates a ChannelGridAdapter for a Context and fills its image loader from that context. When
 * the context is an Activity, it also fills the activity field. rebind swaps in a new context and
 * repeats both steps.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;

public final class ChannelGridAdapter_
    extends ChannelGridAdapter
{

    private Context context_;

    private ChannelGridAdapter_(Context context) {
        context_ = context;
         init_();
    }

    public static ChannelGridAdapter_ getInstance_(Context context) {
        return new ChannelGridAdapter_(context);
    }

    private void init_() {
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            // For any other Context, the activity field keeps its earlier value (null on first
            // creation), and the only effect is a logged warning.
            Log.w("ChannelGridAdapter_", "Due to Context class "+context_.getClass().getSimpleName()+", the @RootContext Activity won't be populated");
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
