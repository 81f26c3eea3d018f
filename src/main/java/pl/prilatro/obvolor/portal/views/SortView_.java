/*
 * Subclass that binds SortView's spinner field. onFinishInflate inflates sort_spinner into the
 * view once, after which the notifier calls onViewChanged to look up the spinner. No setup runs
 * here, so the spinner stays empty until setSelectionChangedListener is called. build covers
 * creation from code by calling onFinishInflate directly.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;

public final class SortView_ extends SortView
        implements HasViews, OnViewChangedListener {

    /**
     * Keeps the layout from being inflated a second time when both build and normal inflation call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SortView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static SortView build(Context context, AttributeSet attrs) {
        SortView_ instance = new SortView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.sort_spinner, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to this instance's notifier only while it is swapped in; restoring the
        // previous notifier keeps the static slot unchanged for other views.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        spinner = (Spinner) hasViews.internalFindViewById(R.id.sortSpinnerSpinner);
    }

}
