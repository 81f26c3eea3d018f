/*
 * RelativeLayout that reports window attach and detach to one optional OnAttachedListener, calling
 * it after the superclass has handled each event.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutV extends RelativeLayout {



    public RelativeLayoutV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds a single listener; setting another replaces it, and null stops the callbacks.
     */
    private OnAttachedListener onAttachedListener;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (onAttachedListener != null) {
            onAttachedListener.onAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (onAttachedListener != null) {
            onAttachedListener.onDetached();
        }
    }

    public void setOnAttachedListener(OnAttachedListener onAttachedListener) {
        this.onAttachedListener = onAttachedListener;
    }
}
