/*
 * Drives a vertical list in which each row holds its own horizontal RecyclerView backed by a
 * TvOnlineRowAdapter. The number of rows and each row's section come from the SectionProvider
 * given to setChannelProvider, so that must be set before the list first asks for its item count.
 * The adapter also serves as the ProgramProvider for every row adapter. It passes program clicks,
 * fragment-manager and view lookups, invalid-EPG reports and the visibility check (as isOnTop) on
 * to that same SectionProvider. On each bind it gives the row its section and preloads the first
 * programme image of up to sixteen channels.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.MainSections;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.OnAttachedListener;

import timber.log.Timber;

@EBean
public class TvOnlineAdapter extends RecyclerView.Adapter<TvOnlineAdapter.ViewHolder> implements TvOnlineRowAdapter.ProgramProvider {


    /**
     * Used to build each row's adapter and layout manager; it stays null when the adapter is built
     * from a context that is not an Activity.
     */
    @RootContext
    protected Activity activity;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the adapter; holders
     * here use it only to remove their own pending runs.
     */
    private final Handler handler = new Handler();
    @Bean
    protected CurrentTimeProvider timeProvider;
    @Bean
    protected EventBus bus;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected ImageLoaderBridge imageLoaderBridge;
    @Bean
    protected LoginManager loginManager;
    /**
     * Dereferenced by getItemCount, onBindViewHolder and every ProgramProvider method, so a null
     * provider makes these throw.
     */
    private SectionProvider channelProvider;
    private final Random rnd = new Random();
    /**
     * Zero in either size means rows and row adapters keep the sizes from their layouts; the sizes
     * are read only when a holder is created, so later changes do not resize existing rows.
     */
    private int itemHeight;
    private int itemWidth;

    public void setItemHeight(final int itemHeight)
    {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(final int itemWidth)
    {
        this.itemWidth = itemWidth;
    }

    @Override
    public void programClicked(final Epg epg, final EpgProgram program)
    {
        channelProvider.programClicked(epg, program);
    }

    @Override
    public FragmentManager getChildFragmentManager()
    {
        return channelProvider.getChildFragmentManager();
    }

    @Override
    public View findViewById(final int id)
    {
        return channelProvider.findViewById(id);
    }

    @Override
    public void notifyEpgInvalid(final int id)
    {
        channelProvider.notifyEpgInvalid(id);
    }

    /**
     * Row holders ask this before scheduling a progress refresh, so a provider that is not on top
     * stops every row's refresh loop.
     */
    @Override
    public boolean isVisible()
    {
        return channelProvider.isOnTop();
    }

    public void setChannelProvider(final SectionProvider channelProvider)
    {
        this.channelProvider = channelProvider;
    }

    private void notifyUpdateRequired(final int programme)
    {
        toastUtils.dev("update required, program" + programme);
    }

    /**
     * Uses the same "CCPA " prefix as TvOnlineRowAdapter.log, so both adapters' messages can be
     * filtered together.
     */
    private void log(final String msg)
    {
        Timber.i("CCPA " + msg);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final ViewGroup content = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_online_row, parent, false);
        // Both sizes must be non-zero; with width 300 and height 0, the inflated layout parameters
        // are left unchanged.
        if (itemWidth != 0 && itemHeight != 0)
        {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            content.setLayoutParams(params);
        }
        return new ViewHolder(content);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // Set again on every bind, so the recycled row adapter always reports back through this
        // adapter.
        holder.adapter.setChannelProvider(this);
        holder.adapter.setSection(channelProvider.getSection(position));
        // A recycled holder's row adapter still holds the previous section, so it must be told to
        // redraw every cell.
        holder.adapter.notifyDataSetChanged();
        // Preloading always starts at the section's first channel, which matches the cells that
        // show first in the row.
        preloadNextImages(channelProvider.getSection(position), 0);
    }

    /**
     * Preloads the first programme image of channels position through min(position + 15, size -
     * 1), inclusive. With size 40 and position 0 that is channels 0 to 15. With size 10 it is
     * channels 0 to 9. A null section, or a start at or past the end, loads nothing, and channels
     * with no programmes are skipped.
     */
    private void preloadNextImages(final MainSections.Section section, final int position)
    {
        if (section == null)
            return;
        if (section.getSize() <= position)
            return;
        int toLoad = Math.min(position + 15, section.getSize() - 1);

        for (int i = position; i <= toLoad; i++)
        {
            final Epg epg = section.get(i);
            if (epg.countPrograms() == 0)
                continue;
            // Only the first programme is preloaded, because that is the one each row cell binds
            // and shows.
            final EpgProgram program = epg.getEpgProgrammes().get(0);
            imageLoaderBridge.preloadCellImage(program);
        }

    }

    @Override
    public int getItemCount()
    {
        return channelProvider.countSections();
    }

    /**
     * Each holder keeps one horizontal list and its row adapter for its whole life; binds only
     * swap the section inside that adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable, OnAttachedListener, View.OnTouchListener
    {

        /**
         * Package-private so onBindViewHolder can reach it directly.
         */
        TvOnlineRowAdapter adapter;

        private final RecyclerView recycler;

        public RecyclerView getRecycler()
        {
            return recycler;
        }

        public TvOnlineRowAdapter getAdapter()
        {
            return adapter;
        }

        public ViewHolder(final View itemView)
        {
            super(itemView);
            // Registered while the row is attached to the window, not once per bind.
            bus.registerWhileAttached(itemView, this);
            recycler = (RecyclerView) itemView.findViewById(R.id.recycler);
            recycler.setOnTouchListener(this);
            // getInstance_ returns a new row adapter, so each row holder gets its own and no rows
            // share one.
            adapter = TvOnlineRowAdapter_.getInstance_(activity);
            // The sizes are copied only if both are set when the holder is built, following the
            // same rule as onCreateViewHolder.
            if (itemWidth != 0 && itemHeight != 0)
            {
                adapter.setItemWidth(itemWidth);
                adapter.setItemHeight(itemHeight);
            }
            recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            recycler.setAdapter(adapter);
        }

        /**
         * Called on the activity's pause while the row is attached, and drops any run of this
         * holder still waiting on the handler.
         */
        @Subscribe
        public void onEvent(final MainActivity.OnPause onPause)
        {
            stopUpdatingProgress();
        }

        @Subscribe
        public void onEvent(final CloseOther event)
        {
        }

        @Override
        public void onClick(final View v)
        {

        }

        @Override
        public void run()
        {
            updateProgress();
        }

        public void updateProgress()
        {
        }

        void stopUpdatingProgress()
        {
            handler.removeCallbacks(this);
        }

        private void startUpdatingProgress()
        {
        }

        @Override
        public void onAttached()
        {
            log("Attached ");
            startUpdatingProgress();
        }

        @Override
        public void onDetached()
        {
            log("Detached");
            stopUpdatingProgress();

        }

        /**
         * Reports every touch on the inner list to the provider and returns false, so the
         * RecyclerView still gets the event and can scroll.
         */
        @Override
        public boolean onTouch(final View v, final MotionEvent event)
        {
            channelProvider.onTouched();
            return false;
        }
    }

    /**
     * Supplies the rows and the services that row adapters reach through this adapter.
     */
    public interface SectionProvider
    {
        int countSections();

        View findViewById(int id);

        FragmentManager getChildFragmentManager();

        void notifyEpgInvalid(int id);

        void programClicked(final Epg epg, final EpgProgram program);

        boolean isOnTop();

        void onTouched();

        MainSections.Section getSection(final int position);
    }

    /**
     * Event type that holders subscribe to; it carries a programme id.
     */
    private class CloseOther
    {

        private final int programId;

        public CloseOther(final int programme)
        {
            this.programId = programme;
        }

        public int getProgramId()
        {
            return programId;
        }
    }

}
