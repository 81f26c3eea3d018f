/*
 * A read-more view built from two text views holding the same text: description shows it in full,
 * descriptionLimited in its limited form. resolve compares their measured heights to choose which
 * one is visible, whether the button shows, and how tall this whole view becomes. setText posts
 * resolve so it runs after the new text is laid out. change flips folded and runs resolve again,
 * and setMaxHeight stores the height limit used when unfolded. Only folded survives state save and
 * restore.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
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

@EViewGroup(R.layout.read_more2)
public class ReadMoreView2 extends FrameLayout
{
    @ViewById(R.id.read_more_fold_unfold)
    protected TextView button;

    @ViewById(R.id.read_more_description_box)
    protected LinearLayout descriptionBox;

    @ViewById(R.id.read_more_description)
    protected android.widget.TextView description;

    @ViewById(R.id.read_more_description_limited)
    protected android.widget.TextView descriptionLimited;

    boolean folded = true;

    @Bean
    protected Strings strings;

    @DimensionPixelSizeRes(R.dimen.fold_button_height)
    protected int buttonHeight;

    /**
     * Height limit for the unfolded state; 0 until setMaxHeight is called.
     */
    int maxHeight;

    public ReadMoreView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews
    protected void setup() {

    }

    public void setText(CharSequence text) {

        // Null or empty text hides the whole view, and GONE takes no space, and resolve is
        // skipped.
        if (TextUtils.isEmpty(text)) {
            setVisibility(View.GONE);
            return;
        } else {

            log("SETHE  text=" + text);
            setVisibility(View.VISIBLE);
            description.setText(strings.makeVeryLongIfDebug(text, false));
            descriptionLimited.setText(text);

            // Heights read in resolve are only meaningful after layout, so resolve is queued on
            // the view's handler instead of run at once.
            post(new Runnable() {
                @Override
                public void run() {
                    resolve();
                }
            });
        }
    }


    protected void log(String s) {
        Timber.i("RDMO " + s);
    }

    @Click(R.id.read_more_fold_unfold)
    protected void change() {
        folded = !folded;
        resolve();
    }

    private void showButton(boolean show) {
        // GONE, unlike INVISIBLE, removes the button's space from the layout.
        button.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable("superState", superState);

        bundle.putBoolean("wasFolded", folded);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // restore our state here
            folded = bundle.getBoolean("wasFolded", true);

            // The parent gets back its own saved state; the restored flag is used on the next
            // resolve.
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    public void setMaxHeight(int height) {

        log("SETHE  ");
        log("SETHE maxHeight " + height);
        log("SETHE normal " + description.getHeight());
        log("SETHE limited " + descriptionLimited.getHeight());

        maxHeight = height;

        resolve();
    }

    private void resolve() {

        // Returns early when the child views are not bound yet, e.g. a call made during
        // construction.
        if (description == null) {
            return;
        }
        int newHeight;

        log("SETHE limited 2  " + descriptionLimited.getHeight());
        // Full text no taller than the limited view means nothing is cut off, so the full view
        // shows, the button hides, and the view takes the full text's height, e.g. 80 <= 120 gives
        // 80.
        if (description.getHeight() <= descriptionLimited.getHeight()) {
            log("SETHE  1");
            showButton(false);

            description.setVisibility(VISIBLE);
            descriptionLimited.setVisibility(INVISIBLE);

            newHeight = description.getHeight();
        } else {

            showButton(true);

            if (folded) {
                button.setText(R.string.unfold);

                descriptionLimited.setVisibility(VISIBLE);
                description.setVisibility(INVISIBLE);

                // Folded height is the limited text plus room for the button, e.g. 120 + 48 = 168.
                newHeight = descriptionLimited.getHeight() + buttonHeight;
                log("SETHE  2");
            } else {
                button.setText(R.string.fold);

                descriptionLimited.setVisibility(INVISIBLE);
                description.setVisibility(VISIBLE);

                // Unfolded text taller than maxHeight is cut to maxHeight with no room added for
                // the button; otherwise the button height is added, e.g. limit 250: 300 gives 250,
                // 200 gives 248.
                if (description.getHeight() > maxHeight) {

                    newHeight = maxHeight;

                    log("SETHE  3");
                } else {
                    newHeight = description.getHeight() + buttonHeight;
                    log("SETHE  4");
                }
            }
        }

        // This sizes the view itself, not descriptionBox, so it needs layout params already set by
        // a parent.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = newHeight;

        log("SETHE  h=" + newHeight);
        setLayoutParams(lp);

    }

}
