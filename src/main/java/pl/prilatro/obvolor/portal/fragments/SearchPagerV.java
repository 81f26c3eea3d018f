/*
 * Hosts the search results: setup places one SearchPageFragment with the Tv source in the right
 * container, and scroll reports from that page are forwarded to this fragment's own parent. While
 * resumed it listens for updates from both search managers and rewrites the programs button label
 * with the EPG manager's total result count.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.view.View;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.SearchChannelManager;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.ReactsOnScroll;
import pl.prilatro.obvolor.portal.views.TwoWayButton;

@EFragment(R.layout.searchv)
public class SearchPagerV extends BaseFragment implements ReactsOnScroll {

    private static final String LEFT_FRAGMENT = "left_search_frag";

    @ViewById
    protected TextView programsButton;

    @Bean
    protected EventBus bus;
    @Bean
    protected SearchEpgManager searchEpgManager;
    @Bean
    protected SearchChannelManager searchChannelManager;

    @ViewById
    protected View left, right;

    /**
     * This fragment's parent must implement ReactsOnScroll, or the cast throws ClassCastException.
     */
    @Override
    public void onScrolled() {
        ((ReactsOnScroll) getParentFragment()).onScrolled();
    }

    @AfterViews
    protected void setup() {
        left.setVisibility(View.VISIBLE);

        // The child fragment manager restores the page when the view is recreated, so the tag
        // lookup keeps a second page from being added over it.
        if (getChildFragmentManager().findFragmentByTag(LEFT_FRAGMENT) == null) {
            getChildFragmentManager().
                    beginTransaction()
                    .replace(R.id.right, SearchPageFragment_.builder().source(SearchPageFragment.Source.Tv).build(), LEFT_FRAGMENT)
                    .commit();
        }
    }

    private TwoWayButton.OptionSelectListener getParent() {
        return (TwoWayButton.OptionSelectListener) getParentFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
    }

    /**
     * Either manager's update rewrites the label, although the text uses only the EPG total.
     */
    @Subscribe
    public void onEvent(SearchChannelManager.Updated event) {
        update();
    }

    @Subscribe
    public void onEvent(SearchEpgManager.Updated updated) {
        update();
    }

    private void update() {
        programsButton.setText("Programy (" + searchEpgManager.getTotalResults() + ")");
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }
}
