package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The switch inside StyledSwitch2 and the settings rows. setChecked can skip the thumb animation,
 * for states set from code rather than by the user.
 */
public class StyledSwitchImpl extends SwitchCompat {
    public StyledSwitchImpl(Context context) {
        super(context);
    }

    public StyledSwitchImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledSwitchImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate)
            jumpDrawablesToCurrentState();
    }
}
