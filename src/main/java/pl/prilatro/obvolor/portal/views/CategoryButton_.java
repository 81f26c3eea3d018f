/*
 * Subclass of CategoryButton that fills the injected resource values and bean fields in its
 * constructor, then calls setup once the view has finished inflating. init_ temporarily swaps in
 * this instance's notifier to register itself as a listener, then restores the previous notifier.
 * onFinishInflate fires that notifier only on its first call, which leads through onViewChanged to
 * setup. build creates an instance outside layout inflation and calls onFinishInflate itself.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class CategoryButton_ extends CategoryButton
        implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CategoryButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static CategoryButton build(Context context, AttributeSet attrs) {
        CategoryButton_ instance = new CategoryButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps setup from running twice if onFinishInflate is called more than once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Restoring the previous notifier afterwards keeps views built later from registering with
        // this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
                .replaceNotifier(onViewChangedNotifier_);
        paddingSqueeze = getContext().getResources().getDimensionPixelSize(R.dimen.size_3dp);
        colorSelected = ContextCompat.getColor(getContext(), R.color.accent);
        toastUtils = ToastUtils_.getInstance_(getContext());
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        setup();
    }

}
