/*
 * Shows a grid of program sections from MainSectionsProvider and, until the user first touches it,
 * moves a hand icon across the grid to demonstrate swiping. setup sizes and attaches the grid once
 * the views are bound. onResume registers for bus events and AutoSwiper callbacks and then
 * refreshes, and onPause undoes both, so events and swipe callbacks arrive only while the fragment
 * is resumed. Provider updates, view hierarchy changes and hide-state changes each lead to a
 * redraw or a reload. The help flag in preferences is shared state: once any touch sets it,
 * swipeIfNeeded starts no further demonstrations.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import carbon.widget.ImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.MainSectionsProvider;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.MainSections;
import pl.prilatro.obvolor.portal.utils.AutoSwiper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.TvOnlineAdapter;

@EFragment(R.layout.fragment_tv_online)
public class TvOnlineFragment extends BaseFragment implements TvOnlineAdapter.SectionProvider, AutoSwiper.ActionListener {
    @Pref
    protected PreferencesManager_ preferencesManager;
    @ViewById
    protected RecyclerView recyclerView;
    @ViewById
    protected View loading;
    @ViewById
    protected ImageView hand;
    @ViewById
    protected RelativeLayout handContainer;
    @Bean
    protected TvOnlineAdapter adapter;
    @Bean
    protected EventBus bus;
    @Bean
    protected AutoSwiper autoSwiper;
    @Bean
    protected MainSectionsProvider provider;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected ItemSizeResolver itemSizeResolver;
    private GridLayoutManager layoutManager;

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        // The resolver computes cell size and column count for the program grid type, and the
        // adapter gets the same width and height so that its cells match the column count used
        // below.
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ProgramGrid);
        adapter.setItemHeight(itemSizeResolver.getItemHeight());
        adapter.setItemWidth(itemSizeResolver.getItemWidth());

        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setChannelProvider(this);

        // The listener only records that the user interacted. Returning false leaves the touch to
        // the RecyclerView, so scrolling still works.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                viewTouched();
                return false;
            }
        });

        // A full reload happens only on the first run. Later views rely on the reloadEasy call in
        // onResume.
        if (isFirstRun()) {
            provider.reload();
        }
    }

    /**
     * Sets the help flag and stops any running demo swipe. It is reached both from a direct touch
     * and from the swiper's onTouched callback.
     */
    private void viewTouched() {
        preferencesManager.wasTvOnlineHelpShown().put(true);
        autoSwiper.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        autoSwiper.setActionListener(this);
        // update runs before reloadEasy so the sections already held are shown at once. The
        // Updated event that follows calls update again.
        update();
        provider.reloadEasy();
    }

    private void update() {
        loading.setVisibility(provider.isLoading() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        swipeIfNeeded();
    }

    private void swipeIfNeeded() {
        // hand is null once the views are gone, so late callbacks such as the delayed retry return
        // here.
        if (hand == null) return;
        // A demonstration starts only when there are items, loading has finished and the help flag
        // is still false.
        if (adapter.getItemCount() > 0 && !provider.isLoading() && !preferencesManager.wasTvOnlineHelpShown().get()) {
            hand.setVisibility(View.VISIBLE);
            autoSwiper.swipe(recyclerView, itemSizeResolver.getItemWidth(), itemSizeResolver.getItemHeight());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is cleared so that a paused fragment gets no move callbacks from the
        // swiper.
        autoSwiper.setActionListener(null);
        bus.unregister(this);
    }

    @Override
    public void programClicked(Epg epg, EpgProgram program) {
        getMainActivity().showChannel(epg);
    }

    @Override
    public MainSections.Section getSection(int position) {
        return provider.getSection(position);
    }

    @Override
    public int countSections() {
        return provider.countSections();
    }

    @Override
    public void onTouched() {
        viewTouched();
    }

    @Override
    public View findViewById(int id) {
        if (recyclerView == null) return null;
        return recyclerView.findViewById(id);
    }

    @UiThread
    @Override
    public void notifyEpgInvalid(int liveId) {
        provider.reloadEasy();
    }

    @Override
    public boolean isOnTop() {
        if (getActivity() == null) return false;
        return getMainActivity().isTvOnlineActive();
    }

    @Subscribe
    public void onEvent(MainSectionsProvider.Updated event) {
        update();
    }


    @Override
    public void onMoveFinished() {
        // The container is null after the views are gone, so a move that finishes late changes
        // nothing.
        if (handContainer == null) return;
        hand.setVisibility(View.INVISIBLE);
        // After 800 ms swipeIfNeeded runs again, so the demonstration repeats while the help flag
        // stays unset. The loop ends with a touch.
        hand.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeIfNeeded();
            }
        }, 800);
    }

    @Override
    public void onMovePositionChanged(int x, int y) {
        if (handContainer == null) return;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hand.getLayoutParams();
        // The touch point sits a quarter of the icon's size in from its top-left corner. For
        // example, a 200×200 hand at x=500, y=300 gets a left margin of 450 and a top margin of
        // 250.
        layoutParams.leftMargin = x - hand.getWidth() / 4;
        layoutParams.topMargin = y - hand.getHeight() / 4;
        hand.setLayoutParams(layoutParams);
    }

    @Subscribe
    public void onEvent(MainActivity.ViewHierarchyChanged event) {
        // Redraws only while the TV online screen is the active one in MainActivity.
        if (!isOnTop()) return;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation can change the column count, so the sizing from setup is repeated. The layout
        // manager is rebuilt with the new count and the adapter is reattached so cells rebind at
        // the new size.
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ProgramGrid);
        adapter.setItemHeight(itemSizeResolver.getItemHeight());
        adapter.setItemWidth(itemSizeResolver.getItemWidth());

        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Subscribe
    public void onEvent(HideUnavailableManager.HideStateChanged event) {
        // Hiding unavailable items changes the sections themselves, so this calls the full reload
        // rather than reloadEasy.
        provider.reload();
    }

}
