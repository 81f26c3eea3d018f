/*
 * Item decoration that puts spaceSize pixels above every row and nothing below, so each row, the
 * first included, has that gap above it.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;

@EBean
public class RowSpace4dp extends RecyclerView.ItemDecoration {

    @DimensionPixelSizeRes(R.dimen.size_4dp)
    int spaceSize;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spaceSize;
    }
}
