/*
 * Carbon check box tinted at construction with the checkbox_color state list, which gives each
 * check state its color.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import pl.prilatro.obvolor.portal.R;

public class CheckBox extends carbon.widget.CheckBox {
    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setTint(getResources().getColorStateList(R.color.checkbox_color));

    }
}
