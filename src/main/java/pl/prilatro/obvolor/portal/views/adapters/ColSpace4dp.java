/*
 * Puts spaceSize pixels, taken from the size_4dp dimension, on the left and the right of every
 * item and leaves top and bottom at zero. As a result, two neighbouring items sit twice spaceSize
 * apart.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;

@EBean
public class ColSpace4dp extends RecyclerView.ItemDecoration {
    @DimensionPixelSizeRes(R.dimen.size_4dp)
    protected int spaceSize;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spaceSize;
        outRect.right = spaceSize;
    }
}
