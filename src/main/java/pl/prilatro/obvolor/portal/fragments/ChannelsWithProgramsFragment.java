/*
 * Shows a grid of TV channels with their programmes, read from CurrentEpgProvider. The fragment
 * acts as the adapter's ChannelProvider, so the adapter gets its counts and items through the
 * methods here. While resumed it listens on the event bus and refreshes the loading state and the
 * grid after each provider update. Until the user touches the list or the help flag is stored, an
 * AutoSwiper demo runs: its position callbacks move a hand image, and its finish callback starts
 * the next run. Grid geometry comes from ItemSizeResolver, both in setup and on configuration
 * changes.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import carbon.widget.ImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.ChannelsCategoryProvider;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.AutoSwiper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.TvChannelsAdapter;

@EFragment(R.layout.fragment_current_programs)
public class ChannelsWithProgramsFragment extends TvBaseFragment implements TvChannelsAdapter.ChannelProvider, AutoSwiper.ActionListener
{
    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected View loading;

    @ViewById
    protected ImageView hand;

    @ViewById
    protected RelativeLayout handContainer;

    @DimensionRes(R.dimen.current_program_width)
    protected float productWidth;

    @Bean
    protected CurrentEpgProvider currentEpgProvider;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @Bean
    protected EventBus bus;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected ChannelsCategoryProvider categoryProvider;

    @Bean
    protected TvChannelsAdapter adapter;

    @Bean
    protected AutoSwiper autoSwiper;

    @Pref
    protected PreferencesManager_ preferencesManager;
    private GridLayoutManager layoutManager;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @AfterViews
    protected void setup()
    {
        // Column count and item width come from ItemSizeResolver. A fixed item width is given to
        // the adapter only when there is more than one column; a single column keeps the adapter's
        // own width.
        recyclerView.setHasFixedSize(true);

        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ProgramGrid);

        if(itemSizeResolver.getColumnsCount() > 1)
        {
            adapter.setItemWidth(itemSizeResolver.getItemWidth());
        }

        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setChannelProvider(this);
        // Returning false leaves the event to the RecyclerView, so the first touch both scrolls
        // the list and stops the demo.
        recyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                viewTouched();
                return false;
            }
        });
        categoryProvider.loadIfNeeded();
    }

    /**
     * Storing the help flag stops swipeIfNeeded from starting any further demo, and cancel stops
     * the one in progress.
     */
    private void viewTouched()
    {
        preferencesManager.wasChannelsHelpShown().put(true);
        autoSwiper.cancel();
    }

    @Override
    public void onResume()
    {
        // Registering here and unregistering in onPause means bus events and swiper callbacks only
        // reach the fragment while it is resumed.
        super.onResume();
        bus.register(this);
        autoSwiper.setActionListener(this);
        update();
    }

    /**
     * Called on resume and on each provider Updated event. It shows the spinner while loading,
     * redraws every row, then may start the demo.
     */
    private void update()
    {
        loading.setVisibility(currentEpgProvider.isLoading() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        swipeIfNeeded();
    }

    private void swipeIfNeeded()
    {
        // The view fields are cleared when the view is destroyed, and the delayed call from
        // onMoveFinished can arrive after that.
        if (hand == null)
        {
            return;
        }

        // The demo needs at least one row, finished loading, and the help flag still false. Each
        // finished move comes back here, so the demo repeats until one of these conditions fails.
        if(adapter.getItemCount() > 0
                && !currentEpgProvider.isLoading()
                && !preferencesManager.wasChannelsHelpShown().get())
        {
            hand.setVisibility(View.VISIBLE);
            autoSwiper.swipe(recyclerView, itemSizeResolver.getItemWidth(), itemSizeResolver.getItemHeight());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        autoSwiper.setActionListener(null);
        bus.unregister(this);
    }

    @Override
    public void channelClicked(Epg epg)
    {
        getMainActivity().showChannel(epg);
    }

    @Override
    public void programClicked(Epg channel, EpgProgram epgProgram)
    {
        // A programme airing now opens the live channel; a programme at any other time opens its
        // details page with its share URL.
        if (currentTimeProvider.isCurrent(epgProgram.getSince(), epgProgram.getTill()))
        {
            getMainActivity().showChannel(channel);
        }
        else
        {
            getMainActivity().showTvProgramDetails(epgProgram, epgProgram.getShareUrl());
        }
    }

    @Override
    public boolean isSelected(int position)
    {
        return false;
    }

    @Override
    public int countChannels()
    {
        return currentEpgProvider.countChannels();
    }

    @Override
    public int countPrograms(int channelId)
    {
        // An unknown channel id counts as zero programmes, so the adapter is not handed a missing
        // channel.
        if(currentEpgProvider.getChannelById(channelId) == null)
        {
            return 0;
        }

        return currentEpgProvider.getChannelById(channelId).countPrograms();
    }

    @Override
    public void onTouched()
    {
        viewTouched();
    }

    @Override
    public boolean isOnTop()
    {
        // A detached fragment has no activity to ask, so it reports that it is not on top.
        if (getActivity() == null)
        {
            return false;
        }

        return getMainActivity().isTvActive();
    }

    @Override
    public void notifyEpgInvalid(int channelId)
    {
        // The channel id is not used; the whole current EPG is reloaded.
        currentEpgProvider.reloadEasy();
    }

    @Override
    public Epg getChannel(int channelId)
    {
        return currentEpgProvider.getChannel(channelId);
    }

    @Override
    public EpgProgram getProgram(int channelId, int programIndex)
    {
        return currentEpgProvider.getChannelById(channelId).getEpgProgrammes().get(programIndex);
    }

    @Subscribe
    public void onEvent(CurrentEpgProvider.Updated updated)
    {
        update();
    }

    @Subscribe
    public void onEvent(MainActivity.ViewHierarchyChanged viewHierarchyChanged)
    {
        // Hierarchy changes redraw the grid only while the TV view is active.
        if (!isOnTop())
        {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Repeats the grid setup from setup() so the column count and item width follow the new
        // screen dimensions.
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ProgramGrid);

        if(itemSizeResolver.getColumnsCount() > 1)
        {
            adapter.setItemWidth(itemSizeResolver.getItemWidth());
        }

        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onMoveFinished()
    {
        // A null handContainer means the view has been destroyed, so there is no hand to move.
        if (handContainer == null)
        {
            return;
        }

        // Hides the hand, then checks the conditions again after 800 ms, so demo runs repeat with
        // a pause between them.
        hand.setVisibility(View.INVISIBLE);
        hand.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                swipeIfNeeded();
            }
        }, 800);
    }

    @Override
    public void onMovePositionChanged(int leftMargin, int topMargin)
    {
        if (handContainer == null)
        {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hand.getLayoutParams();

        // Places the hand a quarter of its size up and to the left of the reported point. For
        // example, leftMargin 200 with an 80 px wide hand gives a margin of 180.
        params.leftMargin = leftMargin - hand.getWidth() / 4;
        params.topMargin = topMargin - hand.getHeight() / 4;

        hand.setLayoutParams(params);
    }
}
