/*
 * A carbon LinearLayout that forwards each attach-to-window and detach-from-window event to one
 * optional listener, after the superclass has handled it.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import carbon.widget.LinearLayout;

public class LinearLayoutLayoutV extends LinearLayout {
    /**
     * Null means no callbacks; each set call replaces the previous listener.
     */
    private OnAttachedListener onAttachedListener;

    public LinearLayoutLayoutV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(onAttachedListener != null) onAttachedListener.onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(onAttachedListener != null) onAttachedListener.onDetached();
    }

    public void setOnAttachedListener(OnAttachedListener listener) {
        this.onAttachedListener = listener;
    }
}
