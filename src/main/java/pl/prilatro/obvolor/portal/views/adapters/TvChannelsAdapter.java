/*
 * Shows the channel list, one row per channel, with a logo, an unavailable overlay and a nested
 * horizontal RecyclerView of that channel's programs. A ChannelProvider supplies channels and
 * programs and receives clicks and touches. The adapter also implements ProgramProvider by
 * forwarding each call to that provider, and hands itself to every row's inner
 * TvChannelProgramsAdapter. Program lookups, program clicks and invalid-EPG reports from the inner
 * lists therefore all reach the same ChannelProvider. setChannelProvider must be called before the
 * list asks for its item count.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import carbon.widget.ProgressBar;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.OnAttachedListener;

import timber.log.Timber;

@EBean
public class TvChannelsAdapter extends RecyclerView.Adapter<TvChannelsAdapter.ViewHolder> implements TvChannelProgramsAdapter.ProgramProvider {

    @RootContext
    protected Activity activity;
    @Bean
    protected LoginManager loginManager;
    @Bean
    protected ImageLoaderBridge imageLoaderBridge;
    @Bean
    protected EventBus bus;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected CurrentTimeProvider timeProvider;
    /**
     * The no-argument constructor binds this Handler to the constructing thread's Looper.
     * stopUpdatingProgress removes a holder's callbacks from it on detach or pause.
     */
    private final Handler handler = new Handler();
    /**
     * Row size in pixels, applied in onCreateViewHolder only when both height and width are
     * non-zero.
     */
    private int itemHeight;
    private int itemWidth;
    private ChannelProvider channelProvider;

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override
    public void programClicked(Epg epg, EpgProgram program) {
        channelProvider.programClicked(epg, program);
    }

    @Override
    public EpgProgram getProgram(int channelId, int position) {
        return channelProvider.getProgram(channelId, position);
    }

    @Override
    public int countPrograms(int id) {
        return channelProvider.countPrograms(id);
    }

    @Override
    public boolean isOnTop() {
        return channelProvider.isOnTop();
    }

    /**
     * The Integer is unboxed for ChannelProvider.notifyEpgInvalid(int), so a null id throws
     * NullPointerException.
     */
    @Override
    public void notifyEpgInvalid(Integer id) {
        channelProvider.notifyEpgInvalid(id);
    }

    /**
     * The outer data source. It gives channels by position and each channel's programs by channel
     * id and position, and it takes callbacks for clicks, touches and invalid EPG data.
     */
    public interface ChannelProvider {
        int countChannels();

        int countPrograms(int id);

        EpgProgram getProgram(int channelId, int position);

        void channelClicked(Epg channel);

        Epg getChannel(int position);

        void programClicked(Epg epg, EpgProgram program);

        boolean isOnTop();

        void notifyEpgInvalid(int id);

        boolean isSelected(int position);

        void onTouched();
    }

    public void setChannelProvider(ChannelProvider channelProvider) {
        this.channelProvider = channelProvider;
    }

    private void notifyUpdateRequired(int programIndex) {
        toastUtils.dev("update required, program"+ programIndex);
    }

    private void log(String log) {
        Timber.i("CCPA "+log);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup from = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_current_program, parent, false);
        if (itemWidth != 0 && itemHeight != 0) {
            ViewGroup.LayoutParams layoutParams = from.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            from.setLayoutParams(layoutParams);
        }
        return new ViewHolder(from);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Epg channel = channelProvider.getChannel(position);
        holder.setChannel(channel);
        holder.getLogo().setVisibility(View.VISIBLE);
        // Both callbacks do nothing, because onError only calls the empty onSuccess. The logo was
        // made visible just before, whatever the load result.
        imageLoaderBridge.loadLogo(holder.getLogo(), channel, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                onSuccess();
            }
        });
        holder.setAvailable(channel.isAvailable());
        // Each bind points the row's own inner adapter at this adapter and the new channel. setEpg
        // must come before notifyDataSetChanged so the inner count and items are read for the new
        // channel, not the one the row showed before.
        holder.adapter.setChannelProvider(this);
        holder.adapter.setEpg(channel);
        holder.adapter.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return channelProvider.getChannel(position).getId();
    }

    @Override
    public int getItemCount() {
        return channelProvider.countChannels();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every position its own view type, so a row holder is reused
        // only at the same position.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable, OnAttachedListener, View.OnTouchListener {
        private final ImageView logo;
        private final ProgressBar progress;
        private final RecyclerView recycler;
        private final View unavailableCover;
        /**
         * Each row owns its own program adapter. The constructor creates it once, and every bind
         * points it at a new channel.
         */
        private TvChannelProgramsAdapter adapter;
        private Epg channel;

        public ImageView getLogo() {
            return logo;
        }

        public ProgressBar getProgress() {
            return progress;
        }

        public RecyclerView getRecycler() {
            return recycler;
        }

        public View getUnavailableCover() {
            return unavailableCover;
        }

        public TvChannelProgramsAdapter getAdapter() {
            return adapter;
        }

        public void setChannel(Epg channel) {
            this.channel = channel;
        }

        public Epg getChannel() {
            return channel;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            // This uses the outer bus field, so the adapter's injection must be done before the
            // first holder is created.
            bus.registerWhileAttached(itemView, this);

            logo = (ImageView) itemView.findViewById(R.id.logo);
            logo.setOnClickListener(this);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            recycler = (RecyclerView) itemView.findViewById(R.id.recycler);
            // The outer activity field is the context here, so the outer adapter must have been
            // built from an Activity.
            adapter = TvChannelProgramsAdapter_.getInstance_(activity);
            recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            recycler.setAdapter(adapter);
            recycler.setOnTouchListener(this);
            unavailableCover = itemView.findViewById(R.id.unavailable_cover);
        }

        public void setAvailable(boolean available) {
            unavailableCover.setVisibility(available ? View.GONE : View.VISIBLE);
            // An unavailable channel shows the cover and a logo dimmed to
            // HideUnavailableManager.UNAVAILABLE_ALPHA. An available one hides the cover with GONE
            // and restores full opacity.
            logo.setAlpha(available ? 1f : HideUnavailableManager.UNAVAILABLE_ALPHA);
        }

        @Subscribe
        public void onEvent(MainActivity.OnPause onPause) {
            stopUpdatingProgress();
        }

        @Override
        public void onClick(View v) {
            // The logo is the only view given this listener, and the switch has only a default
            // branch, so channelClicked receives the channel from the last bind.
            switch (v.getId()) {
                default:
                    channelProvider.channelClicked(channel);
                    break;
            }
        }

        @Subscribe
        public void onEvent(CloseOther close) {
        }


        @Override
        public void run() {

        }

        void stopUpdatingProgress() {
            handler.removeCallbacks(this);
        }

        @Override
        public void onAttached() {
            log("Attached ");
        }

        @Override
        public void onDetached() {
            log("Detached");
            stopUpdatingProgress();
        }

        private boolean isSameEpg(Epg epg) {
            return channel != null && channel.getId() == epg.getId();
        }

        /**
         * Every touch on the inner list is reported to the provider. Returning false leaves the
         * event to the inner RecyclerView, so it still scrolls.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            channelProvider.onTouched();
            return false;
        }
    }

    private class CloseOther {
        private final int programId;

        public CloseOther(int programId) {
            this.programId = programId;
        }

        public int getProgramId() {
            return programId;
        }
    }
}
