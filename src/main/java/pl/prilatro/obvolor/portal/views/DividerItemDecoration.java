/*
 * RecyclerView decoration that draws a horizontal line along the bottom edge of every visible
 * child, spanning the child's left to right edges. Line width and color come from the dp1 and
 * grey_line resources, and the paint is built only after those fields are set.
 */
package pl.prilatro.obvolor.portal.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DimensionRes;

import pl.prilatro.obvolor.portal.R;

@EBean
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    @DimensionRes(R.dimen.dp1)
    float lineWidth;
    @ColorRes(R.color.grey_line)
    int lineColor;


    Paint paint;
    @AfterInject
    protected void DividerItemDecoration() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);
    }
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            final int top;
            if (i == childCount - 1) {
                top =  child.getBottom();
            } else {
                top =  child.getBottom();

            }
            // Child edges are in the parent's coordinates, so each line follows its child's
            // current, possibly scrolled, position.
            c.drawLine(child.getLeft(), top, child.getRight(), top, paint);
        }
    }
}
