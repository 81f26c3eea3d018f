// Stand-in for the Carbon UI library's CheckBox: an android.widget.CheckBox with setTint.
package carbon.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {
    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Tints the box; a state list follows the checked and enabled states. */
    public void setTint(ColorStateList tint) {
        CompoundButtonCompat.setButtonTintList(this, tint);
    }
}
