/*
 * Shows an electronic program guide as horizontal pages, one EpgChannelFragment per channel from
 * EpgManager, with arrow buttons, a dates strip, a category button and a channel picker overlay.
 * Setup runs once views are bound. onResume registers for bus events, starts a five-second
 * midnight check and calls update, which rebuilds the pages and scrolls back to currentChannelId.
 * ChannelsChanged events trigger the same update. On tablets the pager is padded so a 400dp page
 * sits centered with faded neighbours, and a map of user-expanded programs per channel survives
 * recreation through the saved state bundle.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.common.collect.Maps;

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
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.CategoryButton;

import timber.log.Timber;

@EFragment(R.layout.epg_fragment)
public class EpgFragmentPhone extends TvBaseFragment implements DatesFragment.DateSwitcher, ChannelPickerFragment.ChannelPickerParent {

    private static final String PICKER_TAG = "channel_picker_tag";
    private static final String EXPANDED_POSITIONS = "expanded_positions";
    private static final String DATES_FRAG = "dates_frag";
    /**
     * ImageView.setAlpha(int) takes 0..255, so an arrow is opaque at 255 and dimmed at 80 when it
     * cannot move further.
     */
    private static final int FULL_ALPHA = 255;
    private static final int NOT_FULL_ALPHA = 80;
    @Bean
    protected EventBus bus;
    @Bean
    protected EpgCategoryProvider epgCategoryProvider;
    @Bean
    protected CurrentTimeProvider timeProvider;
    @Bean
    protected ItemSizeResolver itemSizeResolver;
    @Bean
    protected EpgManager epgManager;
    /**
     * Target page width in dp on tablets; paddingPx splits the remaining pager width evenly
     * between both sides.
     */
    final float epgWdp = 400;
    @ViewById
    protected ViewPager programsPager;
    @FragmentArg
    protected Date startDate;
    /**
     * Id of the channel to show, -1 for none; kept across recreation and overwritten whenever a
     * page is selected.
     */
    @FragmentArg
    @InstanceState
    protected int currentChannelId = -1;
    /**
     * Program to pre-expand in currentChannelId's page on first run; -1 means none.
     */
    @FragmentArg
    protected int programId = -1;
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
    protected ToastUtils toastUtils;
    protected int sideMargin;
    boolean first = true;
    /**
     * Lowest alpha FadePageTransformer gives any page, so far neighbours stay faintly visible.
     */
    final float minAlpha = 0.3f;

    @Click
    protected void left() {
        if (canGoLeft())
            programsPager.setCurrentItem(programsPager.getCurrentItem() - 1);
        updateArrows();
    }

    private boolean canGoLeft() {
        return programsPager.getCurrentItem() > 0;
    }

    @Click
    protected void right() {
        if (canGoRight())
            programsPager.setCurrentItem(programsPager.getCurrentItem() + 1);
        updateArrows();
    }

    private boolean canGoRight() {
        // Needs the adapter to be set, which setup does before any arrow update can run.
        return programsPager.getCurrentItem() < programsPager.getAdapter().getCount() - 1;
    }

    SectionsPagerAdapter adapter;
    /**
     * Values are set per key by setPositionExpandedByUser; setup seeds it with programId under the
     * channel id from the arguments.
     */
    private Map<Integer, Integer> programsExpandedByUser = Maps.newHashMap();
    private DatesFragment datesFragment;

    @AfterViews
    protected void setup() {
        toolbar.setTitle(R.string.epg_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // After recreation the child fragment manager already holds the dates fragment under
        // DATES_FRAG, so it is reused instead of a second copy being added.
        datesFragment = (DatesFragment) getChildFragmentManager().findFragmentByTag(DATES_FRAG);
        if (datesFragment == null) {
            datesFragment = DatesFragment_.builder().build();
            getChildFragmentManager().beginTransaction().replace(R.id.dates, datesFragment, DATES_FRAG).commit();
        }
        // Only when isFirstRun reports true, so the manager's date and the expansion seeded from
        // arguments are not reapplied after recreation.
        if (isFirstRun()) {
            epgManager.clearDate();
            epgManager.reloadIfNeeded();
            if (startDate != null) {
                // Truncates startDate to local midnight of the same day. Date.getYear counts from
                // 1900, and Date.getMonth is zero-based like Calendar.MONTH, so a date at 14:30
                // becomes 00:00:00.000 of that day before it is passed to the manager.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, startDate.getYear() + 1900);
                calendar.set(Calendar.MONTH, startDate.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, startDate.getDate());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Timber.i("Start date: " + calendar.getTime());

                startDate = calendar.getTime();
                epgManager.setDate(calendar.getTime());
            }
            // Both arguments are needed to know which program to open in which channel.
            if (currentChannelId >= 0 && programId >= 0) {
                programsExpandedByUser.put(currentChannelId, programId);
            }
            Timber.i("EXPA: " + programsExpandedByUser);
        }
        datesFragment.setCurrentDate(startDate);
        adapter = new SectionsPagerAdapter(getChildFragmentManager());
        // Tablets show neighbouring pages through the side padding, so more pages are kept alive
        // and faded by their distance from the center.
        if (isTablet()) {
            programsPager.setOffscreenPageLimit(5);
            programsPager.setPageTransformer(true, new FadePageTransformer());
        }
        programsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Refreshed during a drag as well, so the arrows follow the position mid-swipe.
                updateArrows();
            }

            @Override
            public void onPageSelected(int i) {
                // Tracks the selected channel so update and saved state restore the same channel
                // even if its index changes.
                currentChannelId = epgManager.getChannel(i).getId();
                updateArrows();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        programsPager.setAdapter(adapter);
        epgManager.reloadIfNeeded();
        epgCategoryProvider.loadIfNeeded();
        categories.setCategoryProvider(epgCategoryProvider);
    }

    public int getSideMargin() {
        return sideMargin;
    }

    private void updateArrows() {
        // Arrows at either end are dimmed and made unclickable; with a single channel both are.
        left.setAlpha(canGoLeft() ? FULL_ALPHA : NOT_FULL_ALPHA);
        left.setClickable(canGoLeft());
        right.setAlpha(canGoRight() ? FULL_ALPHA : NOT_FULL_ALPHA);
        right.setClickable(canGoRight());
    }

    @Subscribe
    public void onEvent(EpgCategoryProvider.Changed event) {
        categories.setCategoryProvider(epgCategoryProvider);
    }

    @Override
    protected void log(String msg) {
        Timber.i("dayTv: " + msg);
    }

    private class FadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // shift the position by the pager's side padding so the centered page is fully opaque
            float log = (float) paddingPx() / (float) programsPager.getWidth();
            // Example: a pager 1000px wide with 300px padding gives log 0.3 and p = position -
            // 0.6. A page at position 0.6 gets p 0 and alpha 1, one at 0.8 gets (1-0.2)^2 = 0.64,
            // and one at 1.1 gets 0.25, which is raised to minAlpha 0.3.
            float p = position - 2 * log;
            // Pages a full width or more away keep the floor alpha.
            if (p <= -1f || p >= 1f) {
                view.setAlpha(minAlpha);
            } else if (p == 0) {
                view.setAlpha(1);
            } else {
                float abs = (float) Math.pow(1 - Math.abs(p), 2);
                view.setAlpha(Math.max(abs, minAlpha));
            }
            log("ALPHAA " + view.getAlpha() + " " + position + " -> " + p + " p=" + log + " " + view.getLeft());
        }

    }

    public int getCurrentChannelId() {
        // Reads the channel at the pager's current index, so it needs at least one channel in the
        // manager.
        return epgManager.getChannel(programsPager.getCurrentItem()).getId();
    }

    /**
     * Page count and content are read live from EpgManager, so update calls notifyDataSetChanged
     * whenever the channel list changes.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            log("get item " + position);
            // FragmentPagerAdapter calls this only when no fragment tagged with getItemId's value
            // exists yet.
            return EpgChannelFragment_.builder().channelId(epgManager.getChannel(position).getId()).build();
        }

        @Override
        public int getCount() {
            return epgManager.countChannels();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return epgManager.getChannel(position).getTitle();
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags each page fragment with this id, so a channel keeps its
            // fragment when its index in the list moves.
            return epgManager.getChannel(position).getId();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so notifyDataSetChanged makes the pager drop and
            // re-instantiate all pages against the current channel order.
            return POSITION_NONE;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Wrapped with Parceler and unwrapped under the same key in onCreate.
        outState.putParcelable(EXPANDED_POSITIONS, Parcels.wrap(programsExpandedByUser));
    }

    public boolean hasPositionExpandedByUser(int adp) {
        return programsExpandedByUser.containsKey(adp);
    }

    public int getPositionExpandedByUser(int adp) {
        // Callers must check hasPositionExpandedByUser first: for an absent key get returns null,
        // and unboxing that into int throws NullPointerException.
        return programsExpandedByUser.get(adp);
    }

    public void setPositionExpandedByUser(int adp, int pos) {
        Timber.i("EXPA: set " + adp + ", " + programsExpandedByUser);
        programsExpandedByUser.put(adp, pos);
    }


    @Override
    public void setDate(Date date) {
        startDate = date;
        datesFragment.setCurrentDate(date);
        epgManager.setDate(date);
    }

    public void showPicker() {
        // The picker is added over main_epg_frame and put on the back stack, so Back removes it;
        // PICKER_TAG lets the other picker methods find it.
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.none_animation)
                .add(R.id.main_epg_frame, ChannelPickerFragment_.builder().build(), PICKER_TAG)
                .addToBackStack(PICKER_TAG)
                .commit();
    }

    @Override
    public void showChannel(Epg channel) {
        // The picker is removed directly rather than by popping the back stack, and the jump is
        // posted so it runs after this transaction.
        Fragment picker = getChildFragmentManager().findFragmentByTag(PICKER_TAG);
        if (picker != null) {
            getChildFragmentManager().beginTransaction().remove(picker).commit();
        }
        postScrollTo(channel.getId());
    }

    @Override
    public boolean isPickerVisible() {
        return getChildFragmentManager().findFragmentByTag(PICKER_TAG) != null;
    }

    @Override
    public void hideChannelPicker() {
        ChannelPickerFragment channelPicker = (ChannelPickerFragment) getChildFragmentManager().findFragmentByTag(PICKER_TAG);
        if (channelPicker != null) {
            channelPicker.removeSelf();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Replaces the empty map created at construction with the one saved in
            // onSaveInstanceState.
            programsExpandedByUser = Parcels.unwrap(savedInstanceState.getParcelable(EXPANDED_POSITIONS));
        }
    }

    private void checkForMidnightChange() {
        // Only the day of month is compared. The first call just records the time. Later, if 23:59
        // on the 14th is followed by 00:00:04 on the 15th, 14 != 15 and the manager's EPG data is
        // reset.
        Date newDate = timeProvider.getCurrentTime();
        if (today == null) {
            today = newDate;
            return;
        }
        if (today.getDate() != newDate.getDate()) {
            today = newDate;
            epgManager.resetEpgs();
        }
    }

    private Date today;
    /**
     * Created when the fragment is constructed, so callbacks run on that thread's looper.
     */
    final Handler handler = new Handler();
    final Runnable midnightWatcher = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the fragment is detached; otherwise it checks and re-arms
            // itself, giving a check about every five seconds.
            if (!isAdded()) {
                return;
            }
            checkForMidnightChange();
            startWatchingMidnight();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Padding is applied now and again after the next layout pass, because the pager width may
        // still be 0 before it is measured.
        startWatchingMidnight();
        setupSideMargin();
        postSetupSideMargin();
        update();
    }

    private void setupSideMargin() {
        if (programsPager == null) {
            return;
        }
        // Phones keep the pager unpadded.
        if (!isTablet()) {
            return;
        }
        log("METRIC padding=" + paddingPx());
        // Only when the pager is wider than epgWdp; a narrower pager would yield a negative value.
        if (paddingPx() > 0) {
            programsPager.setPadding(paddingPx(), 0, paddingPx(), 0);
        }
    }

    private int paddingPx() {
        log("METRIC pagerDp=" + getPagerDp() + ", px=" + programsPager.getWidth());
        // Example: a 1000dp pager gives (1000 - 400) / 2 = 300dp each side, which is 600px on a
        // density-2 screen.
        return pxFromDp((getPagerDp() - epgWdp) / 2);
    }

    private float getPagerDp() {
        return dpFromPx(programsPager.getWidth());
    }

    int pxFromDp(float dp) {
        // Converts dp to px with the display's density, truncating toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    float dpFromPx(float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    private void startWatchingMidnight() {
        // Removing any pending callback first keeps at most one midnightWatcher queued, though
        // both onResume and the runnable call this.
        stopWatchingMidnight();
        handler.postDelayed(midnightWatcher, 5000);
    }

    private void stopWatchingMidnight() {
        handler.removeCallbacks(midnightWatcher);
    }

    private void update() {
        adapter.notifyDataSetChanged();
        // Copied first because setCurrentItem can fire onPageSelected, which overwrites
        // currentChannelId.
        final int channelToSetId = currentChannelId;
        updateArrows();
        // The posted jump runs without animation once the queued work, including the layout of the
        // rebuilt pages, is done; any exception from the immediate smooth attempt below is
        // ignored.
        postScrollTo(channelToSetId);
        int position = epgManager.getChannelIndexById(channelToSetId);
        log("program to set: " + position);
        if (position >= 0) {
            try {
                programsPager.setCurrentItem(position, true);
            } catch (Exception ignored) {
            }
        } else {
            // Unknown channel: the current item is reselected so the pager settles on a page after
            // the rebuild.
            programsPager.setCurrentItem(programsPager.getCurrentItem(), true);
        }

        // The spinner shows only while loading with no channels yet, so a reload over existing
        // data keeps the pages visible.
        loading.setVisibility(epgManager.isLoading() && epgManager.countChannels() == 0 ? View.VISIBLE : View.GONE);
        // The dates strip follows the day the manager actually holds.
        datesFragment.setCurrentDate(epgManager.getDay());
    }

    private void postScrollTo(final int channelToSetId) {
        // Runs after the messages already queued on this thread. The index is looked up at run
        // time, and the pager is checked for null because the view may have been destroyed in the
        // meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int position = epgManager.getChannelIndexById(channelToSetId);
                if (position >= 0 && programsPager != null) {
                    programsPager.setCurrentItem(position, false);
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Mirrors onResume: no bus events or midnight checks while paused.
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
        // Sizes before the change. The listener waits for a layout where both height and width
        // differ, as after a rotation, then unregisters and recomputes the padding. A layout that
        // changes only one dimension leaves it registered.
        final int oldHeight = programsPager.getHeight();
        final int oldWidth = programsPager.getWidth();
        ViewTreeObserver observer = programsPager.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (programsPager == null) {
                    return;
                }
                if (programsPager.getHeight() != oldHeight && programsPager.getWidth() != oldWidth) {
                    programsPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupSideMargin();
                }
            }
        };
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    private void postSetupSideMargin() {
        // Runs after the view's next layout, when the pager has a width; the view may be gone by
        // then.
        if (getView() != null)
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null)
                        setupSideMargin();
                }
            });
    }
}
