// Stand-in for the Carbon UI library's ProgressBar: an android.widget.ProgressBar taking its
// progress as a fraction, and hiding with its out animation (none by default).
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

import carbon.animation.AnimUtils;

public class ProgressBar extends android.widget.ProgressBar {
    private AnimUtils.Style outAnimation = AnimUtils.Style.None;
    private boolean hiding;
    private float shownAlpha;

    public ProgressBar(Context context) {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** progress from 0 (empty) to 1 (full). */
    public void setProgress(float progress) {
        setIndeterminate(false);
        setProgress(Math.round(progress * getMax()));
    }

    public void setOutAnimation(AnimUtils.Style style) {
        outAnimation = style;
    }

    @Override
    public void setVisibility(final int visibility) {
        if (hiding) {
            hiding = false;
            animate().cancel();
            setAlpha(shownAlpha);
        }
        if (outAnimation == AnimUtils.Style.Fade && visibility != VISIBLE && getVisibility() == VISIBLE && isShown()) {
            hiding = true;
            shownAlpha = getAlpha();
            animate().alpha(0).setDuration(AnimUtils.DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    hiding = false;
                    ProgressBar.super.setVisibility(visibility);
                    setAlpha(shownAlpha);
                }
            });
            return;
        }
        super.setVisibility(visibility);
    }
}
