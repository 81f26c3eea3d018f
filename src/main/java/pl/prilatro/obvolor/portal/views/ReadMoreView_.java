/*
 * Subclass that performs the wiring declared on ReadMoreView. The constructor sets buttonHeight
 * and strings. onFinishInflate adds the read_more layout a single time and notifies, then
 * onViewChanged finds the button, description and box by id, connects the button to change, and
 * calls setup. build constructs an instance from code and runs that same inflation step.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import carbon.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class ReadMoreView_ extends ReadMoreView implements HasViews, OnViewChangedListener {

    /**
     * Set on first inflation so later onFinishInflate calls only reach the superclass.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ReadMoreView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static ReadMoreView build(Context context, AttributeSet attrs) {
        ReadMoreView_ instance = new ReadMoreView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.read_more, this);
            // Notifying after inflate lets onViewChanged find the newly added children.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping in this view's notifier while registering ties the listener to it alone; the
        // earlier notifier is restored at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        buttonHeight = resources_.getDimensionPixelSize(R.dimen.fold_button_height);
        strings = Strings_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        button = (TextView) hasViews.internalFindViewById(R.id.read_more_fold_unfold);
        description = (android.widget.TextView) hasViews.internalFindViewById(R.id.read_more_description);
        descriptionBox = (LinearLayout) hasViews.internalFindViewById(R.id.read_more_description_box);
        {
            // No click handler is attached if the layout lacks the button id.
            if (button != null) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReadMoreView_.this.change();
                    }
                });
            }
        }
        // Called after all three fields and the click handler are set.
        setup();
    }
}
