/*
 * Adds spacing around RecyclerView items. In a grid, every item gets spaceSize above and below,
 * and only first-column items keep spaceSize on the left. With any other layout manager, items get
 * only a left offset of spaceSize.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;

/**
 * spaceSize is filled from R.dimen.tab2 in pixels by Item8dpSpace_.
 */
@EBean
public class Item8dpSpace extends RecyclerView.ItemDecoration {
    @DimensionPixelSizeRes(R.dimen.tab2)
    protected int spaceSize;

    public int getSpaceSize() {
        return spaceSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        int spanIndex = 0; /* The column of the given position. */
        int totalSpanCount = 0; /* The total number of spans in the grid. */
        boolean firstElement = false;
        boolean lastElement = false;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = ((GridLayoutManager) parent.getLayoutManager());
            totalSpanCount = layoutManager.getSpanCount();

            // The column is taken as position modulo span count, which treats every item as one
            // column wide. With 3 spans, position 3 is column 0 and keeps left spaceSize, while
            // position 4 is column 1 and gets left 0.
            spanIndex = position % totalSpanCount;
            firstElement = spanIndex == 0;
            lastElement = spanIndex == totalSpanCount;
            outRect.bottom = spaceSize;
            outRect.top = spaceSize;
            outRect.right = spaceSize;
            outRect.left = spaceSize;

            if (!firstElement) {
                outRect.left -= spaceSize;
            }
            if (!lastElement) {
                outRect.right -= spaceSize;
            }
        } else {
            outRect.left = spaceSize;
        }


    }

}
