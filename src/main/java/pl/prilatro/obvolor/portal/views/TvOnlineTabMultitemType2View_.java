/*
 * Wires TvOnlineTabMultitemType2View. The constructor registers for view-change notification and
 * reads both spacer values. onFinishInflate inflates tv_online_tab_item_t2 once and notifies, and
 * onViewChanged binds the six cells and calls setup. The layout must hold cells with ids item1 to
 * item6, because the inherited bind, size and progress methods touch all six without null checks.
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

public final class TvOnlineTabMultitemType2View_
    extends TvOnlineTabMultitemType2View
    implements HasViews, OnViewChangedListener
{

    /**
     * Stops a view made through build, whose onFinishInflate is called directly, from inflating a
     * second copy if the framework calls onFinishInflate again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TvOnlineTabMultitemType2View_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TvOnlineTabMultitemType2View build(Context context, AttributeSet attrs) {
        TvOnlineTabMultitemType2View_ instance = new TvOnlineTabMultitemType2View_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.tv_online_tab_item_t2, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Points the registration below at this view's own notifier, then puts the previous
        // notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both spacing fields come from the same dimension, as in the parent's setup.
        spacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        bigSpacer = resources_.getDimensionPixelSize(R.dimen.tvonline_tab_item_spacer);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Binds the six cells first, so setup and every later size call see non-null items.
     */
    public void onViewChanged(HasViews hasViews) {
        item1 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item1));
        item2 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item2));
        item3 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item3));
        item4 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item4));
        item5 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item5));
        item6 = ((TvOnlineTabItemView) hasViews.internalFindViewById(R.id.item6));
        setup();
    }

}
