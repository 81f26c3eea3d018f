/*
 * Feeds a RecyclerView with reminder rows. The adapter pulls the count, the items and the ids from
 * a ReminderProvider, and it passes clicks and remove requests back to that provider. Each row can
 * be swiped. When a row starts to open, its holder posts a CloseOther event on the shared bus, and
 * each registered holder compares ids and closes itself if the id is not its own. The provider
 * must be set before the list asks for items, and the size setters affect only holders created
 * after they are called.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import carbon.widget.ProgressBar;

import com.daimajia.swipe.SwipeLayout;
import com.google.common.base.Joiner;

import java.util.Random;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Reminder;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ClockView;
import pl.prilatro.obvolor.portal.views.OnAttachedListener;
import pl.prilatro.obvolor.portal.views.PagerSwipeItemFrameLayout;

import timber.log.Timber;

@EBean
public class RemindersAdapterV extends RecyclerView.Adapter<RemindersAdapterV.ViewHolder> {

    @RootContext protected Activity activity;
    @Bean protected EventBus bus;
    @Bean protected ToastUtils toastUtils;
    @Bean protected CurrentTimeProvider timeProvider;
    @Bean protected Strings strings;
    @Bean protected LoginManager loginManager;
    /**
     * Width and height in pixels forced onto newly created rows; zero, the default, in either one
     * leaves the layout's own size.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Source of items and receiver of clicks; getItemCount, getItemId and onBindViewHolder all
     * dereference it, so it must be set before the adapter is attached to a list.
     */
    private ReminderProvider reminderProvider;
    private final Handler handler = new Handler();
    private final Random rnd = new Random();

    /**
     * Contract the adapter relies on: getReminder is asked for positions from 0 to
     * countReminders() minus one, and isRemoving is asked on every bind to show or hide the row's
     * removal spinner.
     */
    public interface ReminderProvider {

        int countReminders();

        Reminder getReminder(int position);

        void reminderClicked(Reminder reminder);

        void removeClicked(Reminder reminder);

        boolean isRemoving(Reminder reminder);

    }

    @AfterInject
    protected void setup() {
        // Stable ids come from getItemId, which returns the reminder's id. RecyclerView refuses to
        // change this once observers are registered, so it is set here during construction, before
        // the adapter can be attached.
        setHasStableIds(true);
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    public void setItemWidth(int width) {
        itemWidth = width;
    }

    public void setReminderProvider(ReminderProvider reminderProvider) {
        this.reminderProvider = reminderProvider;
    }

    private void log(String msg) {
        Timber.i("REMIADA " + msg);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout root must be a PagerSwipeItemFrameLayout, because the holder hooks its attach
        // listener and its bus registration onto it.
        PagerSwipeItemFrameLayout view = (PagerSwipeItemFrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reminder2, parent, false);
        // Both sizes must be positive; for example, width 300 with height 0 keeps the inflated
        // size unchanged.
        if (itemWidth > 0 && itemHeight > 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = itemWidth;
            lp.height = itemHeight;
            view.setLayoutParams(lp);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Reminder reminder = reminderProvider.getReminder(position);
        holder.setReminder(reminder);
        // Each bind resets the logo and the loading spinner, because a holder may be bound again
        // and would otherwise keep the state of an earlier bind.
        holder.getLogo().setVisibility(View.INVISIBLE);
        holder.hidePlaceholder();


        // Joins the live title and the programme title with " - " and drops nulls: "News" and
        // "Weather" give "News - Weather", while "News" and null give "News".
        holder.getTitle().setText(Joiner.on(" - ")
                .skipNulls()
                .join(reminder.getLiveTitle(),
                        reminder.getLiveEpgProgrammeTitle()));
        holder.time.setTime(reminder.getProgramDate());
        holder.info.setText(strings.formatEventTimeAndTimeTo(reminder.getProgramDate(),
                reminder.getProgramDateEnd()));
        holder.removePlaceholder.setVisibility(reminderProvider.isRemoving(reminder) ? View.VISIBLE : View.GONE);
        // Left swipe is switched off on every bind, so only the other swipe directions can open
        // the row.
        holder.swipeLayout.setLeftSwipeEnabled(false);
    }

    @Override
    public long getItemId(int position) {
        return reminderProvider.getReminder(position).getId();
    }

    @Override
    public int getItemCount() {
        return reminderProvider.countReminders();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position and creates a new one for every position it has no pooled holder for.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, OnAttachedListener {

        public ImageView getLogo() {
            return logo;
        }

        public ProgressBar getPlaceholder() {
            return placeholder;
        }

        public ProgressBar getRemovePlaceholder() {
            return removePlaceholder;
        }

        public TextView getInfo() {
            return info;
        }

        public TextView getTitle() {
            return title;
        }

        public SwipeLayout getSwipeLayout() {
            return swipeLayout;
        }

        public ClockView getTime() {
            return time;
        }

        /**
         * Set on each bind; the swipe listener, onEvent and onClick all read it, so it holds the
         * reminder this row currently shows.
         */
        private Reminder reminder;
        private final SwipeLayout swipeLayout;
        private final ImageView logo;
        private final ProgressBar placeholder;
        private final ProgressBar removePlaceholder;
        private final TextView title;
        private final TextView info;
        private final ClockView time;

        public void setReminder(Reminder reminder) {
            this.reminder = reminder;
        }

        public Reminder getReminder() {
            return this.reminder;
        }

        // Closes this row when another row starts opening
        @Subscribe
        public void onEvent(CloseOther other) {
            // The row that posted the event receives it too; the id check keeps that row open and
            // closes each other registered row.
            if (reminder.getId() != other.getProgramId()) {
                swipeLayout.close(true);
            }
        }

        public ViewHolder(final PagerSwipeItemFrameLayout itemView) {
            super(itemView);
            itemView.setOnAttachedListener(this);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Announces this row's reminder id so that the other holders close themselves
                    // in onEvent.
                    bus.post(new CloseOther(reminder.getId()));
                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity) {

                }
            });
            logo = (ImageView) itemView.findViewById(R.id.logo);
            logo.setOnClickListener(this);
            placeholder = (ProgressBar) itemView.findViewById(R.id.placeholder);
            removePlaceholder = (ProgressBar) itemView.findViewById(R.id.removePlaceholder);
            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);
            // The remove button leads to removeClicked, while the logo and swipeableCover both
            // lead to reminderClicked through onClick.
            itemView.findViewById(R.id.remove).setOnClickListener(this);
            itemView.findViewById(R.id.swipeableCover).setOnClickListener(this);
            time = (ClockView) itemView.findViewById(R.id.time);
            // Hands the bus this holder together with its item view; this is how the @Subscribe
            // onEvent method receives CloseOther events.
            bus.registerWhileAttached(itemView, this);
        }

        private boolean isInView() {
            return getLayoutPosition() != RecyclerView.NO_POSITION;
        }

        @Override
        public void onClick(View v) {
            // Any clicked view other than the remove button counts as opening the reminder.
            if (v.getId() != R.id.remove) {
                reminderProvider.reminderClicked(reminder);
            } else {
                reminderProvider.removeClicked(reminder);
            }
        }

        public void showPlaceholder() {
            placeholder.setVisibility(View.VISIBLE);
        }

        public void hidePlaceholder() {
            placeholder.setVisibility(View.GONE);
        }

        @Override
        public void onAttached() {
        }

        @Override
        public void onDetached() {
        }
    }

    /**
     * Bus event carrying the id of the reminder whose row started to open; each holder compares it
     * with its own reminder's id.
     */
    private class CloseOther {

        public CloseOther(int programId) {
            this.programId = programId;
        }

        private final int programId;

        public int getProgramId() {
            return programId;
        }
    }
}
