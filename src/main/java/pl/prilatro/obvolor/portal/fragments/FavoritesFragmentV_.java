/*
 * Subclass of FavoritesFragmentV that supplies what the parent's annotations ask for: collaborator
 * instances, view binding, saved state and a builder. onCreate runs init_ before the parent's
 * onCreate, with this fragment's notifier installed so the listener registration lands on it.
 * After onCreateView produces the layout, onViewCreated fires that notifier. This calls
 * onViewChanged, which looks up the views and then runs setup. onDestroyView drops the view
 * references so none outlive the view.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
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
import pl.prilatro.obvolor.portal.managers.FavoritesManager_;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.FavoritesAdapter_;

public final class FavoritesFragmentV_
    extends FavoritesFragmentV
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; null before creation and after onDestroyView, when view lookups
     * return null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration made in init_ attaches to it. The
        // previous notifier is restored once onCreate finishes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the parent's view if it made one; otherwise inflates the favourites layout without
        // attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_remembered, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        toolbar = null;
        loading = null;
        noData = null;
        favouritesRecyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity. Each collaborator is fetched with the activity as context.
        // Saved state is restored last, so loadedOnce is in place before setup reads it.
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        productWidth = resources_.getDimension(R.dimen.product_width);
        favouritesAdapter = FavoritesAdapter_.getInstance_(getActivity());
        favoritesManager = FavoritesManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        loginManager = LoginManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        hideUnavailableManager = HideUnavailableManager_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Binds the views by id before calling setup, because setup dereferences the toolbar and the
     * recycler view.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        noData = hasViews.internalFindViewById(R.id.no_data);
        favouritesRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.favouritesRecyclerView));
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that restoreSavedInstanceState_ reads back.
        outState.putBoolean("loadedOnce", loadedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // With no saved bundle, loadedOnce keeps its default false, so a fresh fragment counts as
        // never loaded.
        if (savedInstanceState == null) {
            return ;
        }
        loadedOnce = savedInstanceState.getBoolean("loadedOnce");
    }

    /**
     * Creates this subclass and hands it the accumulated arguments; the favourites fragment reads
     * no arguments of its own.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FavoritesFragmentV>
    {


        @Override
        public FavoritesFragmentV build() {
            FavoritesFragmentV_ fragment_ = new FavoritesFragmentV_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
