/*
 * A generated AndroidAnnotations subclass that does the wiring asked for by the annotations on
 * ChannelsWithProgramsFragment. In onCreate it injects the beans, the preferences and the
 * dimension resource. Once the view is created, the notifier calls onViewChanged, which looks up
 * the views by id and then runs setup(). onDestroyView clears the view references, which is why
 * the parent null-checks hand and handContainer. Instances are made through builder(), which
 * passes the arguments to this subclass.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.ImageView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ChannelsCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider_;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.AutoSwiper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.TvChannelsAdapter_;

public final class ChannelsWithProgramsFragment_
    extends ChannelsWithProgramsFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is made current while init_ runs, so
        // registerOnViewChangedListener(this) attaches to it. The previous notifier is restored
        // afterwards so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no content view, so every lookup
        // returns null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Beans are fetched with the activity as context, so getActivity() must already be
        // non-null when onCreate runs. The inherited loginManager and restClient fields are set
        // here as well.
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.preferencesManager = new PreferencesManager_(this.getActivity());
        this.productWidth = resources_.getDimension(R.dimen.current_program_width);
        this.loginManager = LoginManager_.getInstance_(this.getActivity());
        this.restClient = RestClient_.getInstance_(this.getActivity());
        this.bus = EventBus_.getInstance_(this.getActivity());
        this.itemSizeResolver = ItemSizeResolver_.getInstance_(this.getActivity());
        this.categoryProvider = ChannelsCategoryProvider_.getInstance_(this.getActivity());
        this.adapter = TvChannelsAdapter_.getInstance_(this.getActivity());
        this.currentEpgProvider = CurrentEpgProvider_.getInstance_(this.getActivity());
        this.autoSwiper = AutoSwiper_.getInstance_(this.getActivity());
        this.toastUtils = ToastUtils_.getInstance_(this.getActivity());
        this.currentTimeProvider = CurrentTimeProvider_.getInstance_(this.getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds the views and runs setup, after the parent has finished
        // its own onViewCreated work.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's onCreateView is tried first. Only if it returns no view is the annotated
        // layout inflated, without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_current_programs, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        handContainer = null;
        hand = null;
        recyclerView = null;
        toolbar = null;
        loading = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null. setup() runs every time a new view
        // is created, including when the view is recreated.
        handContainer = hasViews.internalFindViewById(R.id.hand_container);
        hand = (ImageView) hasViews.internalFindViewById(R.id.hand);
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        loading = hasViews.internalFindViewById(R.id.loading);
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ChannelsWithProgramsFragment>
    {


        @Override
        public ChannelsWithProgramsFragment build() {
            // The builder's arguments are set on the generated subclass, so injection and view
            // binding still take place.
            ChannelsWithProgramsFragment_ fragment_ = new ChannelsWithProgramsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
