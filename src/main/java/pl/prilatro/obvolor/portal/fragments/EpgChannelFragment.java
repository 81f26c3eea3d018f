/*
 * Shows the program table of one TV channel, chosen by channelId, and serves as the
 * ProgramProvider that EpgProgramAdapter calls for programs, selection, recommendations and click
 * actions. Program data comes from EpgManager and recommendations from LiveRecommendationsManager.
 * Bus events for this channel, or for all channels, call update(). update() rebinds the adapter,
 * scrolls to the selected program, requests loading, and sets the placeholders, logo and
 * availability. While the fragment is resumed, a Handler redraws the list every 4 seconds, pausing
 * while the list is touched. The parent EpgFragmentPhone supplies the user-expanded position, the
 * current channel and the picker.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import carbon.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgManager;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.LiveRecommendationsManager;
import pl.prilatro.obvolor.portal.managers.ReminderManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.EpgProgramAdapter;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp;
import pl.prilatro.obvolor.portal.views.adapters.UniversalAdapter;

import timber.log.Timber;

/**
 * EPG channel program table fragment for TV
 */
@EFragment(R.layout.fragment_channel_program)
public class EpgChannelFragment extends TvBaseFragment implements EpgProgramAdapter.ProgramProvider {

    @ViewById protected ImageView logo;
    @ViewById protected View mainPlaceholder;
    @ViewById protected View unavailableCover;
    @ViewById protected View catchupAvailable;
    @ViewById protected View noData;
    @ViewById protected TextView label;
    @ViewById protected RelativeLayout mainContainer;

    /**
     * Key for every EpgManager and recommendations lookup; each instance serves exactly one
     * channel.
     */
    @FragmentArg protected int channelId;
    @FragmentArg protected int sidePadding;

    @Bean protected EpgProgramAdapter adapter;
    @Bean protected EventBus bus;
    @Bean protected EpgManager provider;
    @Bean protected LiveRecommendationsManager recommendationsManager;
    @Bean protected UniversalAdapter recommendationsAdapter;
    @Bean protected ActionHelper actionHelper;
    @Bean protected ToastUtils toastUtils;
    @Bean protected ImageLoaderBridge imageLoaderBridge;
    @Bean protected ItemSizeResolver itemSizeResolver;
    @ViewById protected RecyclerView recyclerView;
    @Bean protected ReminderManager reminderManager;

    @Bean protected RowSpace4dp rowSpace4dp;


    /**
     * Created without a Looper argument, so it posts to the thread that builds the fragment,
     * normally the main thread.
     */
    final Handler handler = new Handler();


    /**
     * Reposts itself after every run, forming a 4000 ms loop; it stops when the fragment has no
     * activity or when cancelPeriodicUpdate removes the pending post.
     */
    private final Runnable periodicUpdater = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            // Rebinds all rows from the current provider data without reloading anything.
            adapter.notifyDataSetChanged();
            log("periodic update called");

