/*
 * Creates Item8dpSpace instances, reading the R.dimen.tab2 pixel size from the context's resources
 * into spaceSize. rebind reads it again from a new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.content.res.Resources;

import pl.prilatro.obvolor.portal.R;

public final class Item8dpSpace_
    extends Item8dpSpace
{

    private Context context_;

    private Item8dpSpace_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new decoration.
     */
    public static Item8dpSpace_ getInstance_(Context context) {
        return new Item8dpSpace_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        spaceSize = resources_.getDimensionPixelSize(R.dimen.tab2);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
