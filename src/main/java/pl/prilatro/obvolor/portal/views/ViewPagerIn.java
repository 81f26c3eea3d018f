/*
 * A ViewPager that can be frozen so it ignores touches, both as a target and as an interceptor,
 * which leaves them to other views. It also reports whether it is on its first or last page, so an
 * enclosing pager can decide when to take over a drag.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class ViewPagerIn extends ViewPager {
    public ViewPagerIn(Context context) {
        super(context);
    }

    public ViewPagerIn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean frozen = false;

    public boolean isFrozen() {
        return frozen;
    }

    public void freeze() {
        frozen = true;
    }

    public void unfreeze() {
        frozen = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (frozen) {
            return false;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (frozen) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public boolean isFirst() {
        return getCurrentItem() == 0;
    }

    /**
     * A pager with no adapter or no pages counts as last. With 3 pages it is last on item 2.
     */
    public boolean isLast() {
        if (getAdapter() == null) {
            return true;
        }
        if (getAdapter().getCount() == 0) {
            return true;
        }
        return getCurrentItem() == getAdapter().getCount() - 1;
    }
}
