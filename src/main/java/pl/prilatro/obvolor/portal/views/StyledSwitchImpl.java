package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The switch inside StyledSwitch2 and the settings rows. setChecked can skip the thumb animation,
 * for states set from code rather than by the user; such states do not reach the change listener.
 */
public class StyledSwitchImpl extends SwitchCompat {
    private OnCheckedChangeListener listener;

    public StyledSwitchImpl(Context context) {
        super(context);
    }

    public StyledSwitchImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledSwitchImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked, boolean animate) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
        if (!animate)
            jumpDrawablesToCurrentState();
    }
}
