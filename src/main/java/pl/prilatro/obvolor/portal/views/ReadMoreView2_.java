/*
 * Subclass that carries out the annotations on ReadMoreView2. The constructor loads the button
 * height and the Strings bean. onFinishInflate adds the read_more2 layout once and fires the
 * notifier, then onViewChanged binds the four child views, routes button clicks to change, and
 * calls setup. build creates an instance in code and triggers the same inflation.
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

public final class ReadMoreView2_ extends ReadMoreView2 implements HasViews, OnViewChangedListener {

    /**
     * Keeps the layout from being added twice when both build and the framework call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ReadMoreView2_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static ReadMoreView2 build(Context context, AttributeSet attrs) {
        ReadMoreView2_ instance = new ReadMoreView2_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.read_more2, this);
            // Views are bound here because findViewById finds children only after the layout has
            // been added.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The private notifier is current only during init_, so registerOnViewChangedListener
        // attaches this view to it; the previous notifier is put back afterwards.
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
        descriptionLimited = (android.widget.TextView) hasViews.internalFindViewById(R.id.read_more_description_limited);
        descriptionBox = (LinearLayout) hasViews.internalFindViewById(R.id.read_more_description_box);
        {
            // A layout without the button id leaves button null, and no click handler is set.
            if (button != null) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReadMoreView2_.this.change();
                    }
                });
            }
        }
        // setup runs last, after every field and listener is in place.
        setup();
    }

}
