/*
 * Subclass that fills in the dependencies and child views ReminderButton declares. The
 * constructor's init_ fetches the reminder manager, bus and toast helper through getInstance_ with
 * this view's context and registers for view-change notification. onFinishInflate inflates
 * reminder_button into this view once; the notifier then calls onViewChanged, which looks up star
 * and favPlaceholder and calls setup to install the click listener. build serves callers creating
 * the view in code, invoking onFinishInflate itself.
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
import pl.prilatro.obvolor.portal.managers.ReminderManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ReminderButton_ extends ReminderButton implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice, since onFinishInflate runs from XML inflation and
     * again if build is used.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ReminderButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static ReminderButton build(Context context, AttributeSet attrs) {
        ReminderButton_ instance = new ReminderButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.reminder_button, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier swaps the static current notifier so the registration below lands on
        // this instance's notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        reminderManager = ReminderManager_.getInstance_(getContext());
        bus = EventBus_.getInstance_(getContext());
        toastUtils = ToastUtils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        star = (ImageView) hasViews.internalFindViewById(R.id.star);
        favPlaceholder = (carbon.widget.ProgressBar) hasViews.internalFindViewById(R.id.favPlaceholder);
        setup();
    }

}
