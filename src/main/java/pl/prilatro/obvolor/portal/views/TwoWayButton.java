/*
 * Two-option toggle made of two TextViews, with one of them selected. setup selects the left
 * option once the views are bound, and each click selects its option and deselects the other.
 * After every change, and when a listener is set, the listener hears leftSelected or rightSelected
 * for the current state.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;

@EViewGroup(R.layout.two_way_button)
public class TwoWayButton extends FrameLayout {
    @ViewById
    protected
    TextView optionOne;
    @ViewById
    protected
    TextView optionTwo;

    private OptionSelectListener optionSelectListener;

    /**
     * Calls the listener at once and reads optionOne, so the views must already be bound.
     */
    public void setOptionSelectListener(OptionSelectListener optionSelectListener) {
        this.optionSelectListener = optionSelectListener;
        updateOptionSelectListener();
    }

    private void updateOptionSelectListener() {
        // With no listener, selection changes silently.
        if (optionSelectListener == null) return;

        // Fires even when the clicked option was already selected.
        if (isLeftSelected()) optionSelectListener.leftSelected();
        else optionSelectListener.rightSelected();
    }

    public boolean isLeftSelected() {
        return optionOne.isSelected();
    }

    public boolean isRightSelected() {
        // Derived from the left option only, so it is true whenever optionOne is not selected.
        return !isLeftSelected();
    }

    public TwoWayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews
    protected void setup() {
        // The default choice is the left option.
        optionOne();
    }

    @Click
    protected void optionOne() {
        optionOne.setSelected(true);
        optionTwo.setSelected(false);
        updateOptionSelectListener();
    }

    @Click
    protected void optionTwo() {
        optionOne.setSelected(false);
        optionTwo.setSelected(true);
        updateOptionSelectListener();
    }

    public void setLeftText(String s) {
        optionOne.setText(s);
    }

    public void setRightText(String s) {
        optionTwo.setText(s);
    }

    public void setLeftText(int resId) {
        optionOne.setText(resId);
    }

    public void setRightText(int resId) {
        optionTwo.setText(resId);
    }

    public void setTexts(String left, String right) {
        setLeftText(left);
        setRightText(right);
    }

    public void setTexts(int left, int right) {
        setLeftText(left);
        setRightText(right);
    }

    public interface OptionSelectListener {
        void leftSelected();

        void rightSelected();
    }
}
