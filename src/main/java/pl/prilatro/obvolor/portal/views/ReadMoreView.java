/*
 * A fold/unfold text box. setText fills the description with no line cap, and setHeight decides
 * the layout, which change runs again after each button click. With the full text under the height
 * and the box still unsized, everything shows and the button is hidden. When folded, the text is
 * capped to the lines that fit in the height minus the button. When unfolded, all lines show and
 * the box wraps them. Only folded is saved and restored, while desiredHeight keeps the last height
 * so a click can recompute without a new one.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import carbon.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EViewGroup(R.layout.read_more)
public class ReadMoreView extends FrameLayout
{
    @ViewById(R.id.read_more_fold_unfold)
    protected TextView button;

    @ViewById(R.id.read_more_description_box)
    protected LinearLayout descriptionBox;

    @ViewById(R.id.read_more_description)
    protected android.widget.TextView description;

    /**
     * Starts true, so a new view opens folded; restore also falls back to true when the key is
     * missing.
     */
    boolean folded = true;

    @Bean
    protected Strings strings;

    @DimensionPixelSizeRes(R.dimen.fold_button_height)
    protected int buttonHeight;

    /**
     * Last height passed to setHeight, reused by change; stays -1 until setHeight is first called.
     */
    protected int desiredHeight = -1;

    public ReadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews
    protected void setup() {

    }

    public void setText(CharSequence text) {
        log("set text: " + text);
        log("lines before " + description.getLineCount());
        // Lifting the cap before setting new text keeps the new text from being cut to a line
        // limit left by an earlier fold.
        description.setMaxLines(Integer.MAX_VALUE);
        description.setText(strings.makeVeryLongIfDebug(text, false));
        log("lines after " + description.getLineCount());
    }

    protected void log(String s) {
        Timber.i("RDMO " + s);
    }

    @Click(R.id.read_more_fold_unfold)
    protected void change() {
        folded = !folded;
        // Re-runs the layout decision with the stored height so the flipped state takes effect.
        setHeight(desiredHeight);
    }

    public void setHeight(int height) {

        desiredHeight = height;

        log("set height " + height);
        log("box height " + descriptionBox.getHeight());
        log("line height " + description.getLineHeight());
        log("line count " + description.getLineCount());
        log("button height " + button.getHeight());

        // The first test is full text height (lines times line height) below the target, e.g. 3
        // lines of 40 px = 120 < 200. The second is the box still on a negative layout height such
        // as WRAP_CONTENT, which holds only while no fixed height was set. Together they mean
        // nothing needs folding.
        if (description.getLineCount() * description.getLineHeight() < desiredHeight && descriptionBox.getLayoutParams().height < 0) {
            log("no need to act");
            setBoxHeight(height);
            showButton(false);
            description.setMaxLines(Integer.MAX_VALUE);
        } else {

            if (folded) {
                log("FOLDED:");
                showButton(true);
                button.setText(R.string.unfold);
                // Space left for text after reserving the button, e.g. 200 - 48 = 152 px.
                int desiredTextHeight = desiredHeight - buttonHeight;

                // all lines fit into the desired height, so no folding is needed
                if (Math.max(desiredHeight / description.getLineHeight(), 1)  >= description.getLineCount()) {
                    // This check uses the full height, button space included, and counts at least
                    // one line; e.g. 200 / 40 = 5 lines covers a 5-line text, so it shows whole
                    // with no button.
                    showButton(false);
                    setBoxHeight(desiredHeight);
                    description.setMaxLines(Integer.MAX_VALUE);
                    return;
                }

                log("desiredHeight " + desiredHeight);
                log("desiredTextHeight " + desiredTextHeight);
                // Whole lines that fit by integer division, e.g. 152 / 40 = 3.
                int maxLines = desiredTextHeight / description.getLineHeight();

                // At least one line stays visible even when the text space is smaller than a line
                // or negative.
                maxLines = Math.max(maxLines, 1);

                log("maxLinesToFit " + maxLines);

                if (description.getLineCount() <= maxLines) {
                    showButton(false);
                }

                log("set max lines " + maxLines);
                description.setMaxLines(maxLines);

                // Raising the text space to one line matches the one-line minimum above; e.g.
                // target 60, button 48 gives 12, raised to 40, so the box becomes 88.
                if (desiredTextHeight < description.getLineHeight()) {
                    desiredTextHeight = description.getLineHeight();
                }

                log("desiredTextHeight " + desiredTextHeight);
                log("buttonHeight " + buttonHeight);
                setBoxHeight(desiredTextHeight + buttonHeight);
            } else {
                showButton(true);
                button.setText(R.string.fold);
                log("set max lines ALL");
                description.setMaxLines(Integer.MAX_VALUE);
                // Unfolded, the box wraps all lines and may grow past desiredHeight.
                setBoxHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private void showButton(boolean show) {
        // INVISIBLE hides the button but keeps its space in the layout.
        button.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void setBoxHeight(int newHeight) {
        ViewGroup.LayoutParams lp = descriptionBox.getLayoutParams();
        // Writing the height back through setLayoutParams makes the box lay out again with it.
        lp.height = newHeight;
        descriptionBox.setLayoutParams(lp);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable("superState", superState);

        // Only the fold flag is stored; desiredHeight is not, so setHeight must be called again
        // after a restore for the flag to show.
        bundle.putBoolean("wasFolded", folded);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // restore our state here
            folded = bundle.getBoolean("wasFolded", true);

            // The parent gets back exactly the state it saved, unwrapped from the Bundle.
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

}
