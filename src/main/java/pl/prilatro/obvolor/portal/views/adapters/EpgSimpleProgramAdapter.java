/*
 * Binds a list of programme guide entries to RecyclerView rows, each showing start time, title,
 * time range with genre, a live marker, a progress bar, a reminder button and a catch-up marker.
 * Row data and click handling come from a caller-supplied ProgramProvider. Each bind compares the
 * programme's start and end against CurrentTimeProvider to decide whether it is finished, live or
 * upcoming, and styles the row to match. ParentViewHolder keeps the programme it was last bound
 * to, so a tap reports that programme back to the provider.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.animation.AnimUtils;
import carbon.widget.TextView;

import com.google.common.base.Joiner;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.ReminderButton;

/**
 * Instances come from EpgSimpleProgramAdapter_.getInstance_, which fills activity and
 * currentTimeProvider. setProgramProvider must then be called before a RecyclerView queries the
 * adapter, because getItemCount and onBindViewHolder read programProvider with no null check.
 */
@EBean
public class EpgSimpleProgramAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A single formatter is shared by every instance of the adapter. It renders a start time as
     * 24-hour hours and minutes in the default time zone, so a programme starting at 8:15 pm shows
     * 20:15.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Only used here to resolve colours; it stays null when the factory receives a non-Activity
     * context, and binding a row would then fail.
     */
    @RootContext
    protected Activity activity;
    /**
     * Supplies the current time in milliseconds that every bind compares against programme start
     * and end.
     */
    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    private ProgramProvider programProvider;

    /**
     * Interface which provides programs
     */
    public interface ProgramProvider {
        /**
         * Get program for given index
         *
         * @param index program index
         * @return program
         */
        EpgProgram getProgram(int index);

        /**
         * Get number of programs
         *
         * @return number of programs
         */
        int countPrograms();

        /**
         * Whenever program was clicked
         *
         * @param epgProgram Program clicked
         */
        void simpleEpgProgramClicked(EpgProgram epgProgram);

        /**
         * Queries whenever program list is still loading
         *
         * @return <code>true</code> whenever list is loading, <code>false</code> otherwise
         */
        boolean isLoading();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every row uses the same layout and viewType is ignored; the view is inflated with the
        // parent for layout params but not attached, because RecyclerView attaches it itself.
        return new ParentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_program_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates ParentViewHolder.
        final ParentViewHolder viewHolder = (ParentViewHolder) holder;
        final EpgProgram program = programProvider.getProgram(position);
        // Stored on the holder so a later tap reports the programme currently bound to this row,
        // even after recycling has rebound it to another position.
        viewHolder.setEpgProgram(program);
        viewHolder.getTitle().setText(program.getTitle());
        viewHolder.getTime().setText(formatTime(program.getSince()));
        final double since = program.getSince().getTime();
        final double till = program.getTill().getTime();
        final double ms = currentTimeProvider.currentTimeMillis();
        // Fraction of the programme already elapsed: since 1000, till 3000 and now 2000 give
        // (2000-1000)/(3000-1000) = 0.5. Before the start the value is negative and after the end
        // it exceeds 1.
        final float current = (float) ((ms - since) / (till - since));
        // With since 1000 and till 3000, now 3500 is finished, now 2000 is live, and now 500 is
        // neither, meaning an upcoming programme. Both bounds are inclusive for live.
        final boolean finished = till < ms;
        boolean live = since <= ms && till >= ms;
        // INVISIBLE rather than GONE keeps the live marker's space, so row layout does not shift
        // between live and other rows.
        viewHolder.getNow().setVisibility(live ? View.VISIBLE : View.INVISIBLE);
        viewHolder.getTitle().setMaxLines(1);
        // skipNulls drops a null genre together with its separator, leaving only the time range
        // text.
        viewHolder.getInfo().setText(Joiner.on(" | ")
                .skipNulls()
                .join(ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill()),
                        program.getGenre()));
        // Finished programmes get the past time colour; live and upcoming ones share the other
        // colour.
        viewHolder.getTime().setTextColor(activity
                .getResources()
                .getColor(finished ? R.color.program_row_time_past : R.color.program_row_time_not_past));
        viewHolder.getTitle().setTextColor(activity
                .getResources()
                .getColor(R.color.program_row_title));
        // The bar is shown only while live, so the out-of-range fractions computed for past and
        // future programmes never appear on screen.
        viewHolder.getProgress().setVisibility(live ? View.VISIBLE : View.GONE);
        viewHolder.getProgress().setProgress(current);
        viewHolder.itemView.setClickable(true);
        // The second argument is true only for upcoming programmes, those neither live nor
        // finished.
        viewHolder.getTimer().setProgramId(program.getId(), !(live || finished));
        viewHolder.getCatchupAvailable().setVisibility(program.isCatchupAvailable() ? View.VISIBLE : View.GONE);
    }

    private void notifyEpgInvalid(int position) {
        // do nothing
    }

    /**
     * The result always equals the provider's countPrograms; while loading with nothing yet, that
     * is 0.
     */
    @Override
    public int getItemCount() {
        // empty list while list is loading
        if (programProvider.countPrograms() == 0 && programProvider.isLoading()) return 0;
        return programProvider.countPrograms();
    }

    public void setProgramProvider(ProgramProvider programProvider) {
        this.programProvider = programProvider;
    }

    /**
     * Goes through the shared static formatter, so every row formats with the same HH:mm pattern.
     */
    private String formatTime(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Holds the row's views, looked up once when the row is created, and acts as the click
     * listener for the whole row.
     */
    public class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView time;
        private final ProgressBar progress;
        private final TextView title;
        private final TextView info;
        private final ReminderButton timer;
        private final View now;
        private final View catchupAvailable;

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

        public void setEpgProgram(EpgProgram epgProgram) {
            this.epgProgram = epgProgram;
        }

        public EpgProgram getEpgProgram() {
            return epgProgram;
        }

        /**
         * The now view is cast to TextView, so the layout must provide a TextView with that id
         * even though the field is typed as View.
         */
        public ParentViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.time);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);
            progress.setOutAnimation(AnimUtils.Style.None);
            timer = (ReminderButton) itemView.findViewById(R.id.timer);
            itemView.setOnClickListener(this);
            now = (TextView) itemView.findViewById(R.id.now);
            catchupAvailable = itemView.findViewById(R.id.catchup_available);
        }

        @Override
        public void onClick(View view) {
            // Reports whichever programme onBindViewHolder last stored on this holder.
            programProvider.simpleEpgProgramClicked(getEpgProgram());
        }
    }
}
