/*
 * Shows the EpgManager channel list in a grid so the user can pick a channel. The parent fragment
 * must implement ChannelPickerParent. setup() sizes the grid through ItemSizeResolver and connects
 * the adapter, which pulls the count and each channel back through the ChannelProvider methods
 * here. While resumed, the fragment listens on the event bus; each ChannelsChanged event refreshes
 * the loading indicator and the grid. Picking a channel removes the picker with a slide animation
 * and hands the channel to the parent.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider;
import pl.prilatro.obvolor.portal.managers.EpgManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.CategoryButton;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter;

@EFragment(R.layout.fragment_channel_picker)
public class ChannelPickerFragment extends TvBaseFragment implements ChannelGridAdapter.ChannelProvider {

    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected CategoryButton categories;

    @ViewById
    protected RecyclerView recyclerView;

    @Bean
    protected ChannelGridAdapter adapter;

    /**
     * Replaced on each configuration change so the column count can change.
     */
    private GridLayoutManager layoutManager;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @Bean
    protected EpgManager currentEpgProvider;

    @Bean
    protected EventBus bus;

    @Bean
    protected EpgCategoryProvider epgCategoryProvider;

    @ViewById
    protected View loading;

    @Bean
    protected ToastUtils toastUtils;

    @AfterViews
    protected void setup() {
        // Lets RecyclerView skip re-measuring itself when item contents change.
        recyclerView.setHasFixedSize(true);
        // Computes the column count and item size for this view; the getters below read that
        // result, so this call must come first.
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ChannelsGrid);

        // With a single column, the adapter's item size is left as it is; only multi-column grids
        // get explicit sizes.
        if (itemSizeResolver.getColumnsCount() > 1) {
            adapter.setItemHeight(itemSizeResolver.getItemHeight());
            adapter.setItemWidth(itemSizeResolver.getItemWidth());
        }
        // For example, if the resolver reports 3 columns, channels fill rows of three.
        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // From here on, the adapter calls countChannels, getChannel and channelClicked on this
        // fragment.
        adapter.setChannelProvider(this);

        toolbar.setTitle(R.string.channel_choice);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelf();
            }
        });

        // Starts loading categories only if needed, before the provider is given to the button.
        epgCategoryProvider.loadIfNeeded();
        categories.setCategoryProvider(epgCategoryProvider);
    }

    public void removeSelf() {
        try {
            // commitAllowingStateLoss lets the removal go through even after state has been saved.
            // Any IllegalStateException is swallowed, leaving the picker in place without a crash.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
                    .remove(this)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // ignore illegal state
        }
    }

    public void channelClicked(Epg channel) {
        // The picker is removed before the parent is told. getParent() assumes the parent fragment
        // exists and implements ChannelPickerParent.
        removeSelf();
        getParent().showChannel(channel);
    }

    private ChannelPickerParent getParent() {
        return (ChannelPickerParent) getParentFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregister in onPause, so events reach only a resumed
        // fragment. update() covers changes missed while paused.
        bus.register(this);
        update();
    }

    private void update() {
        loading.setVisibility(currentEpgProvider.isLoading() ? View.VISIBLE : View.GONE);
        // A full refresh is needed because the adapter reads channels live through this provider.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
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
    public void onEvent(EpgManager.ChannelsChanged updated) {
        update();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The configuration can change while no view exists; returning here avoids resizing a null
        // view.
        if (recyclerView == null) {
            return;
        }
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ChannelsGrid);

        if (itemSizeResolver.getColumnsCount() > 1) {
            adapter.setItemHeight(itemSizeResolver.getItemHeight());
            adapter.setItemWidth(itemSizeResolver.getItemWidth());
        }
        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());
        recyclerView.setLayoutManager(layoutManager);
        // Setting the adapter again makes the grid rebind its items with the new sizes.
        recyclerView.setAdapter(adapter);
    }

    /**
     * The hosting parent fragment implements this to receive the picked channel.
     */
    public interface ChannelPickerParent {
        void showChannel(Epg channel);
        void hideChannelPicker();
        boolean isPickerVisible();
    }
}
