package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's progress bar (programme progress in rows, details and the player): a carbon bar whose
 * setProgress(float) takes the elapsed fraction; values outside 0..1 show as empty or full.
 */
public class ProgressBar extends carbon.widget.ProgressBar {
    public ProgressBar(Context context) {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
