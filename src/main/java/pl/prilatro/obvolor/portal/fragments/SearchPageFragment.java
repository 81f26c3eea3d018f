/*
 * Shows one grid of search results, either TV programs or channels, picked by the source argument.
 * getProvider maps the source to its search manager, and the adapter built in setup reads items
 * back through this class's provider callbacks. While resumed the fragment listens on the event
 * bus, and each Updated event for its own source refreshes the loading view and rebinds the grid.
 * Drags on the grid are reported to the parent fragment, and a configuration change recomputes
 * item sizes and column count in place.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ProductProvider;
import pl.prilatro.obvolor.portal.managers.SearchChannelManager;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ReactsOnScroll;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.TvSearchResultAdapter;
import pl.prilatro.obvolor.portal.views.adapters.TvSearchResultAdapter_;

@EFragment(R.layout.search_page)
public class SearchPageFragment extends BaseFragment implements TvSearchResultAdapter.ResultProvider, ChannelGridAdapter.ChannelProvider {
    /**
     * Read by every switch below, so it must arrive in the fragment arguments before setup runs.
     */
    @FragmentArg
    protected Source source;

    @Override
    public void channelClicked(Epg channel) {
        getMainActivity().hideKeyboard();
        getMainActivity().showChannel(channel);
    }

    /**
     * Reads the channel manager directly rather than through getProvider, so the answer does not
     * depend on source.
     */
    @Override
    public Epg getChannel(int position) {
        return searchChannelManager.getProduct(position);
    }

    @Override
    public int countChannels() {
        return searchChannelManager.countProducts();
    }

    public enum Source {
        Tv, Channels
    }

    @ViewById
    protected View loading;

    @ViewById
    protected RecyclerView recyclerView;

    @Bean
    protected SearchEpgManager searchEpgManager;

    @Bean
    protected SearchChannelManager searchChannelManager;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected EventBus bus;

    @Bean
    protected ActionHelper actionHelper;

    @DimensionRes(R.dimen.product_width)
    protected float productWidth;

    @DimensionRes(R.dimen.big_product_width)
    protected float bigProductWidth;

    protected RecyclerView.Adapter adapter;

    /**
     * Kept so onConfigurationChanged can change the span count on the same manager.
     */
    private android.support.v7.widget.GridLayoutManager layoutManager;

    /**
     * A null source throws NullPointerException at the switch; the throw below is reached only by
     * an enum value with no case here.
     */
    private ProductProvider getProvider() {
        switch (source) {
            case Tv:
                return searchEpgManager;
            case Channels:
                return searchChannelManager;
        }
        throw new RuntimeException("unsupported source " + source);
    }

    /**
     * The parent must implement ReactsOnScroll, as SearchPagerV does; any other parent fails with
     * ClassCastException on the first reported move.
     */
    private ReactsOnScroll getSearchPager() {
        return (ReactsOnScroll) getParentFragment();
    }

    @Override
    public void onProgramClicked(EpgProgram program) {
        getMainActivity().hideKeyboard();
        getMainActivity().showTvProgramDetails(program, null);
    }

    /**
     * Casts whatever the current provider holds at that position, so a non-EpgProgram item raises
     * ClassCastException.
     */
    @Override
    public EpgProgram getEpgProgram(int position) {
        return (EpgProgram) getProvider().getProduct(position);
    }

    @Override
    public int size() {
        return getProvider().countProducts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getProvider().reset();
    }

    /**
     * Each manager posts its own Updated type, and each handler redraws only when the event
     * matches this page's source.
     */
    @Subscribe
    public void onEvent(SearchChannelManager.Updated event) {
        if(source == Source.Channels) {
            update();
        }
    }

    @Subscribe
    public void onEvent(SearchEpgManager.Updated updated) {
        if(source == Source.Tv) {
            update();
        }
    }

    /**
     * Needs loading and adapter from setup; bus events arrive only between onResume and onPause,
     * when the view exists.
     */
    private void update() {
        if(getProvider().isLoadingNew()) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each branch calls resolve before reading the item size and column count, so the values
     * belong to this recyclerView and layout type. They then go into the adapter and a
     * GridLayoutManager before both are attached.
     */
    @AfterViews
    protected void setup() {
        switch (source) {
            case Tv:
                itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.SearchResults);

                TvSearchResultAdapter tvAdapter = TvSearchResultAdapter_.getInstance_(getActivity());
                adapter = tvAdapter;
                tvAdapter.setItemHeight(itemSizeResolver.getItemHeight());
                tvAdapter.setItemWidth(itemSizeResolver.getItemWidth());
                layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());
                tvAdapter.setProvider(this);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                break;
            case Channels:
                itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ChannelsGrid);

                layoutManager = new GridLayoutManager(getContext(), itemSizeResolver.getColumnsCount());
                ChannelGridAdapter channelAdapter = ChannelGridAdapter_.getInstance_(getActivity());
                this.adapter = channelAdapter;
                channelAdapter.setItemHeight(itemSizeResolver.getItemHeight());
                channelAdapter.setItemWidth(itemSizeResolver.getItemWidth());
                recyclerView.setLayoutManager(layoutManager);
                channelAdapter.setChannelProvider(this);
                recyclerView.setAdapter(adapter);
                break;
            default:
                throw new RuntimeException("no layout manager for" + source);
        }
        // Returning false leaves the event to the RecyclerView, so scrolling still works. The flag
        // is set after a reported move and cleared by the next event of any kind, another move
        // included, so a steady drag gives report, clear, report on successive moves.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            boolean executed;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE && !executed) {
                    getSearchPager().onScrolled();
                    executed = true;
                } else {
                    executed = false;
                }
                return false;
            }
        });
    }

    /**
     * Registration lasts until onPause; the immediate update picks up changes posted while the
     * fragment was not listening.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
    }
    /**
     * Re-measures with the same type as setup and writes the sizes into the existing adapter; the
     * Tv adapter also has its view type toggled. If the RecyclerView lost its manager or adapter
     * they are reattached; otherwise notifyDataSetChanged rebinds the visible items at the new
     * size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (source == Source.Channels) {
            itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ChannelsGrid);
            ChannelGridAdapter channelAdapter = (ChannelGridAdapter) this.adapter;
            channelAdapter.setItemHeight(itemSizeResolver.getItemHeight());
            channelAdapter.setItemWidth(itemSizeResolver.getItemWidth());
        } else {
            itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.SearchResults);
            TvSearchResultAdapter adapter = (TvSearchResultAdapter) this.adapter;
            adapter.setItemHeight(itemSizeResolver.getItemHeight());
            adapter.setItemWidth(itemSizeResolver.getItemWidth());
            adapter.toggleViewType();
        }
        layoutManager.setSpanCount(itemSizeResolver.getColumnsCount());
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }
}
