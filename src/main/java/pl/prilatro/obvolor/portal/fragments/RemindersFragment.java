/*
 * Shows the user's reminders in a grid list whose items come from ReminderManager. The adapter
 * reads data back through the ReminderProvider methods implemented here, and clicks on an item or
 * its remove action come back the same way. Setup sizes the grid, then either forces a reload or
 * loads only if needed. When a restored fragment finds the user logged out, it leaves the screen
 * instead. Between onResume and onPause the fragment listens on the event bus and turns reminder
 * events into adapter notifications; update() in onResume catches up on anything missed while it
 * was unregistered.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.managers.ReminderManager;
import pl.prilatro.obvolor.portal.models.Reminder;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.RemindersAdapterV;

import timber.log.Timber;

@EFragment(R.layout.fragment_reminders)
public class RemindersFragment extends TvBaseFragment implements RemindersAdapterV.ReminderProvider {

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected View loading;

    @ViewById
    protected View noData;

    @Bean
    protected RemindersAdapterV adapter;

    @Bean
    protected ReminderManager reminderManager;

    @Bean
    protected EventBus bus;

    @Bean
    protected LoginManager loginManager;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @InstanceState
    protected boolean loadedOnce;

    private GridLayoutManager layoutManager;

    @AfterViews
    protected void setup() {
        // The RecyclerView's own size does not depend on its contents, so changes to the adapter
        // do not force it to measure itself again.
        recyclerView.setHasFixedSize(true);
        // resolve must run before getColumnsCount is read, because the column count is taken from
        // the program-grid sizing that resolve computes for this RecyclerView.
        itemSizeResolver.resolve(recyclerView, ItemSizeResolver.Type.ProgramGrid);
        layoutManager = new GridLayoutManager(getActivity(), itemSizeResolver.getColumnsCount());
        // The adapter asks this fragment for counts and items, so the provider is set before the
        // adapter is attached to the list.
        adapter.setReminderProvider(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // The toolbar is null when the inflated layout has no view with that id, so its setup is
        // optional.
        if (toolbar != null) {
            toolbar.setTitle(R.string.menu_title_reminders);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }
        // loadedOnce is kept in the saved instance state, so a recreated fragment takes the else
        // branch with loadedOnce still true.
        if (isFirstRun()) {
            loadedOnce = true;
            reminderManager.reload();
        } else {
            if (loadedOnce) {
                if (!loginManager.isLoggedIn()) {
                    // The back press is posted to run after setup returns instead of being made
                    // during view creation, and the return skips loading for a logged-out user.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().onBackPressed();
                        }
                    });
                    return;
                }
            }
            // Covers both a logged-in user on a restored fragment and a fragment that never
            // reached the first-run branch.
            reminderManager.loadIfNeeded();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
    }

    /**
     * The loading and empty-state views mirror the manager's flags, and every row is rebound from
     * the manager's current list.
     */
    private void update() {
        loading.setVisibility(reminderManager.isLoading() ? View.VISIBLE : View.GONE);
        noData.setVisibility(reminderManager.hasNoData() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void onEvent(ReminderManager.RemoveStarted event) {
        // The row is redrawn so the adapter can show its in-progress state through isRemoving; the
        // position is looked up by reminder id when the event arrives.
        int position = reminderManager.getReminderPosition(event.getId());
        log("REM START POS " + position);
        adapter.notifyItemChanged(position);
    }

    @Subscribe
    public void onEvent(ReminderManager.ReminderRemoved event) {
        // notifyItemRemoved needs the row's index, which is resolved from the event's reminder id.
        int position = reminderManager.getReminderPosition(event.getId());
        log("REM DONE POS " + position);
        adapter.notifyItemRemoved(position);
    }

    @Subscribe
    public void onEvent(ReminderManager.ReminderStateChanged event) {
        adapter.notifyItemChanged(event.getPosition());
    }

    @Subscribe
    public void onEvent(ReminderManager.StateChanged event) {
        update();
    }

    @Override
    public void reminderClicked(Reminder reminder) {
        getMainActivity().showTvProgramDetails(reminder.getEpgProgramme(), null);
    }

    @Override
    public Reminder getReminder(int position) {
        return reminderManager.get(position);
    }

    @Override
    public int countReminders() {
        return reminderManager.getCount();
    }

    @Override
    public void removeClicked(Reminder reminder) {
        // The removal is requested by live EPG programme id, while isRemoving and the bus events
        // identify reminders by getId().
        reminderManager.remove(reminder.getLiveEpgProgrammeId());
    }

    @Override
    public boolean isRemoving(Reminder reminder) {
        return reminderManager.isRemoving(reminder.getId());
    }

    @Override
    protected void log(String msg) {
        Timber.i("RECFR: " + msg);
    }
}
