/*
 * Channel screen with a toolbar that switches the content area between a list fragment and a grid
 * fragment, both placed as children in fragments_container. At any time only the menu item for the
 * view that is not on screen is visible. setup() builds the toolbar, shows the list, starts
 * loading the EPG data and categories, and hands the category provider to the CategoryButton.
 * While the fragment is resumed it is registered on the bus, so category Changed events refresh
 * that button.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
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
import pl.prilatro.obvolor.portal.views.CategoryButton;

@EFragment(R.layout.fragment_channels)
public class ChannelsSwitchingFragment extends TvBaseFragment
    implements Toolbar.OnMenuItemClickListener {

    /**
     * Fragment-manager tags that tell the list child apart from the grid child in the shared
     * container.
     */
    private static final String LIST_TAG = "list_grid";
    private static final String GRID_TAG = "channels_grid";
    /**
     * Toolbar menu items, looked up in setup() and toggled on each switch.
     */
    private MenuItem grid;
    private MenuItem list;
    @ViewById protected Toolbar toolbar;
    @ViewById protected CategoryButton categories;
    @Bean protected ChannelsCategoryProvider epgCategoryProvider;
    @Bean protected CurrentEpgProvider currentEpgProvider;
    @Bean protected EventBus bus;
    @Bean protected ToastUtils toastUtils;
    private final int inAnim;
    private final int outAnim;

    public ChannelsSwitchingFragment() {
        inAnim = R.anim.slide_in_left;
        outAnim = R.anim.none_animation;
    }

    /**
     * Runs after view binding, because it uses both toolbar and categories.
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
            // Both menus are inflated into one toolbar menu, so both items exist at once and only
            // their visibility decides which one is offered.
            toolbar.inflateMenu(R.menu.channels_list);
            toolbar.inflateMenu(R.menu.channels_grid);
        }
        grid = toolbar.getMenu().findItem(R.id.menu_channels_grid);
        list = toolbar.getMenu().findItem(R.id.menu_channels_list);
        // The list is shown first, so only the grid action is offered.
        list.setVisible(false);
        grid.setVisible(true);
        // Each call to setup() replaces whatever child is in the container with a fresh list
        // fragment, which matches the menu state set just above.
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.fragments_container, ChannelsWithProgramsFragment_.builder().build(), LIST_TAG)
            .commit();
        toolbar.setOnMenuItemClickListener(this);

        // When isFirstRun() is true, data is always reloaded. Otherwise a reload happens only when
        // nothing is in flight and no channels are counted, so a running load is not started
        // twice.
        if (isFirstRun()) {
            currentEpgProvider.reload();
        } else {
            if (!currentEpgProvider.isLoading() && currentEpgProvider.countAllChannels() == 0) {
                currentEpgProvider.reload();
            }
        }
        // The category data is requested before the provider is handed to the button.
        epgCategoryProvider.loadIfNeeded();

        categories.setCategoryProvider(epgCategoryProvider);
    }

    @Override public void onResume() {
        super.onResume();
        // Registration in onResume and removal in onPause form a pair, so events are delivered
        // only while the fragment is resumed.
        bus.register(this);
        update();
    }

    @Override public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    /**
     * Returns true for the two switch items, and false for any other id so the toolbar can pass
     * that item on.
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
     * A new grid fragment replaces the current child each time, and the menu then offers the way
     * back to the list.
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
     * Mirror of showGrid: a new list fragment goes in and the grid action is offered again.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Subscribe
    public void onEvent(final ChannelsCategoryProvider.Changed changed) {
        // Sets the same provider again so the button picks up the changed categories.
        categories.setCategoryProvider(epgCategoryProvider);
    }
}
