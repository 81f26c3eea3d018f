/*
 * Builds a category item view: the constructor loads the selected and unselected colors and the
 * image loader bridge. onFinishInflate then inflates the category_item layout into this view and
 * notifies listeners. That makes onViewChanged bind title, logo, frame and line, and wire a click
 * on frame to frame(). The alreadyInflated_ flag lets build() call onFinishInflate directly for
 * views made in code, while a later call from XML inflation only reaches the superclass.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;

public final class CategoryItemView_
    extends CategoryItemView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CategoryItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static CategoryItemView build(Context context, AttributeSet attrs) {
        CategoryItemView_ instance = new CategoryItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), pl.prilatro.obvolor.portal.R.layout.category_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes into this instance's notifier because it has just been made current;
        // restoring the previous one afterwards leaves any view still being set up with its own
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        colorSelected = ContextCompat.getColor(getContext(), R.color.accent);
        colorNotSelected = ContextCompat.getColor(getContext(), R.color.icon_unselected);
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        logo = ((ImageView) hasViews.internalFindViewById(R.id.logo));
        frame = ((View) hasViews.internalFindViewById(R.id.frame));
        line = ((View) hasViews.internalFindViewById(R.id.line));
        // frame is null when the inflated layout has no such id, so the click listener is set only
        // when the view exists.
        if (frame != null) {
            frame.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CategoryItemView_.this.frame();
                }
            }
            );
        }
    }

}
