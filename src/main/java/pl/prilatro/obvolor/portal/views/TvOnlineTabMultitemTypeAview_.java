/*
 * Concrete subclass doing the AndroidAnnotations wiring for TvOnlineTabMultitemTypeAview. The
 * constructor reads the spacer sizes, onFinishInflate inflates tv_online_tab_item_a once and fires
 * the notifier, and onViewChanged then finds the three items and calls setup(). Sizing and bind
 * only work after that sequence has run.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;

public final class TvOnlineTabMultitemTypeAview_ extends TvOnlineTabMultitemTypeAview implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keeps repeat onFinishInflate calls from inflating the layout a second time.
     */
    private boolean alreadyInflated_ = false;

    public TvOnlineTabMultitemTypeAview_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TvOnlineTabMultitemTypeAview build(Context context, AttributeSet attrs) {
        TvOnlineTabMultitemTypeAview_ instance = new TvOnlineTabMultitemTypeAview_(context, attrs);
        // For a view coming from XML the inflater calls onFinishInflate; a view built in code
        // needs this call instead.
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.tv_online_tab_item_a, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener acts on the current notifier, so this view's is made
        // current and the old one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.spacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        // Same dimension as spacer, so the two values match.
        this.bigSpacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public void onViewChanged(HasViews hasViews) {
        this.item1 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item1);
        this.item2 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item2);
        this.item3 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item3);
        setup();
    }
}
