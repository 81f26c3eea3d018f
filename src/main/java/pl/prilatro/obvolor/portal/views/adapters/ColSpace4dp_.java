/*
 * Creates a ColSpace4dp for a Context and reads spaceSize as a pixel size from that context's
 * resources; rebind reads it again from the new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;

import pl.prilatro.obvolor.portal.R;

public final class ColSpace4dp_
    extends ColSpace4dp
{

    private Context context_;

    private ColSpace4dp_(Context context) {
        context_ = context;
         init_();
    }

    public static ColSpace4dp_ getInstance_(Context context) {
        return new ColSpace4dp_(context);
    }

    private void init_() {
        spaceSize = context_.getResources().getDimensionPixelSize(R.dimen.size_4dp);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
