/*
 * A row that wraps a StyledSwitchImpl and a progress indicator inflated from switch1impl,
 * forwarding checked state, the change listener and enabled state to the inner switch. Clicks on
 * the row itself are passed on as clicks of the switch. Both XML constructors ignore attributes
 * and style and delegate to the single-argument constructor.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import carbon.widget.LinearLayout;

import pl.prilatro.obvolor.portal.R;

import timber.log.Timber;

public class StyledSwitch2 extends LinearLayout {
    View progress;
    StyledSwitchImpl switch1;

    public StyledSwitch2(Context context) {
        super(context);

        Timber.i("CREATING STYLED SW");
        inflate(context, R.layout.switch1impl, this);
        Timber.i("CREATING STYLED INFLATED");

        progress = findViewById(R.id.internal_progress);
        switch1 = (StyledSwitchImpl) findViewById(R.id.internal_switch);

        Timber.i("CREATING STYLED SW " + switch1);

        // Makes the whole row act as the switch: performClick on the inner switch runs its own
        // click handling.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch1.performClick();
            }
        });
    }

    public void setProgress(boolean visible) {
        // INVISIBLE rather than GONE keeps the indicator's space, so the row layout does not shift
        // when progress toggles.
        progress.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public StyledSwitch2(Context context, AttributeSet attrs) {
        this(context);
    }

    public StyledSwitch2(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context);
    }


    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switch1.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked, boolean animate) {
        switch1.setChecked(checked, animate);
    }

    public boolean isChecked() {
        return switch1.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        switch1.setEnabled(enabled);
    }
}
