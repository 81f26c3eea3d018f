/*
 * Adds AndroidAnnotations wiring to ChannelPickerFragment. onCreate injects the singleton beans,
 * including the login manager and REST client the picker itself does not declare. onCreateView
 * supplies the picker layout when the parent returns none. onViewCreated fires a per-instance
 * notifier whose onViewChanged binds the toolbar, category button, grid and loading view, then
 * runs setup(). onDestroyView drops those references, and FragmentBuilder_ builds instances
 * without arguments.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.CategoryButton;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter_;

public final class ChannelPickerFragment_
    extends ChannelPickerFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current so that init_'s registration targets it; the previous
        // notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans are injected before super.onCreate, so the parent's onCreate already sees them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, so binding outside the view's lifetime gives null
        // fields.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    private View contentView_;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the parent supplies no view. The view is not attached here, because
            // the fragment manager does that.
            contentView_ = inflater.inflate(R.layout.fragment_channel_picker, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these keeps no widget alive after the view is destroyed. The parent's
        // onConfigurationChanged checks recyclerView for null for this reason.
        contentView_ = null;
        toolbar = null;
        categories = null;
        recyclerView = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Ties onViewChanged to the notifier fired in onViewCreated.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loginManager = LoginManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        epgCategoryProvider = EpgCategoryProvider_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        adapter = ChannelGridAdapter_.getInstance_(getActivity());
        currentEpgProvider = EpgManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChannelPickerFragment_.FragmentBuilder_ builder() {
        return new ChannelPickerFragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        categories = ((CategoryButton) hasViews.internalFindViewById(R.id.categories));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        loading = hasViews.internalFindViewById(R.id.loading);
        // setup() relies on toolbar, categories and recyclerView being found. A layout without
        // these ids would leave them null when setup() uses them.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChannelPickerFragment_.FragmentBuilder_, ChannelPickerFragment>
    {


        @Override
        public ChannelPickerFragment build() {
            ChannelPickerFragment_ fragment_ = new ChannelPickerFragment_();
            // args is the base builder's bundle; this builder adds no keys of its own.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
