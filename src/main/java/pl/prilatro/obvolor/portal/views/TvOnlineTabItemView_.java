/*
 * Wires TvOnlineTabItemView. The constructor injects the ImageLoaderBridge and CurrentTimeProvider
 * singletons and registers for view-change notification. onFinishInflate then inflates the item
 * layout into the view itself and fires that notification. onViewChanged fills the view fields and
 * only then calls setup, so setup always sees every field set. build is the path for views created
 * in code, where no inflater calls onFinishInflate.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;

public final class TvOnlineTabItemView_
    extends TvOnlineTabItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes sure the layout is inflated and the fields are bound only once, even when both build
     * and the framework call onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TvOnlineTabItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TvOnlineTabItemView build(Context context, AttributeSet attrs) {
        TvOnlineTabItemView_ instance = new TvOnlineTabItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.tv_online_row_item_iternals, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the registration below attaches to it, then
        // restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(getContext());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; the result takes whatever view type the caller assigns it to.
        return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews) {
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        info = ((TextView) hasViews.internalFindViewById(R.id.info));
        category = ((TextView) hasViews.internalFindViewById(R.id.category));
        image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        unavailableCover = hasViews.internalFindViewById(R.id.unavailable_cover);
        // Runs the @AfterViews setup only after all six fields above are assigned.
        setup();
    }

}
