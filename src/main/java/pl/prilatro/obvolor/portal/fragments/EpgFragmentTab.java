/*
 * Shows a horizontally paged list of TV channels, one EpgChannelView page per channel from
 * EpgManager, with arrow buttons, a date strip in a child DatesFragment and an optional channel
 * picker. EpgManager is the shared data source: the adapter reads the channel count and ids from
 * it, date changes are pushed into it, and its ChannelsChanged event triggers update(), which
 * refreshes the pager and scrolls back to currentChannelId. currentChannelId follows user swipes
 * through the scroll listener, and the nonUserScroll flag keeps programmatic scrolls from
 * overwriting it. Between onResume and onPause the fragment listens on the event bus and checks
 * every five seconds for a change of calendar day, resetting the EPG data when one occurs.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.common.collect.Maps;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider;
import pl.prilatro.obvolor.portal.managers.EpgManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.CategoryButton;

import timber.log.Timber;

@SuppressWarnings("WrongConstant")
@EFragment(R.layout.epg_fragment_tab)
public class EpgFragmentTab extends TvBaseFragment implements
        DatesFragment.DateSwitcher,
        EpgChannelView.EpgViewListener,
        ChannelPickerFragment.ChannelPickerParent {
    /**
     * Alpha levels on the 0 to 255 scale of ImageView.setAlpha(int), used for enabled and disabled
     * arrows.
     */
    private static final int FULL_ALPHA = 255;
    private static final int NOT_FULL_ALPHA = 80;

    /**
     * Channel to show; -1 means none. It is set from the fragment argument and saved state, then
     * updated as the user swipes.
     */
    @FragmentArg
    @InstanceState
    protected int currentChannelId = -1;
    @ViewById(R.id.epg_view)
    protected RecyclerViewPager programsPager;
    @ViewById
    protected Toolbar toolbar;
    @ViewById
    protected ImageView left;
    @ViewById
    protected ImageView right;
    @ViewById
    protected CategoryButton categories;
    @ViewById
    protected View loading;
    @Bean
    protected EpgManager epgManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected EpgCategoryProvider epgCategoryProvider;
    @Bean
    protected CurrentTimeProvider timeProvider;
    @Bean
    protected ItemSizeResolver itemSizeResolver;
    @FragmentArg
    protected Date startDate;
    @Bean
    protected ToastUtils toastUtils;

    /**
     * Program to keep expanded on currentChannelId when the fragment first opens; -1 means none.
     */
    @FragmentArg
    protected int programId = -1;
    /**
     * Maps a channel id to the program expanded there; seeded in setup(), written by
     * setPositionExpandedByUser, and carried across recreation by onSaveInstanceState and
     * onCreate.
     */
    private Map<Integer, Integer> programsExpandedByUser = Maps.newHashMap();

    private DatesFragment datesFragment;

    @Click
    protected void left() {
        // Moves back only if not already on the first page; the arrows are re-evaluated either
        // way.
        if (canGoLeft()) {
            programsPager.smoothScrollToPosition(programsPager.getCurrentPosition() - 1);
        }
        updateArrows();
    }

    private boolean canGoLeft() {
        return programsPager.getCurrentPosition() > 0;
    }

    @Click
    protected void right() {
        if (canGoRight()) {
            programsPager.smoothScrollToPosition(programsPager.getCurrentPosition() + 1);
        }
        updateArrows();
    }

    private boolean canGoRight() {
        // With no channels the item count minus one is -1, so this is false.
        return programsPager.getCurrentPosition() < programsPager.getAdapter().getItemCount() - 1;
    }

    /**
     * Reuses the dates child fragment found by its tag, so recreation does not add a second one.
     * On the first run it resets the manager's date, normalises startDate and seeds the
     * expanded-program map before the pager is configured.
     */
    @SuppressWarnings("ConstantConditions")
    @AfterViews
    protected void setup() {
        toolbar.setTitle(R.string.epg_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        datesFragment = (DatesFragment) getChildFragmentManager().findFragmentByTag(DATES_FRAG);
        if (datesFragment == null) {
            datesFragment = DatesFragment_.builder().build();
            getChildFragmentManager().beginTransaction().replace(R.id.dates, datesFragment, DATES_FRAG).commit();
        }

        if (isFirstRun()) {
            epgManager.clearDate();
            epgManager.reloadIfNeeded();

            // Truncates startDate to local midnight; Date.getYear counts from 1900, hence the
            // +1900. For example, 14:30 on a given day becomes 00:00:00.000 that same day, which
            // is stored back and sent to EpgManager.
            if (startDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, startDate.getYear() + 1900);
                cal.set(Calendar.MONTH, startDate.getMonth());
                cal.set(Calendar.DAY_OF_MONTH, startDate.getDate());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                Timber.i("Start date: " + cal.getTime());
                this.startDate = cal.getTime();
                epgManager.setDate(cal.getTime());
            }

            // The program is remembered as expanded on that channel only when both arguments were
            // given.
            if (currentChannelId >= 0 && programId >= 0) {
                programsExpandedByUser.put(currentChannelId, programId);
            }
            Timber.i("EXPA: " + this.programsExpandedByUser);
        }
        datesFragment.setCurrentDate(startDate);

        programsPager.setHasFixedSize(true);
        programsPager.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Pages map one to one onto EpgManager's channel list: the count comes from
        // countChannels(), and each bound page receives the id of the channel at its position.
        programsPager.setAdapter(new RecyclerView.Adapter<ChannelViewHolder>() {
            @Override
            public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ChannelViewHolder(
                        EpgFragmentTab.this,
                        EpgChannelView_.build(getContext(), null)
                );
            }

            @Override
            public void onBindViewHolder(ChannelViewHolder holder, int position) {
                Timber.i("set channel id " + position);
                holder.getEpgView().setChannelId(epgManager.getChannel(position).getId());
            }

            @Override
            public int getItemCount() {
                return epgManager.countChannels();
            }
        });
        programsPager.setClipToPadding(false);
        // Every scroll refreshes the fade, but only scrolls while nonUserScroll is false record
        // the channel at the current position. If that lookup throws IndexOutOfBoundsException,
        // currentChannelId keeps its value.
        programsPager.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                updateItemsAlpha();

                if (!nonUserScroll) {
                    try {
                        currentChannelId = epgManager.getChannel(programsPager.getCurrentPosition()).getId();
                        Timber.i("auto scroll set " + programsPager.getCurrentPosition() + " " + currentChannelId);
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
        });
        epgManager.reloadIfNeeded();
        epgCategoryProvider.loadIfNeeded();
        categories.setCategoryProvider(epgCategoryProvider);
    }

    // Fades pages out the farther they are from the pager's center.
    private void updateItemsAlpha() {
        // The width is halved as an int before it is widened to float, and each child's left edge
        // is measured relative to the side padding.
        float pagerMiddle = programsPager.getWidth() / 2;
        float pagerWidth = programsPager.getWidth();
        float marginWidth = paddingPx();
        for (int i = 0; i < programsPager.getLayoutManager().getChildCount(); i++) {
            View childAt = programsPager.getLayoutManager().getChildAt(i);
            int left = childAt.getLeft() - (int) marginWidth;
            float positionToCenterDist = (pagerMiddle - left) / pagerWidth;
            // pos is 1 when a child's adjusted left edge is at 0 and moves away from 1 as the
            // child shifts. With a 1000 px pager and no padding, left 0 gives pos 1 and 1.15^4 ≈
            // 1.75, clamped to 1; left 500 gives pos 0.5 and 0.65^4 ≈ 0.18, raised to minAlpha
            // 0.3.
            float pos = 1.0f + positionToCenterDist - 0.5f;

            float alphaValue = (float) Math.pow(1 - Math.abs(1 - pos) + 0.15f, 4);
            alphaValue = Math.min(1.0f, Math.max(alphaValue, minAlpha));

            childAt.setAlpha(alphaValue);
        }
    }

    public int getSideMargin() {
        return sideMargin;
    }

    protected int sideMargin;

    final Handler handler = new Handler();
    /**
     * Reschedules itself after each check while the fragment stays added; stopWatchingMidnight()
     * breaks the chain.
     */
    final Runnable midnightWatcher = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) return;
            checkForMidnightChange();
            startWatchingMidnight();
        }
    };
    private Date today;

    private static final String DATES_FRAG = "dates_frag";
    private static final String PICKER_TAG = "channel_picker_tag";
    private static final String EXPANDED_POSITIONS = "expanded_positions";
    /**
     * Page width in dp that the tablet side padding centres.
     */
    final float epgWdp = 400;
    final float minAlpha = 0.3f;

    /**
     * True while a programmatic scroll is in progress, so the scroll listener does not treat it as
     * the user choosing a channel.
     */
    boolean nonUserScroll;

    /**
     * Dims and disables each arrow that has no page to move to.
     */
    private void updateArrows() {
        left.setAlpha(canGoLeft() ? FULL_ALPHA : NOT_FULL_ALPHA);
        left.setClickable(canGoLeft());
        right.setAlpha(canGoRight() ? FULL_ALPHA : NOT_FULL_ALPHA);
        right.setClickable(canGoRight());
    }

    /**
     * Rebinds the category button whenever the provider reports a change.
     */
    @Subscribe
    public void onEvent(EpgCategoryProvider.Changed event) {
        categories.setCategoryProvider(epgCategoryProvider);
    }

    @Override
    protected void log(String what) {
        Timber.i("dayTv: " + what);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the map wrapped as a Parcelable under EXPANDED_POSITIONS; onCreate unwraps it.
        outState.putParcelable(EXPANDED_POSITIONS, Parcels.wrap(programsExpandedByUser));
    }

    public boolean hasPositionExpandedByUser(int programId) {
        return programsExpandedByUser.containsKey(programId);
    }

    public int getPositionExpandedByUser(int programId) {
        // Unboxes the stored Integer, so a key with no entry throws NullPointerException; call
        // hasPositionExpandedByUser first.
        return programsExpandedByUser.get(programId);
    }

    @SuppressWarnings("ConstantConditions")
    public void setPositionExpandedByUser(int programId, int position) {
        Timber.i("EXPA: set " + programId + ", " + programsExpandedByUser);
        programsExpandedByUser.put(programId, position);
    }

    public int getCurrentChannelId() {
        return 0;
    }

    /**
     * Called by the dates strip when a day is picked: stores it as startDate, echoes it back to
     * the strip and hands it to EpgManager.
     */
    @Override
    public void setDate(Date date) {
        startDate = date;
        datesFragment.setCurrentDate(date);
        epgManager.setDate(date);
    }

    /**
     * Slides the picker in over main_epg_frame under PICKER_TAG and adds it to the back stack, so
     * Back removes it; isPickerVisible and hideChannelPicker find it by the same tag.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void showPicker() {
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.none_animation)
                .add(R.id.main_epg_frame, ChannelPickerFragment_.builder().build(), PICKER_TAG)
                .addToBackStack(PICKER_TAG)
                .commit();
    }

    @Override
    public void showTvProgramDetails(EpgProgram epgProgram, String extras) {
        getMainActivity().showTvProgramDetails(epgProgram, extras);
    }

    /**
     * Removes the picker if it is present, then scrolls to the chosen channel on a later
     * message-loop turn.
     */
    @Override
    public void showChannel(Epg channel) {
        Fragment pick = getChildFragmentManager().findFragmentByTag(PICKER_TAG);
        if (pick != null) {
            getChildFragmentManager().beginTransaction().remove(pick).commit();
        }

        postScrollTo(channel.getId());
    }

    @Override
    public boolean isPickerVisible() {
        return getChildFragmentManager().findFragmentByTag(PICKER_TAG) != null;
    }

    @Override
    public void hideChannelPicker() {
        ChannelPickerFragment pick = (ChannelPickerFragment) getChildFragmentManager().findFragmentByTag(PICKER_TAG);
        if (pick != null) {
            pick.removeSelf();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, replaces the empty map with the one saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            programsExpandedByUser = Parcels.unwrap(savedInstanceState.getParcelable(EXPANDED_POSITIONS));
        }
    }

    /**
     * The first call only records the current time. Later calls compare the day of month and, when
     * it differs, store the new time and reset EpgManager's data.
     */
    private void checkForMidnightChange() {
        Date now = timeProvider.getCurrentTime();
        if (today == null) {
            today = now;
            return;
        }
        if (today.getDate() != now.getDate()) {
            today = now;
            epgManager.resetEpgs();
        }
    }

    /**
     * Registers on the bus, starts the midnight check, and applies side padding both now and after
     * the next layout, when the pager width is known; then refreshes the pager.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        startWatchingMidnight();
        setupSideMargin();
        postSetupSideMargin();
        update();
    }

    /**
     * Runs only when isTablet() is true: pads both sides so that one epgWdp-wide page sits
     * centred, and sets no padding when the pager is 400 dp wide or narrower.
     */
    private void setupSideMargin() {
        if (programsPager == null) return;
        if (!isTablet()) return;
        log("METRIC padding=" + paddingPx());
        if (paddingPx() > 0) {
            programsPager.setPadding(paddingPx(), 0, paddingPx(), 0);
        }
        updateItemsAlpha();
    }

    /**
     * Half the space left beside a 400 dp page, in pixels. A 1000 dp pager gives (1000 - 400) / 2
     * = 300 dp per side, and narrower pagers give zero or a negative value.
     */
    private int paddingPx() {
        log("METRIC pagerDp=" + getPagerDp() + ", px=" + programsPager.getWidth());
        return pxFromDp((getPagerDp()-epgWdp)/2);
    }

    private float getPagerDp() {
        return dpFromPx((programsPager.getWidth()));
    }

    int pxFromDp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    float dpFromPx(float px) {
        // At density 2, a 1600 px pager is 800 dp.
        return px / getResources().getDisplayMetrics().density;
    }

    private void startWatchingMidnight() {
        // Removes any pending check first, so at most one is queued, then schedules the next one
        // five seconds later.
        stopWatchingMidnight();
        handler.postDelayed(midnightWatcher, 5 * 1000);
    }

    private void stopWatchingMidnight() {
        handler.removeCallbacks(midnightWatcher);
    }

    /**
     * Refreshes everything derived from EpgManager: adapter contents, arrows, scroll position, a
     * loading view shown only while loading with no channels yet, and the date strip set to the
     * manager's day.
     */
    private void update() {
        programsPager.getAdapter().notifyDataSetChanged();
        updateArrows();
        scrollToCurrentTab();
        loading.setVisibility(epgManager.isLoading() && epgManager.countChannels() == 0 ? View.VISIBLE : View.GONE);
        datesFragment.setCurrentDate(epgManager.getDay());
    }

    /**
     * Scrolls to currentChannelId, or to position 0 if EpgManager has no channel with that id.
     * nonUserScroll is raised first and cleared 500 ms later, so scroll callbacks in between leave
     * currentChannelId alone.
     */
    private void scrollToCurrentTab() {
        final int channelToSetId = currentChannelId;
        nonUserScroll = true;
        int tmpPosition = epgManager.getChannelIndexById(channelToSetId);
        log("program to set: " + tmpPosition);
        final int position = tmpPosition < 0 ? 0 : tmpPosition;
        // The scroll is posted rather than run directly; the null check covers a view destroyed
        // before the task runs, and any exception from the scroll is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (programsPager == null) return;
                    Timber.i("auto scroll " + position);
                    programsPager.scrollToPosition(position);
                } catch (Exception e) {

                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nonUserScroll = false;
            }
        }, 500);
    }

    /**
     * Looks the channel up only when the posted task runs and ignores ids EpgManager does not
     * have. nonUserScroll is not raised here, so the scroll listener records the new channel as
     * current.
     */
    private void postScrollTo(final int channelToSetId) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int position = epgManager.getChannelIndexById(channelToSetId);
                if (position >= 0) {
                    if (programsPager != null) {
                        Timber.i("auto scroll " + position);
                        programsPager.scrollToPosition(position);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Mirrors onResume: bus delivery and the midnight check stop while the fragment is paused.
        bus.unregister(this);
        super.onPause();
        stopWatchingMidnight();
    }

    @Subscribe
    public void onDataChanged(EpgManager.ChannelsChanged event) {
        log("provider date changed");
        update();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int oldHeight = programsPager.getHeight();
        final int oldWidth = programsPager.getWidth();
        // The flag stays raised until scrollToCurrentTab clears it. The listener waits for a
        // layout in which both height and width differ from their old values, then removes itself
        // and redoes padding and scroll; if only one dimension changes, it stays attached.
        nonUserScroll = true;
        programsPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (programsPager == null) return;
                if (programsPager.getHeight() != oldHeight && programsPager.getWidth() != oldWidth) {
                    programsPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupSideMargin();
                    scrollToCurrentTab();
                }
            }
        });
    }


    /**
     * Runs setupSideMargin again via View.post, after the pending layout gives the pager a width;
     * it is skipped if the view is gone by then.
     */
    private void postSetupSideMargin() {
        if (getView()!=null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView()!=null) {
                        setupSideMargin();
                    }
                }
            });
        }
    }

}
