/*
 * Creates a RowSpace8dp for a context and reads the size_8dp dimension from that context's
 * resources, as whole pixels, into spaceSize.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.content.res.Resources;

import pl.prilatro.obvolor.portal.R;

public final class RowSpace8dp_
    extends RowSpace8dp {

    private Context context_;

    private RowSpace8dp_(Context context) {
        context_ = context;
        init_();
    }

    public static RowSpace8dp_ getInstance_(Context context) {
        return new RowSpace8dp_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        spaceSize = (resources_.getDimensionPixelSize(R.dimen.size_8dp));
    }

    /**
     * Rebinding reads the dimension again, so the gap follows the new context's resources.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
