package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of a swipeable row in a pager (reminder2). Reports attach and detach to a single listener.
 */
public class PagerSwipeItemFrameLayout extends FrameLayout {
    private OnAttachedListener onAttachedListener;

    public PagerSwipeItemFrameLayout(Context context) {
        super(context);
    }

    public PagerSwipeItemFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerSwipeItemFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (onAttachedListener != null)
            onAttachedListener.onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (onAttachedListener != null)
            onAttachedListener.onDetached();
    }

    public void setOnAttachedListener(OnAttachedListener listener) {
        this.onAttachedListener = listener;
    }
}
