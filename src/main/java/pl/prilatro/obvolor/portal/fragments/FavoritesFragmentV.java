/*
 * Shows the user's favourited live channels in a grid and keeps that grid in step with the
 * favourites manager. setup runs once the views are bound. It sizes the grid from the item size
 * resolver and attaches the adapter. On the first run it clears and reloads the favourites;
 * otherwise it reloads only dirty data, or leaves the screen when a user whose data was loaded has
 * logged out. While resumed the fragment listens on the event bus, and each state change rebuilds
 * liveList, which the adapter reads back through the details provider methods.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.FavoritesManager;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.FavoritesAdapter;

@EFragment(R.layout.fragment_remembered)
public class FavoritesFragmentV extends BaseFragment implements FavoritesAdapter.FavoritesDetailsProvider {

    @Bean
    protected HideUnavailableManager hideUnavailableManager;
    /**
     * Live products taken from the favourites manager on the last update. The adapter's countLive
     * and getLive index this list, so it must be rebuilt before the adapter is told to update.
     */
    private final List<Product> liveList = Lists.newArrayList();
    /**
     * Kept in the saved state; tells setup whether favourites were already loaded once, so a
     * recreated fragment can close itself after a logout instead of reloading.
     */
    @InstanceState
    protected boolean loadedOnce;
    @ViewById
    protected View loading;
    @ViewById
    protected View noData;
    @ViewById
    protected RecyclerView favouritesRecyclerView;
    @Bean
    protected FavoritesManager favoritesManager;
    @Bean
    protected FavoritesAdapter favouritesAdapter;
    @Bean
    protected EventBus bus;
    @ViewById
    protected Toolbar toolbar;

    @Bean
    protected ItemSizeResolver itemSizeResolver;
    @DimensionRes(R.dimen.product_width)
    protected float productWidth;
    @Bean
    protected LoginManager loginManager;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected ActionHelper actionHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so after recreation a new instance runs setup again and loadedOnce comes
        // back from the saved bundle.
        setRetainInstance(false);
    }

    @AfterViews
    public void setup() {
        toolbar.setTitle(R.string.menu_title_remembered);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // The resolver derives item size and column count from the recycler view. The adapter's
        // span lookup, max span and the layout manager must all use that same column count.
        itemSizeResolver.resolve(favouritesRecyclerView, ItemSizeResolver.Type.ChannelsGrid);
        favouritesAdapter.setItemWidth(itemSizeResolver.getItemWidth());
        favouritesAdapter.setItemHeight(itemSizeResolver.getItemHeight());
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), itemSizeResolver.getColumnsCount());
        layoutManager.setSpanSizeLookup(favouritesAdapter.getSpanSizeLookup());
        favouritesAdapter.setMaxSpan(itemSizeResolver.getColumnsCount());
        favouritesAdapter.setDetailsProvider(FavoritesFragmentV.this);
        favouritesRecyclerView.setLayoutManager(layoutManager);
        favouritesRecyclerView.setHasFixedSize(true);
        favouritesRecyclerView.setAdapter(favouritesAdapter);

        // On the first run the manager is cleared before reload, so the list starts empty rather
        // than showing earlier entries.
        if (isFirstRun()) {
            loadedOnce = true;
            favoritesManager.clear();
            favoritesManager.reload();
        } else {
            // A recreated fragment that had loaded data but whose user is no longer logged in
            // closes itself. The back press is posted so it runs after setup returns, and it is
            // skipped if the fragment is detached by then.
            if (loadedOnce && !loginManager.isLoggedIn()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().onBackPressed();
                    }
                });
            } else {
                favoritesManager.reloadIfDirty();
            }
        }
    }

    /**
     * Leaves the screen as soon as a login change ends with no logged-in user; does nothing if the
     * main activity is no longer available.
     */
    @Subscribe
    public void onLoginStateChanged(LoginManager.LoginStatusChanged ignore) {
        if (!loginManager.isLoggedIn()) {
            if (getMainActivity() != null) {
                getMainActivity().onBackPressed();
            }
        }
    }

    /**
     * Both this event and the closed-video event call reloadIfDirty, so favourites are refetched
     * only when the manager has marked them dirty.
     */
    @Subscribe
    public void onEvent(MainActivity.ViewHierarchyUpdated ignore) {
        favoritesManager.reloadIfDirty();
    }

    @Subscribe
    public void onEvent(VideoFragment.VideoFragmentDestroyed ignore) {
        favoritesManager.reloadIfDirty();
    }

    /**
     * Registers on the bus only while resumed, paired with the unregister in onPause. Because
     * events sent while paused are not received, update then applies the manager's current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        favoritesManager.reloadIfDirty();
        update();
    }

    /**
     * Syncs the loading and empty views with the manager, then rebuilds liveList. Every live
     * product is kept, except that unavailable ones are dropped while hiding unavailable items is
     * on. Example: three favourites, two of them live and one of those unavailable, give two
     * entries with hiding off and one with it on.
     */
    private void update() {
        loading.setVisibility(favoritesManager.isLoading() ? View.VISIBLE : View.GONE);
        noData.setVisibility(favoritesManager.hasNoData() ? View.VISIBLE : View.GONE);
        liveList.clear();
        for (int i = 0; i < favoritesManager.getCount(); i++) {
            final Product product = favoritesManager.getProduct(i);
            if (product.isLive()) {
                if (hideUnavailableManager.isHideUnavailable()) {
                    if (product.isAvailable()) {
                        liveList.add(product);
                    }
                } else {
                    liveList.add(product);
                }
            }
        }
        // The adapter updates last, after liveList is complete.
        favouritesAdapter.update();
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    /**
     * Provider callbacks for the adapter; positions index liveList, so getLive expects 0 <=
     * position < countLive().
     */
    @Override
    public int countLive() {
        return liveList.size();
    }

    @Override
    public Epg getLive(final int position) {
        return liveList.get(position).asEpg();
    }

    @Override
    public void onLiveClicked(final Epg epg) {
        getMainActivity().showChannel(epg);
    }

    /**
     * Finds the liveList entry whose id matches the given programme and removes it locally. It
     * then asks the manager to unfavorite that id with the live-programme type.
     */
    @Override
    public void removeChannel(final Epg product) {
        int favNo = Iterables.indexOf(liveList, new Predicate<Product>() {
            @Override
            public boolean apply(@Nullable Product input) {
                return input.getId() == product.getId();
            }
        });
        liveList.remove(favNo);
        favoritesManager.unfavorite(product.getId(), "LIVE_EPG_PROGRAMME");
    }

    /**
     * Any manager state change rebuilds the list and the views; this is received only while
     * resumed.
     */
    @Subscribe
    public void onDataChanged(FavoritesManager.StateChanged event) {
        update();
    }

    /**
     * Repeats the grid setup from setup. A rotation thus recomputes item size and column count,
     * and a fresh layout manager with the new span count is attached.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        itemSizeResolver.resolve(favouritesRecyclerView, ItemSizeResolver.Type.ChannelsGrid);
        favouritesAdapter.setItemWidth(itemSizeResolver.getItemWidth());
        favouritesAdapter.setItemHeight(itemSizeResolver.getItemHeight());
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), itemSizeResolver.getColumnsCount());
        layoutManager.setSpanSizeLookup(favouritesAdapter.getSpanSizeLookup());
        favouritesAdapter.setMaxSpan(itemSizeResolver.getColumnsCount());
        favouritesAdapter.setDetailsProvider(FavoritesFragmentV.this);
        favouritesRecyclerView.setLayoutManager(layoutManager);
        favouritesRecyclerView.setHasFixedSize(true);
        favouritesRecyclerView.setAdapter(favouritesAdapter);
    }
}
