/*
 * Tab-layout version of the channel screen. setup() sets up the toolbar, places a CategoryFragment
 * for channels in the categories slot, and loads a list fragment into fragments_container. It then
 * starts an EPG reload when one is needed. Both switch menu items are inflated but hidden, so the
 * list stays in the container unless onMenuItemClick reaches showGrid or showList. Bus
 * registration covers the span from onResume to onPause.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ChannelsCategoryProvider;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.fragment_channels_tab)
public class ChannelsSwitchingFragmentTab extends TvBaseFragment
    implements Toolbar.OnMenuItemClickListener {

    /**
     * Tag used to find the categories child again after the view or the fragment is recreated.
     */
    private static final String TAG_CATEGORIES = "channels_categories_tag";
    /**
     * Tags for the list and grid children that share fragments_container.
     */
    private static final String LIST_TAG = "list_grid";
    private static final String GRID_TAG = "channels_grid";
    private MenuItem grid;
    private MenuItem list;
    @ViewById protected Toolbar toolbar;
    @Bean protected CurrentEpgProvider currentEpgProvider;
    @Bean protected EventBus bus;
    @Bean protected ToastUtils toastUtils;
    /**
     * Categories child, either found by tag or newly created in setup().
     */
    private CategoryFragment categoryFragment;

    /**
     * Runs after view binding, because it uses the toolbar.
     */
    @AfterViews
    protected void setup() {
        if (toolbar != null) {
            toolbar.setTitle(R.string.channels);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            // Both menus go into one toolbar menu, so both items can be found by id below.
            toolbar.inflateMenu(R.menu.channels_list);
            toolbar.inflateMenu(R.menu.channels_grid);
        }
        grid = toolbar.getMenu().findItem(R.id.menu_channels_grid);
        list = toolbar.getMenu().findItem(R.id.menu_channels_list);
        list.setVisible(false);
        // With both items hidden, the toolbar offers no list/grid switch in this layout.
        grid.setVisible(false);

        // reuse the categories fragment if it is already attached
        categoryFragment = (CategoryFragment) getChildFragmentManager().findFragmentByTag(TAG_CATEGORIES);
        // After recreation the fragment manager restores the old child under the same tag. Adding
        // a new one anyway would place a second categories fragment in the slot.
        if (categoryFragment == null) {
            // The builder is given the Channels source before build(), so the source is carried in
            // the new fragment's arguments.
            categoryFragment = CategoryFragment_.builder()
                    .source(CategoryFragment.Source.Channels)
                    .build();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.categories, categoryFragment, TAG_CATEGORIES)
                    .commit();
        }
        // Unlike the categories child, the list child is replaced with a fresh instance on every
        // setup() call.
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.fragments_container, ChannelsWithProgramsFragment_.builder().build(), LIST_TAG)
            .commit();
        toolbar.setOnMenuItemClickListener(this);

        // Reloads on first run. Later, it reloads only when no load is running and the provider
        // counts zero channels, so a running load is not started twice.
        if (isFirstRun()) {
            currentEpgProvider.reload();
        } else {
            if (!currentEpgProvider.isLoading() && currentEpgProvider.countAllChannels() == 0) {
                currentEpgProvider.reload();
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause removes the registration before calling super.
        bus.register(this);
        update();
    }

    @Override public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    /**
     * Handles only the two switch ids and returns false for any other item.
     */
    @Override public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_channels_grid:
            showGrid();
            return true;
        case R.id.menu_channels_list:
            showList();
            return true;
        }
        return false;
    }

    /**
     * Puts a new grid fragment in the container and then offers the list action.
     */
    private void showGrid() {
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.fragments_container, ChannelsGridFragment_.builder().build(), GRID_TAG)
            .commit();
        list.setVisible(true);
        grid.setVisible(false);
    }

    /**
     * Puts a new list fragment in the container and then offers the grid action.
     */
    private void showList() {
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.fragments_container, ChannelsWithProgramsFragment_.builder().build(), LIST_TAG)
            .commit();
        list.setVisible(false);
        grid.setVisible(true);
    }

    private void update() {
    }

    @Subscribe
    public void onEvent(final ChannelsCategoryProvider.Changed changed) {
    }
}
