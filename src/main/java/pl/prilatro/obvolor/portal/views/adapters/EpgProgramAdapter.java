/*
 * Shows a day's EPG programs as RecyclerView rows, taken from a ProgramProvider that the host sets
 * through setProgramProvider. onCreateViewHolder inflates a row for each ItemType, and
 * onBindViewHolder fills program rows from the provider, comparing each program's start and end
 * with currentTimeProvider. From that comparison it sets the "now" marker, the catch-up marker,
 * the time colour and a progress bar. A Recommended row holds a nested horizontal RecyclerView.
 * Every such row shares the single recommendationsAdapter, which reads its items and reports
 * clicks through recommendationClickListener. Most methods dereference programProvider, so it must
 * be set before the adapter is attached to a RecyclerView.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.animation.AnimUtils;
import carbon.widget.TextView;

import com.google.common.base.Joiner;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.ReminderButton;

@EBean
public class EpgProgramAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Formats times as 24-hour hour:minute, so a program starting at 14:05 shows "14:05"; one
     * static instance serves every adapter through formatTime.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Supplies "now" for the progress fraction, the past and in-progress flags, and
     * getCurrentPosition.
     */
    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    /**
     * A single instance shared by every Recommended row; setup and onCreateViewHolder configure
     * it, and update refreshes it together with this adapter.
     */
    @Bean
    protected UniversalAdapter recommendationsAdapter;

    @Bean
    protected RestClient restClient;

    @Bean
    protected LoginManager loginManager;

    @DimensionPixelSizeRes(R.dimen.tv_row_no_image_height)
    protected int noImageHeight;

    @DimensionPixelSizeRes(R.dimen.tv_row_with_image_height)
    protected int withImageHeight;

    @RootContext
    protected Activity activity;

    @ColorRes(R.color.text_sec)
    protected int imageBkgColor;

    @ColorRes(R.color.item_bkg)
    protected int noImageBkgColor;

    @Bean
    ToastUtils toastUtils;

    private int itemHeight;
    private int itemWidth;
    /**
     * Source of rows, EPG data, recommendations and click callbacks; it stays null until
     * setProgramProvider is called.
     */
    private ProgramProvider programProvider;

    /**
     * Runs after the beans are injected, because it calls into recommendationsAdapter. Stable ids
     * let RecyclerView match rows to holders by program id across notifyDataSetChanged.
     */
    @AfterInject
    protected void setup() {
        setHasStableIds(true);
        recommendationsAdapter.setVodAsProgram(true);
    }

    /**
     * The id comes from the program, so programs at different positions must have distinct ids for
     * stable ids to hold.
     */
    @Override
    public long getItemId(int position) {
        return programProvider.getProgram(position).getId();
    }

    /**
     * Refreshes both the outer list and the nested recommendations list in one call.
     */
    public void update() {
        notifyDataSetChanged();
        recommendationsAdapter.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is an ItemType ordinal produced by getItemViewType; a value outside the enum
        // fails on the array index before the switch.
        switch(EpgProgramAdapter.ItemType.values()[viewType]) {
            case Program: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_program_item, parent, false);
                return new ParentViewHolder(v);
            }
            case Recommended: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommendations_item, parent, false);
                HorizontalListHolder h = new HorizontalListHolder(v);
                // Each Recommended holder gets its own horizontal layout manager, but all of them
                // attach the same recommendationsAdapter and the same listener instance.
                h.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                recommendationsAdapter.setProductClickListener(recommendationClickListener);
                h.recyclerView.setAdapter(recommendationsAdapter);
                return h;
            }
        }
        throw new RuntimeException("unsupported item type (ordinal " + viewType + ")");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch(ItemType.values()[getItemViewType(position)]) {
            case Program: {
                ParentViewHolder parentVh = (ParentViewHolder) holder;
                EpgProgram prg = programProvider.getProgram(position);
                parentVh.setEpgProgram(prg);

                parentVh.title.setText(prg.getTitle());
                parentVh.time.setText(formatTime(prg.getSince()));

                // Times are held as doubles so that the division yields a fraction: a program
                // running 10:00–11:00 with now at 10:15 gives (15 min)/(60 min) = 0.25. Before the
                // start the fraction is negative, and after the end it exceeds 1.
                double since = prg.getSince().getTime();
                double till = prg.getTill().getTime();
                double now = currentTimeProvider.currentTimeMillis();
                float progress = (float) ((now - since) / (till - since));

                // Past means the end is strictly before now, while in-progress includes both ends,
                // so at exactly the end time the program still counts as airing and not as past.
                boolean past = till < now;
                boolean inProgress = since <= now && till >= now;

                parentVh.now.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
                parentVh.catchupAvailable.setVisibility(past && prg.isCatchupAvailable() ? View.VISIBLE : View.INVISIBLE);

                // Holders are recycled, so the line limit and colours below are reapplied on every
                // bind.
                parentVh.title.setMaxLines(1);

                // skipNulls drops a null genre, leaving only the time range with no trailing " |
                // ".
                Joiner joiner = Joiner.on(" | ").skipNulls();
                parentVh.info.setText(joiner.join(ToStringHelper.formatSinceTillTime(prg.getSince(), prg.getTill()), prg.getGenre()));

                parentVh.time.setTextColor(activity.getResources().getColor(past ? R.color.program_row_time_past : R.color.program_row_time_not_past));
                parentVh.title.setTextColor(activity.getResources().getColor(R.color.program_row_title));

                // GONE removes the bar from the layout, while the markers above use INVISIBLE and
                // keep their space.
                parentVh.progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
                parentVh.progress.setProgress(progress);
                // The fraction falls outside 0..1 for every program that is not airing. When the
                // start timestamp is set (above 1 ms), the EPG id is passed to notifyEpgInvalid.
                if(progress < 0 || progress > 1) {
                    if(since > 1) {
                        notifyEpgInvalid(programProvider.getEpg().getId());
                    }
                }

                parentVh.itemView.setClickable(true);
                // The second argument is true only for programs that have not started yet.
                parentVh.timer.setProgramId(prg.getId(), since > now);

                break;
            }
            case Recommended: {
                HorizontalListHolder h = (HorizontalListHolder) holder;
                h.label.setText("Polecane z " + programProvider.getEpg().getTitle());
                // The label is hidden when the shared recommendations adapter has no items.
                h.label.setVisibility(recommendationsAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                recommendationsAdapter.notifyDataSetChanged();
                return;
            }
            default:
                throw new RuntimeException("unsupported view");
        }
    }

    private void notifyEpgInvalid(int id) {
    }

    /**
     * View types are ItemType ordinals, which is why the enum order matters.
     */
    @Override
    public int getItemViewType(int position) {
        return getItemType(position).ordinal();
    }

    /**
     * Only provider rows are counted, so an empty provider yields 0 whether or not it is still
     * loading.
     */
    @Override
    public int getItemCount() {
    if(programProvider.size() == 0 && programProvider.isLoading()) {
        return 0;
    }
    else {
        return programProvider.size();
    }
}

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Must be called before the RecyclerView asks for counts, types or bindings.
     */
    public void setProgramProvider(ProgramProvider programProvider) {
        this.programProvider = programProvider;
    }

    public enum ItemType {
        Program, Recommended // order is meaningful! keep in mind that ordinals are used as viewType keys.
    }

    /**
     * Maps a position to a row kind; a position beyond size() throws an exception that names both
     * the position and size().
     */
    public ItemType getItemType(int position) {
        if (position <= programProvider.size()) {
            return ItemType.Program;
        }

        if (position == programProvider.size()) {
            return ItemType.Recommended;
        }

        throw new RuntimeException("no view type for position " + position + ", channels " + programProvider.size());
    }

    /**
     * Implemented by the host. This adapter uses it for rows (size, getProgram, isLoading), the
     * EPG title, program clicks and the recommendation list and clicks.
     */
    public interface ProgramProvider
    {
        int size();

        EpgProgram getProgram(int position);

        Epg getEpg();

        void programClicked(EpgProgram epgProgram);

        void shareClicked(EpgProgram epgProgram);

        void catchupClicked(EpgProgram epgProgram);

        void play(EpgProgram epgProgram);

        boolean isCurrentlyOnScreen();

        boolean isViewOnScreen();

        void reminderClicked(EpgProgram epgProgram);

        String getPrevDayLabel();

        String getNextDayLabel();

        void showPrevDay();

        void showNextDay();

        Product getRecommendation(int position);

        int countRecommendations();

        void recommendationClicked(Product product);

        boolean isLoading();

        boolean isSelected(int p);
    }

    /**
     * Caches the views of channel_program_item and keeps the bound program, so that a click
     * reports whatever is currently shown.
     */
    public class ParentViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {

        private final TextView time;

        private final ProgressBar progress;

        private final TextView title;

        private final TextView info;

        private final ReminderButton timer;

        private final View now;

        private final View catchupAvailable;

        /**
         * Replaced on each bind; a recycled holder therefore never reports an earlier program.
         */
        private EpgProgram epgProgram;

        public ProgressBar getProgress() {
            return progress;
        }

        public TextView getInfo() {
            return info;
        }

        public TextView getTime() {
            return time;
        }

        public TextView getTitle() {
            return title;
        }

        public ReminderButton getTimer() {
            return timer;
        }

        public View getCatchupAvailable() {
            return catchupAvailable;
        }

        public View getNow() {
            return now;
        }

        public void setEpgProgram(EpgProgram prog) {
            this.epgProgram = prog;
        }

        public EpgProgram getEpgProgram() {
            return epgProgram;
        }

        /**
         * Each cast relies on the layout declaring those view types under these ids. The whole row
         * is the click target.
         */
        public ParentViewHolder(View itemView) {
            super(itemView);

            time = (TextView) itemView.findViewById(R.id.time);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);
            // With no out animation, hiding the bar on a recycled row takes effect immediately.
            progress.setOutAnimation(AnimUtils.Style.None);
            timer = (ReminderButton) itemView.findViewById(R.id.timer);

            itemView.setOnClickListener(this);

            now = itemView.findViewById(R.id.now);
            catchupAvailable = itemView.findViewById(R.id.catchup_available);
        }

        @Override
        public void onClick(View v) {
            // Reads the program at click time, not at holder creation.
            programProvider.programClicked(getEpgProgram());
        }
    }

    public class HorizontalListHolder
            extends RecyclerView.ViewHolder
    {

        private final RecyclerView recyclerView;
        private final TextView label;

        public HorizontalListHolder(View itemView) {
            super(itemView);

            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            label = (TextView) itemView.findViewById(R.id.label);
        }

    }

    /**
     * Bridges the nested UniversalAdapter to the provider. The nested list's items, count and
     * clicks all come live from programProvider, so no copy of the recommendations is kept here.
     */
    final UniversalAdapter.ProductClickListener recommendationClickListener = new UniversalAdapter.ProductClickListener()
    {
        @Override
        public void productClicked(Product product) {
            programProvider.recommendationClicked(product);
        }

        @Override
        public Product get(int position) {
            return programProvider.getRecommendation(position);
        }

        @Override
        public int size() {
            return programProvider.countRecommendations();
        }
    };

    private String formatTime(Date d) {
        return dateFormat.format(d);
    }

    /**
     * Scans in order and returns the first program whose inclusive interval contains now, or -1 if
     * none does. For back-to-back programs 10–11 and 11–12 with now at 11:00, index 0 is returned.
     */
    public int getCurrentPosition() {
        double now = currentTimeProvider.currentTimeMillis();
        for(int i = 0; i < programProvider.size(); i++) {
            EpgProgram prg = programProvider.getProgram(i);
            double since = prg.getSince().getTime();
            double till = prg.getTill().getTime();
            boolean inProgress = since <= now && till >= now;
            if(inProgress) {
                return i;
            }
        }
        return -1;
    }
}
