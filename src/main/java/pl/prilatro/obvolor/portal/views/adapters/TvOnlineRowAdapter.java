/*
 * Shows one section as a horizontal row of channel cells. Each cell shows a channel's first
 * programme: titles, time range and genre, a category label, an image, a cover for unavailable
 * channels, a progress bar and a mini video fragment. The cell data comes from setSection. Clicks,
 * the fragment manager, visibility and invalid-EPG reports go to the ProgramProvider from
 * setChannelProvider, and that provider must be set before any holder is built or bound. Once
 * attached and bound, a holder posts itself to the shared handler. run then calls updateProgress,
 * which schedules the next run, and detaching or an activity pause cancels the loop. The mini
 * video fragment is added on first attach into a frame whose id is unique to each cell.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.util.Random;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.fragments.MiniVideoFragmentV;
import pl.prilatro.obvolor.portal.fragments.MiniVideoFragmentV_;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.MainSections;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.OnAttachedListener;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.RelativeLayoutV;

import timber.log.Timber;

@EBean
public class TvOnlineRowAdapter extends RecyclerView.Adapter<TvOnlineRowAdapter.ViewHolder>
{

    @RootContext
    protected Activity activity;

    @Bean
    protected CurrentTimeProvider timeProvider;
    @Bean
    protected EventBus bus;
    @Bean
    protected ToastUtils toastUtils;
    /**
     * updateProgress reads the clock through this field, not through timeProvider.
     */
    @Bean
    protected CurrentTimeProvider currentTimeProvider;
    @Bean
    protected Strings strings;
    @Bean
    protected ImageLoaderBridge imageLoaderBridge;
    @Bean
    protected LoginManager loginManager;
    /**
     * Shared by all holders of this adapter; each holder posts itself as the Runnable, so
     * removeCallbacks(this) cancels only that holder's run.
     */
    private final Handler handler = new Handler();
    private ProgramProvider channelProvider;
    /**
     * Adds up to 499 ms of jitter to each holder's refresh delay.
     */
    private final Random rnd = new Random();
    /**
     * A null section gives zero items, so the row is empty until setSection and a redraw.
     */
    private MainSections.Section section;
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

    public void setChannelProvider(final ProgramProvider channelProvider)
    {
        this.channelProvider = channelProvider;
    }

    public void setSection(
            final MainSections.Section section)
    {
        this.section = section;
    }

    /**
     * Shows a developer toast and passes the id up, so the provider can react to a channel whose
     * programme time no longer fits the clock.
     */
    private void notifyEpgInvalid(Integer epgId)
    {
        toastUtils.dev("invalid epg " + epgId);
        channelProvider.notifyEpgInvalid(epgId);
    }

    private void log(String log)
    {
        Timber.i("CCPA " + log);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final ViewGroup content = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_online_row_item, parent, false);
        final FrameLayout frameLayout = (FrameLayout) content.findViewById(R.id.mini_video_fragment_container);
        // Every inflated cell shares the layout's fixed container id, so each gets a fresh one.
        // Without it, every fragment replace and every "MINI_VIDEO_" tag would target the same
        // frame.
        frameLayout.setId(View.generateViewId());

        if (itemWidth != 0 && itemHeight != 0)
        {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            content.setLayoutParams(params);
        }

        log("XXCV create view " + frameLayout.getId());

        return new ViewHolder(content, frameLayout.getId());
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // Requires every channel in the section to have at least one programme, since only the
        // first is read.
        Epg epg = section.get(position);
        final EpgProgram program = epg.getEpgProgrammes().get(0);
        holder.setEpg(epg);

        // Nulls are dropped before joining, so a missing programme title leaves just the channel
        // title instead of "Channel - null".
        holder.title.setText(Joiner.on(" - ").skipNulls().join(epg.getTitle(), program.getTitle()));
        // A null genre leaves just the formatted time range, with no trailing " | ".
        holder.info.setText(Joiner.on(" | ").skipNulls().join(ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill()), program.getGenre()));
        String category = epg.getCategory();
        if (TextUtils.isEmpty(category))
        {
            // INVISIBLE rather than GONE keeps the label's space, so cells with and without a
            // category keep the same layout.
            holder.category.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.category.setVisibility(View.VISIBLE);
            holder.category.setText(category);
        }
        imageLoaderBridge.loadCell(holder.getImage(), program, new ImageLoaderBridge.ImageLoadedCallback()
        {
            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onError()
            {
                // On success the loaded image stays; on failure a placeholder replaces whatever a
                // recycled cell was showing.
                holder.getImage().setImageResource(R.drawable.image_placeholder);
            }
        });

        // The fragment exists only after the holder's first attach, so only rebinds of recycled
        // holders update it here; the first setup happens in onAttached.
        if (holder.miniVideoFragment != null)
        {
            holder.miniVideoFragment.setup(epg.getId(), "LIVE");
            holder.miniVideoFragment.setPlayEnabled(epg.isAvailable());
        }
        holder.setAvailable(epg.isAvailable());
        // Also schedules the next refresh, when the holder has a position and the provider is
        // visible.
        holder.updateProgress();
    }

    @Override
    public int getItemCount()
    {
        return section == null ? 0 : section.getSize();
    }

    public interface ProgramProvider
    {

        void programClicked(final Epg epg, final EpgProgram program);

        FragmentManager getChildFragmentManager();

        View findViewById(int id);

        boolean isVisible();

        void notifyEpgInvalid(int epgId);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable, OnAttachedListener, View.OnLongClickListener
    {
        public ProgressBar getProgress()
        {
            return progress;
        }

        public TextView getCategory()
        {
            return category;
        }

        public TextView getInfo()
        {
            return info;
        }

        public TextView getTitle()
        {
            return title;
        }

        public ImageView getImage()
        {
            return image;
        }

        public View getUnavailableCover()
        {
            return unavailableCover;
        }

        public MiniVideoFragmentV getMiniVideoFragment()
        {
            return miniVideoFragment;
        }

        public int getFrameId()
        {
            return frameId;
        }

        public RelativeLayoutV getItemLayout()
        {
            return itemLayout;
        }
        private final ProgressBar progress;

        private final TextView title;
        private final TextView info;
        private final ImageView image;
        private final RelativeLayoutV itemLayout;
        private final TextView category;
        private final View unavailableCover;
        final int frameId;
        /**
         * Null until the first onAttached, and reset to null if the transaction fails, so the next
         * attach tries again.
         */
        private MiniVideoFragmentV miniVideoFragment;

        /**
         * An unavailable channel shows the cover and dims the image to
         * HideUnavailableManager.UNAVAILABLE_ALPHA; an available one hides the cover and restores
         * full opacity.
         */
        public void setAvailable(final boolean isAvailable)
        {
            unavailableCover.setVisibility(isAvailable ? View.GONE : View.VISIBLE);
            image.setAlpha(isAvailable ? 1f : HideUnavailableManager.UNAVAILABLE_ALPHA);
        }

        /**
         * Set on every bind; onClick, updateProgress and onAttached dereference it, so the holder
         * must be bound before any of them runs.
         */
        private Epg epg;

        public void setEpg(Epg epg)
        {
            this.epg = epg;
        }

        public Epg getEpg()
        {
            return epg;
        }
        public ViewHolder(final View itemView, int frameId)
        {
            super(itemView);
            bus.registerWhileAttached(itemView, this);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);
            image = (ImageView) itemView.findViewById(R.id.image);
            image.setOnClickListener(this);
            image.setOnLongClickListener(this);
            itemLayout = (RelativeLayoutV) itemView.findViewById(R.id.item_layout);
            // Attach and detach of this layout drive onAttached and onDetached, which start and
            // stop the refresh loop.
            itemLayout.setOnAttachedListener(this);
            this.frameId = frameId;
            category = (TextView) itemView.findViewById(R.id.category);
            unavailableCover = itemView.findViewById(R.id.unavailable_cover);
        }

        @Subscribe
        public void onEvent(final pl.prilatro.obvolor.portal.activities.MainActivity.OnPause onPause)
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
            // Always sends the channel's first programme; the mini video fragment also uses this
            // holder as its click listener.
            channelProvider.programClicked(epg, epg.getEpgProgrammes().get(0));
        }

        @Override
        public void run()
        {
            updateProgress();
        }

        /**
         * The fraction elapsed is (now - since) / (till - since). For example, with since 10:00,
         * till 11:00 and now 10:15, this gives 15 / 60 = 0.25. A value outside 0 to 1 means the
         * programme has not started or has ended, so the bar is hidden.
         */
        public void updateProgress()
        {
            final double from = epg.getEpgProgrammes().get(0).getSince().getTime();
            final double till = epg.getEpgProgrammes().get(0).getTill().getTime();
            final double current = currentTimeProvider.currentTimeMillis();
            final float progress = (float) ((current - from) / (till - from));

            if (progress < 0 || progress > 1)
            {
                this.progress.setVisibility(View.INVISIBLE);
                // A since time of 0 or 1 ms hides the bar without reporting the channel.
                if (from > 1) //otherwise not valid
                {
                    notifyEpgInvalid(epg.getId());
                }
            }
            else
            {
                this.progress.setVisibility(View.VISIBLE);
                this.progress.setProgress(progress);
            }
            // The next refresh is scheduled whether the value was in range or not.
            startUpdatingProgress();
        }

        void stopUpdatingProgress()
        {
            handler.removeCallbacks(this);
        }

        /**
         * Does nothing if the holder has no adapter position, such as before binding or during
         * removal, or if the provider is not visible. Removing before posting keeps at most one
         * pending run per holder.
         */
        private void startUpdatingProgress()
        {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return;
            }
            if (!channelProvider.isVisible())
            {
                log("set progress of = not visible");
                return;
            }

            stopUpdatingProgress();
            // refresh again after a randomised 1.5-2 s delay
            handler.postDelayed(this, 1500 + rnd.nextInt(500));
        }

        @Override
        public void onAttached()
        {
            if (miniVideoFragment == null)
            {
                miniVideoFragment = MiniVideoFragmentV_.builder().build();
                miniVideoFragment.setOnClickListener(this);
                try
                {
                    // executePendingTransactions runs the replace at once, so the fragment is
                    // attached before setup is called on it.
                    channelProvider.getChildFragmentManager().beginTransaction().replace(frameId, miniVideoFragment, "MINI_VIDEO_" + frameId).commit();
                    channelProvider.getChildFragmentManager().executePendingTransactions();
                    miniVideoFragment.setup(epg.getId(), "LIVE");
                    miniVideoFragment.setPlayEnabled(epg.isAvailable());
                }
                catch (IllegalStateException e)
                {
                    miniVideoFragment = null;
                }
            }
            startUpdatingProgress();
        }

        @Override
        public void onDetached()
        {
            stopUpdatingProgress();
        }

        /**
         * Returning true consumes the long press, so no click is sent after it.
         */
        @Override
        public boolean onLongClick(final View v)
        {
            return true;
        }

    }

    /**
     * Event type that holders subscribe to; it carries a programme id.
     */
    private class CloseOther
    {

        private final int programId;

        public CloseOther(final int programId)
        {
            this.programId = programId;
        }

        public int getProgramId()
        {
            return programId;
        }

    }

}
