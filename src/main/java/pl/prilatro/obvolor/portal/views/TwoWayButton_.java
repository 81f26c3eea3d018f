/*
 * Concrete subclass wiring TwoWayButton. The first onFinishInflate inflates two_way_button and
 * fires the notifier. onViewChanged then binds option_one and option_two, attaches click handlers
 * that call optionOne() and optionTwo(), and runs setup() last, so the handlers are in place
 * before setup selects the left option.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;

public final class TwoWayButton_ extends TwoWayButton implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Stops repeated onFinishInflate calls from inflating a second copy.
     */
    private boolean alreadyInflated_ = false;

    public TwoWayButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TwoWayButton build(Context context, AttributeSet attrs) {
        TwoWayButton_ instance = new TwoWayButton_(context, attrs);
        // A view made in code is not finished by an inflater, so build() does it.
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.two_way_button, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Only registration is needed here, since no resources are injected; the previous notifier
        // is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public void onViewChanged(HasViews hasViews) {
        this.optionOne = (TextView) hasViews.internalFindViewById(R.id.option_one);
        this.optionTwo = (TextView) hasViews.internalFindViewById(R.id.option_two);
        // A missing view gets no handler rather than a null dereference.
        if (this.optionOne != null) {
            this.optionOne.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    TwoWayButton_.this.optionOne();
                }
            });
        }
        if (this.optionTwo != null) {
            this.optionTwo.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    TwoWayButton_.this.optionTwo();
                }
            });
        }
        // Runs last, after both fields and both handlers are set.
        setup();
    }
}
