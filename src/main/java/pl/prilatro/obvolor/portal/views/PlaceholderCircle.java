/*
 * A carbon ProgressBar subclass that adds no behaviour and offers only the two-argument
 * constructor that XML inflation calls.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class PlaceholderCircle extends carbon.widget.ProgressBar {
    public PlaceholderCircle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
