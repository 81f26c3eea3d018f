/*
 * Subclass of EpgChannelView that creates the helper objects, inflates channel_program_view into
 * itself and binds its child views. The constructor fetches the helpers from the context.
 * onFinishInflate inflates the layout once and fires the notifier, whose callback onViewChanged
 * binds the views, hooks the logo click and calls setup(). The static build method is for code
 * that creates the view directly rather than through layout inflation.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import carbon.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.LiveRecommendationsManager_;
import pl.prilatro.obvolor.portal.managers.ReminderManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.EpgProgramAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.UniversalAdapter_;

public final class EpgChannelView_
        extends EpgChannelView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice, for example when build() calls onFinishInflate
     * and the framework calls it again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EpgChannelView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The helper fields must be filled before onFinishInflate, because setup() reached from
        // there uses them.
        init_();
    }

    public static EpgChannelView build(Context context, AttributeSet attrs) {
        EpgChannelView_ instance = new EpgChannelView_(context, attrs);
        // A view created in code gets no onFinishInflate from the framework, so it is called here
        // to inflate and bind at once.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates with this view as the attached root, so the layout's children become its
            // own children.
            inflate(getContext(), R.layout.channel_program_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is swapped in only around registration, so this view's listener lands on
        // its own notifier and the previous global one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.bus = EventBus_.getInstance_(getContext());
        this.itemSizeResolver = ItemSizeResolver_.getInstance_(getContext());
        this.recommendationsAdapter = UniversalAdapter_.getInstance_(getContext());
        this.adapter = EpgProgramAdapter_.getInstance_(getContext());
        this.recommendationsManager = LiveRecommendationsManager_.getInstance_(getContext());
        this.actionHelper = ActionHelper_.getInstance_(getContext());
        this.reminderManager = ReminderManager_.getInstance_(getContext());
        this.provider = EpgManager_.getInstance_(getContext());
        this.imageLoaderBridge = ImageLoaderBridge_.getInstance_(getContext());
        this.toastUtils = ToastUtils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own subtree, which after inflation holds the layout's children.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        noData = hasViews.internalFindViewById(R.id.no_data);
        unavailableCover = hasViews.internalFindViewById(R.id.unavailable_cover);
        label = ((TextView) hasViews.internalFindViewById(R.id.label));
        logo = ((ImageView) hasViews.internalFindViewById(R.id.logo));
        catchupAvailable = hasViews.internalFindViewById(R.id.catchup_available);
        mainPlaceholder = hasViews.internalFindViewById(R.id.main_placeholder);
        // logoPlaceholder is bound here; if the layout lacks it, update() skips the logo and
        // availability steps.
        logoPlaceholder = hasViews.internalFindViewById(R.id.logo_placeholder);
        if (logo != null) {
            logo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    EpgChannelView_.this.logo();
                }

            });
        }
        // Runs only after every binding above, since setup() dereferences recyclerView.
        setup();
    }

}
