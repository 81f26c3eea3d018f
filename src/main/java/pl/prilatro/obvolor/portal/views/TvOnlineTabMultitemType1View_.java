/*
 * Wires TvOnlineTabMultitemType1View. The constructor registers for view-change notification and
 * reads spacer and bigSpacer from resources. onFinishInflate inflates tv_online_tab_item_t1 into
 * the view and notifies, and onViewChanged then binds item1 to item6 and calls setup. The spacing
 * fields are therefore set before any setHeight or setWidth call can use them. build creates the
 * view and runs onFinishInflate itself, for views made in code.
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

public final class TvOnlineTabMultitemType1View_
    extends TvOnlineTabMultitemType1View
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes onFinishInflate inflate and bind only once, even when both build and the framework
     * call it.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TvOnlineTabMultitemType1View_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TvOnlineTabMultitemType1View build(Context context, AttributeSet attrs) {
        TvOnlineTabMultitemType1View_ instance = new TvOnlineTabMultitemType1View_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.tv_online_tab_item_t1, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The registration below goes to this view's own notifier; the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        spacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        bigSpacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews) {
        // Each cell is a TvOnlineTabItemView from the inflated layout, and setup runs only after
        // all six are assigned.
        item1 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item1));
        item2 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item2));
        item3 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item3));
        item4 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item4));
        item5 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item5));
        item6 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item6));
        setup();
    }

}
