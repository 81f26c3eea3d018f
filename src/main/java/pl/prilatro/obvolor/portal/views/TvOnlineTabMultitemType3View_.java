/*
 * Concrete subclass that carries out the AndroidAnnotations wiring for
 * TvOnlineTabMultitemType3View. The constructor loads the spacer sizes. onFinishInflate then
 * inflates tv_online_tab_item_t3 into this view and fires the notifier, whose onViewChanged
 * callback finds the six items and runs setup(). Spacers are therefore ready before inflation, and
 * the items only after it.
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

public final class TvOnlineTabMultitemType3View_ extends TvOnlineTabMultitemType3View implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set on first inflation so repeat calls skip adding the layout again.
     */
    private boolean alreadyInflated_ = false;

    public TvOnlineTabMultitemType3View_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TvOnlineTabMultitemType3View build(Context context, AttributeSet attrs) {
        TvOnlineTabMultitemType3View_ instance = new TvOnlineTabMultitemType3View_(context, attrs);
        // A view made in code gets no onFinishInflate from an inflater, so build() triggers
        // inflation itself.
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.tv_online_tab_item_t3, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration below goes to whichever notifier is current, so this view's own is swapped
        // in and the previous one is restored at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.spacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        // Both fields read the same dimension, so spacer and bigSpacer are equal.
        this.bigSpacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public void onViewChanged(HasViews hasViews) {
        // An id absent from the layout leaves the field null.
        this.item1 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item1);
        this.item2 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item2);
        this.item3 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item3);
        this.item4 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item4);
        this.item5 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item5);
        this.item6 = (TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item6);
        setup();
    }
}
