/*
 * An outer ViewPager that lets a nested ViewPagerIn keep horizontal drags. It falls back to the
 * standard scroll check only at the inner pager's edges, so the outer pager can turn its own page
 * there.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class ViewPagerOut extends ViewPager {
    public ViewPagerOut(Context context) {
        super(context);
    }

    public ViewPagerOut(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    float mFirstScrollX;
    float mFirstFingerX;

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true claims the drag for the inner pager. Negative dx on its last page, or
        // positive dx on its first, goes to the default check instead.
        if (v instanceof ViewPagerIn) {
            if (((ViewPagerIn) v).isLast() && dx < 0) {
                return super.canScroll(v, checkV, dx, x, y);
            }
            if (((ViewPagerIn) v).isFirst() && dx > 0) {
                return super.canScroll(v, checkV, dx, x, y);
            }
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    boolean watch = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
