/*
 * Shows one channel's programs as a horizontal row of cards, each with a title, a time-range and
 * genre line, and a bar for how much of the program has elapsed. A ProgramProvider supplies the
 * program data, keyed by the id of the Epg given to setEpg, and receives clicks. Each ViewHolder
 * runs its own refresh loop on the shared Handler: updateProgress redraws the bar and schedules
 * run, which calls updateProgress again. The loop continues until the row is unbound or detached,
 * a MainActivity.OnPause event arrives, or the provider reports it is not on top.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Joiner;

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
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.LinearLayoutLayoutV;
import pl.prilatro.obvolor.portal.views.OnAttachedListener;
import pl.prilatro.obvolor.portal.views.ProgressBar;

import timber.log.Timber;

@EBean
public class TvChannelProgramsAdapter extends RecyclerView.Adapter<TvChannelProgramsAdapter.ViewHolder> {

    @RootContext
    protected Activity activity;
    @Bean
    protected LoginManager loginManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected CurrentTimeProvider timeProvider;
    /**
     * The no-argument constructor ties this Handler to the Looper of the thread that builds the
     * adapter, and every holder's delayed refresh is posted through it.
     */
    private final Handler handler = new Handler();
    @Bean
    protected CurrentTimeProvider currentTimeProvider;
    /**
     * Row size in pixels. onCreateViewHolder applies it only when both this and itemWidth are
     * non-zero; otherwise the inflated layout keeps its own size.
     */
    private int itemHeight;
    private int itemWidth;
    private ProgramProvider channelProvider;
    private Epg epg;
    private final Random rnd;

    public TvChannelProgramsAdapter() {
        rnd = new Random();
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setChannelProvider(ProgramProvider channelProvider) {
        this.channelProvider = channelProvider;
    }

    public void setEpg(Epg epg) {
        this.epg = epg;
    }

    private void notifyEpgInvalid(Integer epgId) {
        toastUtils.dev("invalid epg "+ epgId);
        channelProvider.notifyEpgInvalid(epgId);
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
                .inflate(R.layout.tv_program, parent, false);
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
        EpgProgram program = channelProvider.getProgram(epg.getId(), position);
        holder.setProgram(program);
        log("bind "+program.getTitle());
        holder.title.setText(program.getTitle());
        holder.info.setText(Joiner.on(" | ").skipNulls().join(
                ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill()),
                program.getGenre()
        ));
        holder.updateProgress();
    }

    @Override
    public long getItemId(int position) {
        return channelProvider.getProgram(epg.getId(), position).getId();
    }

    @Override
    public int getItemCount() {
        // Stays zero until setEpg is called, so neither binding nor the provider lookups run
        // before an Epg is set.
        return epg == null ? 0 : channelProvider.countPrograms(epg.getId());
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every position its own view type, so RecyclerView reuses a
        // holder only for the same position.
        return position;
    }

    /**
     * The holder is also the Runnable posted to handler, so removeCallbacks(this) cancels only
     * this row's pending refresh.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable, OnAttachedListener {
        private final ProgressBar progress;
        private final TextView title;
        private final TextView info;
        private EpgProgram program;

        public ProgressBar getProgress() {
            return progress;
        }

        public TextView getInfo() {
            return info;
        }

        public TextView getTitle() {
            return title;
        }

        public void setProgram(EpgProgram program) {
            this.program = program;
        }

        public EpgProgram getProgram() {
            return program;
        }

        /**
         * Registers on the bus while the row is attached to the window, so a MainActivity.OnPause
         * event removes this holder's pending refresh.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            // This reads the outer adapter's bus field, so injection must be done before
            // onCreateViewHolder first runs.
            bus.registerWhileAttached(itemView, this);

            // Only rows inflated as LinearLayoutLayoutV report attach and detach. Other rows start
            // their loop only from binding.
            if (itemView instanceof LinearLayoutLayoutV) {
                ((LinearLayoutLayoutV) itemView).setOnAttachedListener(this);
            }
            itemView.setOnClickListener(this);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);
        }

        @Subscribe
        public void onEvent(MainActivity.OnPause onPause) {
            stopUpdatingProgress();
        }

        @Override
        public void onClick(View v) {
            // The switch has only a default branch, so a click anywhere on the row reports the
            // adapter's Epg and the program from the last bind.
            switch (v.getId()) {
                default:
                    channelProvider.programClicked(epg, program);
                    break;
            }
        }

        @Subscribe
        public void onEvent(CloseOther close) {
        }


        @Override
        public void run() {
            updateProgress();
        }

        void stopUpdatingProgress() {
            handler.removeCallbacks(this);
        }

        private void startUpdatingProgress() {
            // -1 is RecyclerView.NO_POSITION, meaning the holder is not bound to an item.
            // Returning here schedules nothing, which ends the loop.
            if (getAdapterPosition() == -1) {
                return;
            }
            if (!channelProvider.isOnTop()) {
                return;
            }
            // Removing any pending post first keeps at most one refresh queued per holder, even
            // though both binding and run call updateProgress.
            stopUpdatingProgress();
            // The delay is 2700 ms plus 0 to 499 ms, so 2700 to 3199 ms, which lets rows bound at
            // the same moment fall out of step.
            handler.postDelayed(this, 2700 + rnd.nextInt(500));
        }

        public void updateProgress() {
            double since = program.getSince().getTime();
            double till = program.getTill().getTime();
            double duration = till - since;
            double passed = currentTimeProvider.currentTimeMillis() - since;
            // This is the elapsed fraction. For example, since 1000, till 2000 and now 1500 give
            // 0.5; now 2500 gives 1.5 and hides the bar.
            float v = (float) (passed / duration);
            if ((v < 0) || (v > 1)) {
                // Outside 0..1 the bar is hidden. Only the row at adapter position 0, with a start
                // time above 1 ms, reports the whole Epg as invalid, and it does so again on each
                // refresh while the case holds.
                progress.setVisibility(View.INVISIBLE);
                // okoliczności specjalne:
                // program się w tym czasie chyba nie powinien wydarzyć
                if (since > 1) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == 0) {
                        notifyEpgInvalid(epg.getId());
                    }
                }
            } else {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(v);
            }
            startUpdatingProgress();
        }

        @Override
        public void onAttached() {
            startUpdatingProgress();
        }

        @Override
        public void onDetached() {
            stopUpdatingProgress();
        }

        private boolean isSameEpg(Epg epg) {
            return program != null && program.getId() == epg.getId();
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

    /**
     * The adapter reads its data from this contract and reports to it. TvChannelsAdapter
     * implements it by forwarding each call to its ChannelProvider.
     */
    public interface ProgramProvider {
        int countPrograms(int id);

        EpgProgram getProgram(int channelId, int position);

        void notifyEpgInvalid(Integer id);

        void programClicked(Epg epg, EpgProgram program);

        boolean isOnTop();
    }
}
