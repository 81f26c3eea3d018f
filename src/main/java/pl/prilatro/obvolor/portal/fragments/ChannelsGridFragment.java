/*
 * Shows the CurrentEpgProvider's channels as a grid and opens a channel in the main activity when
 * it is clicked. setup() uses ItemSizeResolver to choose the column count and item size, then
 * connects the adapter, which reads the count and each channel back through the ChannelProvider
 * methods here. Between onResume and onPause the fragment is on the event bus, and each Updated
 * event refreshes the loading indicator and the grid. A configuration change resizes the grid the
 * same way setup() does.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter;

@EFragment(R.layout.fragment_current_programs)
public class ChannelsGridFragment extends TvBaseFragment implements ChannelGridAdapter.ChannelProvider {

    @ViewById
    protected RecyclerView recyclerView;

    @Bean
    protected ChannelGridAdapter adapter;

    /**
     * Rebuilt on configuration change so the column count can differ.
     */
    private GridLayoutManager layoutManager;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @Bean
    protected CurrentEpgProvider currentEpgProvider;

    @Bean
    protected EventBus bus;

    @ViewById
    protected View loading;

    @Bean
    protected ToastUtils toastUtils;

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        // Fills in the resolver's column count and item size for this view, which the getters
        // below read.
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ChannelsGrid);

        // Item sizes are pushed to the adapter only for grids with more than one column; a single
        // column keeps the adapter's current sizing.
        if (itemSizeResolver.getColumnsCount() > 1) {
            adapter.setItemHeight(itemSizeResolver.getItemHeight());
            adapter.setItemWidth(itemSizeResolver.getItemWidth());
        }
        // For example, a resolver result of 4 columns yields rows of four channels.
        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The adapter then calls countChannels, getChannel and channelClicked on this fragment.
        adapter.setChannelProvider(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause. The immediate update() catches changes made while the
        // fragment was paused.
        bus.register(this);
        update();
    }

    private void update() {
        // The loading view stays visible while the provider is still loading.
        loading.setVisibility(currentEpgProvider.isLoading() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void channelClicked(Epg channel) {
        // getMainActivity() comes from TvBaseFragment.
        getMainActivity().showChannel(channel);
    }

    @Override
    public int countChannels() {
        return currentEpgProvider.countChannels();
    }

    @Override
    public Epg getChannel(int position) {
        return currentEpgProvider.getChannel(position);
    }

    @Subscribe
    public void onEvent(CurrentEpgProvider.Updated updated) {
        update();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ChannelsGrid);

        if (itemSizeResolver.getColumnsCount() > 1) {
            adapter.setItemHeight(itemSizeResolver.getItemHeight());
            adapter.setItemWidth(itemSizeResolver.getItemWidth());
        }
        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());
        recyclerView.setLayoutManager(layoutManager);
        // Setting the adapter again forces a rebind with the recalculated sizes.
        recyclerView.setAdapter(adapter);
    }
}
