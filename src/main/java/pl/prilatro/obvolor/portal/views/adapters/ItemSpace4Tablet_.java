/*
 * Creates ItemSpace4Tablet instances, reading the R.dimen.tab2 pixel size from the context's
 * resources into spaceSize. rebind reads it again from a new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.content.res.Resources;

import pl.prilatro.obvolor.portal.R;

public final class ItemSpace4Tablet_
    extends ItemSpace4Tablet
{

    private Context context_;

    private ItemSpace4Tablet_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new decoration.
     */
    public static ItemSpace4Tablet_ getInstance_(Context context) {
        return new ItemSpace4Tablet_(context);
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
