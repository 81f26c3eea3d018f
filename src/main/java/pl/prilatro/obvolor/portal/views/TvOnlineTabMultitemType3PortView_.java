/*
 * Wires TvOnlineTabMultitemType3PortView. The constructor registers for view-change notification
 * and fills spacer and bigSpacer from resources. onFinishInflate inflates
 * tv_online_tab_item_t3_vert into the view once and fires the notification. onViewChanged then
 * assigns item1 to item6 and calls setup, so the inherited methods find every cell in place. build
 * creates the view in code and runs onFinishInflate itself, because no inflater does so there.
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

public final class TvOnlineTabMultitemType3PortView_
    extends TvOnlineTabMultitemType3PortView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against a second inflation when onFinishInflate runs from build and again from the
     * framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TvOnlineTabMultitemType3PortView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TvOnlineTabMultitemType3PortView build(Context context, AttributeSet attrs) {
        TvOnlineTabMultitemType3PortView_ instance = new TvOnlineTabMultitemType3PortView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.tv_online_tab_item_t3_vert, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Points the registration below at this view's own notifier and restores the previous
        // notifier afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        spacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        // Both spacing fields read the same dimension resource.
        bigSpacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews) {
        // Cells are looked up by the same ids used in the other grid layouts, and setup runs only
        // after all six are assigned.
        item1 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item1));
        item2 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item2));
        item3 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item3));
        item4 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item4));
        item5 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item5));
        item6 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item6));
        setup();
    }

}
