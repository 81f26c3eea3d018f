/*
 * Creates LivesAdapter instances and fills its injected fields from a Context: an
 * ImageLoaderBridge_ instance always, and the activity only when the context is an Activity.
 * rebind swaps the context and repeats the same injection.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;

public final class LivesAdapter_
        extends LivesAdapter
{
    private Context context_;

    private LivesAdapter_(Context context)
    {
        context_ = context;
        init_();
    }

    public static LivesAdapter_ getInstance_(Context context)
    {
        return new LivesAdapter_(context);
    }

    private void init_()
    {
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
        // A non-Activity context only logs a warning and leaves activity as it was: null after
        // construction, the earlier Activity after rebind.
        if (context_ instanceof Activity)
        {
            activity = (Activity) context_;
        } else
        {
            Log.w("LivesAdapter_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
    }

    public void rebind(Context context)
    {
        context_ = context;
        init_();
    }
}
