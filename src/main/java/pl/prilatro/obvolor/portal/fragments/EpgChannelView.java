/*
 * Custom frame layout that shows the programme list of a single channel and acts as the data
 * source for its EpgProgramAdapter. Programmes, loading state and channel details come from
 * EpgManager for the current channelId, and recommendations come from LiveRecommendationsManager.
 * Attaching to a window registers it on the event bus and starts a four-second refresh loop. Bus
 * events and setChannelId call update(), which rebuilds the list and the placeholders. User
 * actions such as the logo tap, a programme tap or play are passed on to the EpgViewListener
 * supplied by the host.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import carbon.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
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
import pl.prilatro.obvolor.portal.views.adapters.UniversalAdapter;

import timber.log.Timber;

@EViewGroup(R.layout.channel_program_view)
public class EpgChannelView extends FrameLayout implements EpgProgramAdapter.ProgramProvider {

    /**
     * Callbacks the host supplies. The logo, programmeClicked and play handlers call it without a
     * null check, so it must be set before the user can tap.
     */
    static public interface EpgViewListener {
        void showTvProgramDetails(EpgProgram program, String url);

        void showPicker();

        void playChannel(Epg channel);
    }

    @Bean
    protected EventBus bus;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @Bean
    protected UniversalAdapter recommendationsAdapter;

    @Bean
    protected EpgProgramAdapter adapter;

    @ViewById
    protected RecyclerView recyclerView;

    @Bean
    protected LiveRecommendationsManager recommendationsManager;

    @Bean
    protected ActionHelper actionHelper;

    @ViewById
    protected View noData;

    @Bean
    protected ReminderManager reminderManager;

    @Bean
    protected EpgManager provider;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @Bean
    protected ToastUtils toastUtils;

    @ViewById
    protected View unavailableCover;

    @ViewById
    protected TextView label;

    @ViewById
    protected ImageView logo;

    @ViewById
    protected View catchupAvailable;

    @ViewById
    protected View mainPlaceholder;

    @ViewById
    protected View logoPlaceholder;

    public int getChannelId() {
        return channelId;
    }

    /**
     * Recommendations are requested before update() so that countRecommendations reflects the new
     * channel. Because update() uses recyclerView, call this only after the views are bound.
     */
    public void setChannelId(int channelId) {
        this.channelId = channelId;
        recommendationsManager.loadRecommendations(channelId);
        update();
    }

    /**
     * A negative id means no channel. update() then leaves the list without an adapter.
     */
    protected int channelId = -1;

    @Click
    protected void logo() {
        epgViewListener.showPicker();
    }

    @AfterViews
    protected void setup() {
        adapter.setProgramProvider(this);
        recyclerView.setHasFixedSize(true);
        // The resolver must measure first, because the item width and height passed to the adapter
        // are read back from it.
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ProgramHorizontalList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setItemHeight(itemSizeResolver.getItemHeight());
        adapter.setItemWidth(itemSizeResolver.getItemWidth());
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView.setAdapter(adapter);
    }

    public EpgChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each run refreshes the visible rows, for example to move the current-programme marker, and
     * then schedules itself again. This keeps a four-second loop going until it is cancelled.
     */
    private final Runnable periodicUpdater = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            log("periodic update called");
            EpgChannelView.this.startPeriodicUpdate();
        }
    };

    /**
     * The no-argument Handler posts to the looper of the thread that builds the view, so
     * periodicUpdater runs on that thread.
     */
    final Handler handler = new Handler();

    private void startPeriodicUpdate() {
        // Removing any pending run first keeps at most one update queued, however often this is
        // called.
        cancelPeriodicUpdate();
        handler.postDelayed(periodicUpdater, 4000);
    }

    private void cancelPeriodicUpdate() {
        handler.removeCallbacks(periodicUpdater);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bus.register(this);
        // Paired with the unregister and cancel in onDetachedFromWindow, so events and the refresh
        // loop run only while attached.
        startPeriodicUpdate();
        update();
    }

    private EpgViewListener epgViewListener;

    public void setEpgViewListener(EpgViewListener epgViewListener) {
        this.epgViewListener = epgViewListener;
    }

    @Subscribe
    public void onEvent(LiveRecommendationsManager.Changed e) {
        // Recommendation changes for other channels are ignored.
        if (e.getId() == channelId) {
            recommendationsAdapter.notifyDataSetChanged();
            adapter.update();
        }
    }


    private boolean isLandscape() {
        return false;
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
    public Product getRecommendation(int i) {
        return recommendationsManager.getRecommendation(channelId, i);
    }

    @Override
    public boolean isLoading() {
        return provider.isLoadingChannel(channelId);
    }


    @Override
    public void shareClicked(EpgProgram program) {

    }

    @Override
    public void reminderClicked(EpgProgram program) {
        reminderManager.addReminder(program.getId());
    }

    private void scrollToCurrentAndExpand() {
        // A negative index means the adapter has no current programme, so nothing scrolls. For
        // index 5, row 5 is placed at the top edge with offset 0.
        int index = adapter.getCurrentPosition();
        if (index >= 0) {
            log("scroll and expand "  + index);
            final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (!isLandscape()) {
                llm.scrollToPositionWithOffset(index, 0);
            }
        }
    }

    protected void log(String msg) {
        Timber.i("TVCPF: " + msg);
    }

    private void update() {
        // Detaching the adapter first makes the reattach below a full rebind. On an early return
        // for a negative channelId, the list stays empty.
        recyclerView.setAdapter(null);

        if (channelId < 0)
            return;


        setupRecyclerView();
        scrollToCurrentAndExpand();
        // Asks the manager to load this channel's data, guarded by the IfNeeded in its name.
        // Completion arrives later as an EpgChanged event, which calls update() again.
        provider.loadChannelIfNeeded(channelId);

        if (mainPlaceholder!= null){
            mainPlaceholder.setVisibility(provider.isLoadingChannel(channelId) ? View.VISIBLE : View.GONE);
            // No-data shows only when loading has finished with no programmes. For example, not
            // loading and a count of 0 makes it VISIBLE; still loading hides it whatever the count
            // is.
            noData.setVisibility(!provider.isLoadingChannel(channelId) && provider.countChannelPrograms(channelId) <= 0 ? View.VISIBLE : View.GONE);

        }
        // pause periodic refresh while the user is touching the list
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelPeriodicUpdate();
                } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    startPeriodicUpdate();
                }

                // Returning false leaves the event unconsumed, so the RecyclerView still scrolls
                // normally.
                return false;
            }
        });

        if (getEpg() != null) {
            // When the layout has no logo placeholder the method returns here. The logo load, the
            // availability state and the catch-up badge are then not updated.
            if(logoPlaceholder==null)
                return;

            logoPlaceholder.setVisibility(View.VISIBLE);

            imageLoaderBridge.loadLogo(logo, getEpg(), new ImageLoaderBridge.ImageLoadedCallback() {
                @Override
                public void onSuccess() {
                    if(logoPlaceholder==null)
                        return;
                    logoPlaceholder.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // A failed load also hides the placeholder, so it never stays up indefinitely.
                    onSuccess();
                }
            });
            setAvailable(getEpg().isAvailable());
            catchupAvailable.setVisibility(getEpg().isCatchupAvailable() ? View.VISIBLE : View.GONE);
        }


    }

    public void setAvailable(boolean val) {
        // An unavailable channel shows the cover and dims the logo to
        // HideUnavailableManager.UNAVAILABLE_ALPHA. An available one hides the cover and restores
        // full opacity.
        unavailableCover.setVisibility(val ? View.GONE : View.VISIBLE);
        logo.setAlpha(val ? 1f : HideUnavailableManager.UNAVAILABLE_ALPHA);
    }

    @Override
    protected void onDetachedFromWindow() {
        bus.unregister(this);
        // Stops the self-rescheduling loop, so the handler no longer runs updates against a
        // detached view.
        cancelPeriodicUpdate();
        super.onDetachedFromWindow();
    }

    @Override
    public EpgProgram getProgram(int i) {
        // Adapter lookups go straight to the manager for the current channelId, so a channel
        // change is reflected on the next bind.
        return provider.getChannelProgram(channelId, i);
    }

    @Override
    public int size() {
        return provider.countChannelPrograms(channelId);
    }

    @Override
    public void programClicked(EpgProgram program) {
        epgViewListener.showTvProgramDetails(program, null);
    }

    @Override
    public void catchupClicked(EpgProgram program) {
    }

    @Override
    public void play(EpgProgram program) {
        epgViewListener.playChannel(getEpg());
    }

    @Override
    public Epg getEpg() {
        return provider.getChannelById(channelId);
    }

    @Override
    public void showPrevDay() {

    }

    @Override
    public void showNextDay() {

    }

    @Override
    public String getPrevDayLabel() {
        return "";
    }

    @Override
    public String getNextDayLabel() {
        return "";
    }

    @Override
    public boolean isViewOnScreen() {
        return true;
    }

    @Override
    public boolean isCurrentlyOnScreen() {
        return true;
    }

    @Override
    public boolean isSelected(int position) {
        return true;
    }

    @Subscribe
    public void onEvent(EpgManager.EpgChanged e) {
        // Only changes for the channel shown here trigger a rebuild.
        if (e.getChannelId() == channelId) {
            update();
        }
    }

    @Subscribe
    public void onEvent(EpgManager.ChannelsChanged e) {
        // A change to the channel set can affect any channel, so the rebuild runs unconditionally.
        log("all program changed");
        update();
    }
}
