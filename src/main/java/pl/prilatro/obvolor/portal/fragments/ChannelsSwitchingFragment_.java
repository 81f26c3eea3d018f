/*
 * Provides the AndroidAnnotations wiring for ChannelsSwitchingFragment. During onCreate, init_
 * assigns every bean, the category provider included. onCreateView keeps the root view, which
 * onViewChanged searches for the toolbar and the category button before calling setup(). The
 * notifier chain is what orders these steps: setup() runs from onViewCreated, after both views are
 * bound. onDestroyView then clears the view fields.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.managers.ChannelsCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.CategoryButton;

public final class ChannelsSwitchingFragment_
    extends ChannelsSwitchingFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-fragment notifier that receives the listener registered in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view used for lookups, null outside the span between onCreateView and onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this notifier so the registration in init_ attaches here. The old one is
        // restored after super.onCreate, so later fragments use their own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists instead of throwing.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view from super when there is one; otherwise inflates fragment_channels without
        // attaching it, leaving that to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(pl.prilatro.obvolor.portal.R.layout.fragment_channels, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields once the view is destroyed, so they do not keep the old hierarchy
        // alive.
        contentView_ = null;
        toolbar = null;
        categories = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registration that lets onViewCreated call onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loginManager = LoginManager_ .getInstance_(getActivity());
        restClient = RestClient_ .getInstance_(getActivity());
        bus = EventBus_ .getInstance_(getActivity());
        currentEpgProvider = CurrentEpgProvider_ .getInstance_(getActivity());
        // The category provider is assigned here, so it is already set when setup() passes it to
        // the category button.
        epgCategoryProvider = ChannelsCategoryProvider_ .getInstance_(getActivity());
        toastUtils = ToastUtils_ .getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super so the base class finishes its own view step first.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChannelsSwitchingFragment_ .FragmentBuilder_ builder() {
        return new ChannelsSwitchingFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views are bound before setup(), which uses each of them.
        toolbar = ((Toolbar) hasViews.internalFindViewById(pl.prilatro.obvolor.portal.R.id.toolbar));
        categories = ((CategoryButton) hasViews.internalFindViewById(pl.prilatro.obvolor.portal.R.id.categories));
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChannelsSwitchingFragment_ .FragmentBuilder_, ChannelsSwitchingFragment>
    {


        @Override
        public ChannelsSwitchingFragment build() {
            // The argument bundle from the builder is attached before the fragment is returned.
            ChannelsSwitchingFragment_ fragment_ = new ChannelsSwitchingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
