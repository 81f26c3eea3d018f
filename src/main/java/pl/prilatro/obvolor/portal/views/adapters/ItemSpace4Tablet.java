/*
 * Adds spacing around items of a grid RecyclerView: spaceSize above and below every item, and on
 * the left only for items in the first column.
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
 * spaceSize is filled from R.dimen.tab2 in pixels by ItemSpace4Tablet_.
 */
@EBean
public class ItemSpace4Tablet extends RecyclerView.ItemDecoration {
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
        boolean firstElement;
        boolean lastElement;
        // The cast has no type check, so the RecyclerView must use a GridLayoutManager.
        GridLayoutManager layoutManager = ((GridLayoutManager) parent.getLayoutManager());
        totalSpanCount = layoutManager.getSpanCount();

        // Position modulo span count is taken as the column, assuming one-column items. With 4
        // spans, position 8 is column 0 and keeps left spaceSize.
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
    }
}
