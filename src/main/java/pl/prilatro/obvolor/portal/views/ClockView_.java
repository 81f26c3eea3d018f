/*
 * Adds the construction steps ClockView needs: the constructor calls init_, which runs setup()
 * with this instance's notifier made current and then restores the previous one. onFinishInflate
 * notifies listeners once. build() creates a clock in code and triggers that first onFinishInflate
 * itself.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ClockView_
    extends ClockView
    implements HasViews
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ClockView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static ClockView build(Context context, AttributeSet attrs) {
        ClockView_ instance = new ClockView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes repeated onFinishInflate calls, such as XML inflation after build(),
        // notify only once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        setup();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

}
