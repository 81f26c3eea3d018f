/*
 * Item decoration that spaces rows by spaceSize pixels. With spaceSize s, row 0 gets s above and s
 * below, and each later row gets s below only, so rows sit s apart and the list has s at both
 * ends.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;

@EBean
public class RowSpace8dp extends RecyclerView.ItemDecoration {

    @DimensionPixelSizeRes(R.dimen.size_8dp)
    int spaceSize;

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (itemPosition == 0)
            outRect.top = spaceSize;
        outRect.bottom = spaceSize;
    }
}
