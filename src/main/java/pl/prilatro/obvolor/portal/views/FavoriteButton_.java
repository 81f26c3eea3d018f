/*
 * Adds layout inflation, view binding and event-bus injection to FavoriteButton. The constructor
 * calls init_, which sets bus and registers this object on its own notifier. The first
 * onFinishInflate inflates R.layout.favorite into this view and fires that notifier, which leads
 * to onViewChanged binding star and favPlaceholder and then calling setup().
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import carbon.widget.ImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class FavoriteButton_
    extends FavoriteButton
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice when onFinishInflate runs both from build and
     * again later.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FavoriteButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static FavoriteButton build(Context context, AttributeSet attrs) {
        FavoriteButton_ instance = new FavoriteButton_(context, attrs);
        // A view made with new is not inflated from XML, so build calls onFinishInflate itself to
        // inflate and bind the children before returning.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.favorite, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The super call runs on every call, even when the guard skips inflation.
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener adds to whichever notifier is current, so this one is
        // swapped in for the registration and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * setup() runs only after both fields are assigned.
     */
    public void onViewChanged(HasViews hasViews) {
        star = ((ImageView) hasViews.internalFindViewById(R.id.star));
        favPlaceholder = ((carbon.widget.ProgressBar) hasViews.internalFindViewById(R.id.favPlaceholder));
        setup();
    }

}
