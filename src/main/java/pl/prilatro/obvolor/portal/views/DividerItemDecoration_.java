/*
 * Creates DividerItemDecoration instances bound to a context: getInstance_ returns a new object on
 * each call, and init_ reads the line width and color from that context's resources before
 * building the paint.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import pl.prilatro.obvolor.portal.R;

public final class DividerItemDecoration_
        extends DividerItemDecoration {

    private Context context_;

    private DividerItemDecoration_(Context context) {
        context_ = context;
        init_();
    }

    public static DividerItemDecoration_ getInstance_(Context context) {
        return new DividerItemDecoration_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        lineWidth = resources_.getDimension(R.dimen.dp1);
        lineColor = (ContextCompat.getColor(context_, R.color.grey_line));
        DividerItemDecoration();
    }

    /**
     * Re-reads both resources from the new context and replaces the paint.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