            startPeriodicUpdate();
        }
    };

    public int getChannelId() {
        return channelId;
    }

    @Click protected void logo() {
        getParent().showPicker();
    }

    public void setAvailable(boolean available) {
        unavailableCover.setVisibility(available ? View.GONE : View.VISIBLE);
        // Alpha is 1 when available, otherwise HideUnavailableManager.UNAVAILABLE_ALPHA.
        logo.setAlpha(available ? 1 : HideUnavailableManager.UNAVAILABLE_ALPHA);
    }

    @AfterViews protected void setup() {
        // The provider and the item sizes are given to the adapter before it is attached, so its
        // first bind can query this fragment.
        adapter.setProgramProvider(this);
        recyclerView.setHasFixedSize(true);
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ProgramHorizontalList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.setItemHeight(itemSizeResolver.getItemHeight());
        adapter.setItemWidth(itemSizeResolver.getItemWidth());
        setupRecyclerView();
        // Recommendations are requested only on the first setup; their arrival comes back as a
        // LiveRecommendationsManager.Changed event.
        if (isFirstRun()) {
            recommendationsManager.loadRecommendations(channelId);
        }
    }

    private void setupRecyclerView() {
        recyclerView.setAdapter(adapter);
    }

    private void startPeriodicUpdate() {
        // Removing first keeps at most one pending runnable, even though onResume and every touch
        // release call this.
        cancelPeriodicUpdate();
        handler.postDelayed(periodicUpdater, 4000);
    }

    private void cancelPeriodicUpdate() {
        handler.removeCallbacks(periodicUpdater);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        startPeriodicUpdate();
        update();
    }

    @Override
    public boolean isSelected(int position) {
        // A user-expanded position is mapped to a program index for this channel. With no
        // expansion, or a negative index, the adapter's current position is used instead. For
        // example, no expansion gives -1, which falls back to a current position of 3, so only row
        // 3 reports selected.
        int selectedIndex = getParent().hasPositionExpandedByUser(channelId) ? provider.getProgramIndex(channelId, getParent().getPositionExpandedByUser(channelId)) : -1;
        selectedIndex = selectedIndex >= 0 ? selectedIndex : adapter.getCurrentPosition();
        return selectedIndex == position;
    }

    @Override
    public boolean isViewOnScreen() {
        return isAdded();
    }

    @Subscribe
    public void onEvent(LiveRecommendationsManager.Changed event) {
        // Events for other channel ids are ignored.
        if (event.getId() != channelId ) {
            return;
        }
        recommendationsAdapter.notifyDataSetChanged();
        adapter.update();
    }

    @Override
    public void recommendationClicked(Product product) {
        actionHelper.onClicked(product);
    }

    @Override
    public int countRecommendations() {
        return recommendationsManager.getCount(channelId);
    }

    @Override
    public Product getRecommendation(int index) {
        return recommendationsManager.getRecommendation(channelId, index);
    }

    @Override
    public boolean isLoading() {
        return provider.isLoadingChannel(channelId);
    }

    @Override
    public void reminderClicked(EpgProgram program) {
        reminderManager.addReminder(program.getId());
    }

    private boolean isLandscape() {
        return false;
    }

    @Override
    public void shareClicked(EpgProgram program) {

    }

    @Override
    public void catchupClicked(EpgProgram program) {
    }

    @Override
    public void showPrevDay() {

    }

    @Override
    public void showNextDay() {

    }

    @Override
    public String getNextDayLabel() {
        return "";
    }

    @Override
    public String getPrevDayLabel() {
        return "";
    }


    private void scrollToCurrentAndExpand() {
        // Uses the same selection rule as isSelected; a negative result means no row to scroll to.
        int selectedIndex = getParent().hasPositionExpandedByUser(channelId) ? provider.getProgramIndex(channelId, getParent().getPositionExpandedByUser(channelId)) : -1;
        selectedIndex = selectedIndex >= 0 ? selectedIndex : adapter.getCurrentPosition();
        if (selectedIndex < 0) {
            return;
        }

        log("scroll and expand " + selectedIndex);

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if (!isLandscape()) {
            // isLandscape() returns false, so this branch always runs and puts the selected row at
            // the top with zero offset.
            layoutManager.scrollToPositionWithOffset(selectedIndex, 0);
        }
    }

    @Override
    protected void log(String message) {
        Timber.i("TVCPF: " + message);
    }

    private void update() {
        // Reached from bus events and onResume; returns early when the fragment is not attached.
        if (!isAdded()) {
            return;
        }

        // Detaching and reattaching the adapter makes the RecyclerView discard and rebind every
        // row before the scroll below.
        recyclerView.setAdapter(null);
        setupRecyclerView();
        scrollToCurrentAndExpand();

        // Starts loading only when the provider needs it; completion arrives as an EpgChanged
        // event, which runs update() again.
        provider.loadChannelIfNeeded(channelId);

        if (mainPlaceholder != null) {
            mainPlaceholder.setVisibility(provider.isLoadingChannel(channelId) ? View.VISIBLE : View.GONE);
            // noData appears only once loading has finished and the channel has zero programs.
            noData.setVisibility(!provider.isLoadingChannel(channelId) && provider.countChannelPrograms(channelId) <= 0 ? View.VISIBLE : View.GONE);
        }

        // pause periodic refresh while the list is being touched
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelPeriodicUpdate();
                } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    startPeriodicUpdate();
                }
                // Returning false leaves the event to the RecyclerView, so scrolling still works
                // while the timer is paused.
                return false;
            }
        });

        // The logo, availability and catch-up views need the channel record, so without it the
        // method ends here.
        if (getEpg() == null) {
            return;
        }

        if (logo == null) {
            return;
        }

        imageLoaderBridge.loadLogo(logo, getEpg(), new ImageLoaderBridge.ImageLoadedCallback() {
            @Override
            public void onError() {
                // A failed logo load takes the same path as a successful one.
                onSuccess();
            }

            @Override
            public void onSuccess() {
            }
        });
        setAvailable(getEpg().isAvailable());
        catchupAvailable.setVisibility(getEpg().isCatchupAvailable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, then cancels the timer so no redraw runs while paused.
        bus.unregister(this);
        super.onPause();
        cancelPeriodicUpdate();
    }


    @Override
    public EpgProgram getProgram(int position) {
        // Positions index into the provider's program list for this channel, whose length size()
        // reports.
        return provider.getChannelProgram(channelId, position);
    }

    @Override
    public void play(EpgProgram program) {
        // Plays the whole channel; the program argument is not used.
        playChannel(getEpg());
    }

    @Override
    public int size() {
        return provider.countChannelPrograms(channelId);
    }

    @Override
    public void programClicked(EpgProgram program) {
        getMainActivity().showTvProgramDetails(program, null);
    }

    @Override
    public Epg getEpg() {
        return  provider.getChannelById(channelId);
    }

    @Override
    public boolean isCurrentlyOnScreen() {
        Timber.i("slide to refresh: current is " + getParent().getCurrentChannelId());
        // True only when the parent's current channel id equals this fragment's channelId.
        return channelId == getParent().getCurrentChannelId();
    }

    @Subscribe
    public void onEvent(EpgManager.EpgChanged event) {
        if (event.getChannelId() != channelId) {
            return;
        }
        update();
    }


    @Subscribe
    public void onEvent(EpgManager.ChannelsChanged event) {
        // A change to all channels refreshes this fragment whatever its channel id.
        log("all program changed");
        update();
    }

    protected EpgFragmentPhone getParent() {
        // The cast throws ClassCastException if the parent fragment is not an EpgFragmentPhone.
        return (EpgFragmentPhone) getParentFragment();
    }

    @Override
    public void onDestroyView() {
        log("AAAZ onDestroy View " + channelId);
        if (recyclerView != null) {
            // Clearing the animator and adapter unregisters the adapter's observer from this
            // RecyclerView, so the adapter bean does not keep the destroyed view alive.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        super.onDestroyView();
    }
}
