/*
 * Adds the same bottom gap below every item of a RecyclerView, sized in pixels by a dimension
 * resource read into spaceSize.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;

@EBean
public class PhoneBottomSpace extends RecyclerView.ItemDecoration
{

    @DimensionPixelSizeRes(R.dimen.size_0dp)
    protected int spaceSize;

    public int getSpaceSize()
    {
        return spaceSize;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
    {
        // Only the bottom is set; left, top and right stay as the RecyclerView passed them in.
        outRect.bottom = spaceSize;
    }
}
