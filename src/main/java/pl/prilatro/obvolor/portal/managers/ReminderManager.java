/*
 * Keeps the signed-in user's reminders in memory and in step with the server. reload tags a
 * background fetch with a new request id. The UI-thread update or onLoadFailure only applies a
 * result whose id still matches, so results of older fetches are dropped. Adding and removing
 * follow the same path: the public call marks the item pending, a background method calls the API,
 * and a UI-thread callback patches the list, the programme-to-reminder map and the pending sets,
 * then posts bus events. Logging out clears the cache. The dirty flag decides whether loadIfNeeded
 * and ensureLoaded refetch.
 */
package pl.prilatro.obvolor.portal.managers;

import android.support.annotation.Nullable;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.models.Reminder;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean(scope = EBean.Scope.Singleton)
public class ReminderManager
{
    @Bean protected RestClient client;
    @Bean protected EventBus bus;
    @Bean protected ErrorManager errorManager;
    @Bean protected Strings strings;
    @Bean protected LoginManager loginManager;
    @Bean protected ToastUtils toastUtils;

    /**
     * Starts true, so the first loadIfNeeded or ensureLoaded fetches. Each add or remove sets it
     * again, and only a successful update clears it.
     */
    private boolean dirty = true;
    /**
     * True from reload until the matching update or onLoadFailure runs. While it is set, reload,
     * loadIfNeeded and ensureLoaded do nothing.
     */
    private boolean loading;
    /**
     * Set from a successful update's result being empty, and cleared by a failed load. hasNoData
     * also requires loading to be false.
     */
    private boolean noData;

    public boolean isLoading() {
        return loading;
    }

    @Subscribe
    public void onEvent(LoginManager.LoginStatusChanged status) {
        // Registered in setup. A login change that leaves the user signed out wipes the cached
        // reminders.
        if (!loginManager.isLoggedIn())
            reset();
    }

    private void reset() {
        // Clears the loading flag and both collections. It does not touch dirty, noData, the
        // request id or the pending sets.
        loading = false;
        reminders.clear();
        remindersMap.clear();
        notifyStateChanged();
    }

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    public void reload() {
        reload(false);
    }

    /**
     * noErrors true suppresses the retry prompt on failure. The guard turns a second reload during
     * a fetch into a no-op rather than a second request.
     */
    public void reload(boolean noErrors) {
        if (isLoading())
            return;
        loading = true;
        notifyStateChanged();
        // The id is incremented before the call, so the task carries the newest id. For example,
        // with requestId 3 this fetch is tagged 4, and a late result tagged 3 is ignored.
        loadInBkg(++requestId, noErrors);
    }

    /**
     * Id of the most recent fetch. The UI-thread callbacks compare against it to discard results
     * from older fetches.
     */
    private long requestId = 0;

    @Background
    protected void loadInBkg(long requestId, boolean noErrors) {
        try {
            List<Reminder> directory = client.getApi().getReminders();
            // The map is built here on the background thread, so update only has to copy it in.
            update(requestId, directory, getRemindersMap(directory));
        } catch (ApiException e) {
            onLoadFailure(requestId, e, noErrors);
        }
    }

    /**
     * Maps live programme id to reminder id. If two reminders share a programme id, the later one
     * in the list wins.
     */
    private Map<Integer, Integer> getRemindersMap(List<Reminder> reminders) {
        Map<Integer, Integer> remindersMap = Maps.newHashMap();
        for (Reminder r : reminders) {
            remindersMap.put(r.getLiveEpgProgrammeId(), r.getId());
        }

        return remindersMap;
    }

    @UiThread
    protected void onLoadFailure(long requestId, ApiException e, boolean noErrors) {
        // A failure from an older fetch is ignored, so it cannot end the loading state of a newer
        // one.
        if (this.requestId != requestId)
            return;
        loading = false;
        notifyStateChanged();
        // Cleared so a failed load is not reported as having no data.
        noData = false;
        if (!noErrors) {
            // The retry callback calls reload() with errors shown, even when this load was silent.
            errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
                @Override
                public void retry() {
                    ReminderManager.this.reload();
                }
            });
        }
    }

    @UiThread
    protected void update(long requestId, List<Reminder> reminders, Map<Integer, Integer> remindersMap) {
        // A stale result is dropped; only the latest request may replace the list.
        if (this.requestId != requestId)
            return;
        loading = false;
        dirty = false;
        this.reminders.clear();
        this.reminders.addAll(reminders);
        this.remindersMap.clear();
        this.remindersMap.putAll(remindersMap);
        this.noData = this.reminders.isEmpty();
        // Pending removals are forgotten once a fresh list arrives, so a late onReminderDeleted
        // for one of them takes its reload branch. Pending additions are kept.
        pendingRemoves.clear();
        notifyStateChanged();
    }

    @SupposeUiThread
    protected void notifyStateChanged() {
        // Called from reload, reset and the UI-thread callbacks, and expected to run on the UI
        // thread.
        bus.post(new StateChanged());
    }

    // programme id -> reminder id
    private final Map<Integer, Integer> remindersMap = Maps.newHashMap();
    /**
     * Reminders in the order the server returned them, with later additions appended. Positions
     * used by get and getReminderPosition index into this list.
     */
    private final List<Reminder> reminders = Lists.newArrayList();

    public int getCount() {
        return reminders.size();
    }

    public Reminder get(int pos) {
        return reminders.get(pos);
    }

    /**
     * Holds reminder ids, not programme ids, for deletions still in flight.
     */
    private final Set<Integer> pendingRemoves = Sets.newHashSet();

    public boolean isRemoving(int id) {
        return pendingRemoves.contains(id);
    }

    /**
     * The argument is a programme id, turned into a reminder id through remindersMap. A programme
     * with no known reminder, or one whose reminder is already being removed, is ignored.
     */
    public void remove(Integer liveEpgProgrammeId, boolean noErrors) {
        if (!remindersMap.containsKey(liveEpgProgrammeId))
            return;
        int reminderId = remindersMap.get(liveEpgProgrammeId);

        if (isRemoving(reminderId))
            return;
        dirty = true;

        pendingRemoves.add(reminderId);
        // RemoveStarted carries the programme id, while the pending set holds the reminder id.
        bus.post(new RemoveStarted(liveEpgProgrammeId));
        removeInBkg(reminderId, liveEpgProgrammeId, noErrors);
    }

    @Background
    protected void removeInBkg(int id, Integer liveEpgProgrammeId, boolean noError) {
        try {
            client.getApi().deleteReminder(id);
            onReminderDeleted(id, liveEpgProgrammeId);
        } catch (ApiException e) {
            onDeleteFailed(id, e, noError);
        }
    }

    @UiThread
    protected void onDeleteFailed(int id, ApiException e, boolean noError) {
        // If an update cleared the pending set in the meantime, the failure is ignored.
        if (!isRemoving(id))
            return;
        pendingRemoves.remove(id);
        notifyItemStateChanged(id);
        // Shows a short error toast. With noError false, the list is then reloaded to match the
        // server.
        toastUtils.displayShort("Wystąpił błąd, spróbuj później");

        if (!noError) {
            reload();
        }
    }

    @UiThread
    protected void onReminderDeleted(int id, Integer liveEpgProgrammeId) {
        // A deletion that is no longer pending means an update replaced the list meanwhile, so the
        // list is reloaded instead of patched.
        if (!isRemoving(id)) {
            reload();
            return;
        }

        pendingRemoves.remove(id);
        remindersMap.remove(liveEpgProgrammeId);
        bus.post(new ReminderRemoved(liveEpgProgrammeId));

        // Looked up by programme id. It is -1 when no reminder matches, and then the list is left
        // as is.
        int pos = getReminderPosition(liveEpgProgrammeId);
        if (pos != -1)
            reminders.remove(pos);
        toastUtils.displayShort("Usunięto przypomnienie");
    }

    public int getReminderPosition(int id) {
        // Returns the index of the first reminder whose live programme id equals id, or -1. For
        // example, with programme ids [7, 9], id 9 gives 1 and id 5 gives -1.
        return Iterables.indexOf(reminders, new Predicate<Reminder>() {
            @Override
            public boolean apply(@Nullable Reminder input) {
                return id == input.getLiveEpgProgrammeId();
            }
        });
    }

    /**
     * Ids whose addition is in flight; isAdding checks this set.
     */
    private final Set<Integer> pendingStarts = Sets.newHashSet();

    public boolean isAdding(int id) {
        return pendingStarts.contains(id);
    }

    public void addReminder(int id) {
        addReminder(id, false);
    }

    /**
     * A signed-out user gets the login screen posted instead. An id already being added is
     * ignored.
     */
    public void addReminder(int id,boolean noErrors) {
        if (!loginManager.isLoggedIn()) {
            bus.post(new MainActivity.ShowLoginScreen());
            return;
        }

        if (isAdding(id))
            return;

        dirty = true;
        pendingStarts.add(id);
        notifyItemStateChanged(id);
        addInBkg(id, noErrors);
    }

    @Background
    protected void addInBkg(int id, boolean noError) {
        try {
            Reminder reminder = client.getApi().addReminder(id, "");
            onReminderAdded(id, reminder);
        } catch (ApiException e) {
            onAddFailed(id, e, noError);
        }
    }

    @UiThread
    protected void onAddFailed(int id, ApiException e, boolean noError) {
        // Clears the pending flag, posts the per-item event and shows a long error toast. The list
        // is not reloaded.
        pendingStarts.remove(id);
        notifyItemStateChanged(id);
        toastUtils.displayLong("Nie udało się dodać przypomnienia");
    }

    @UiThread
    protected void onReminderAdded(int id, Reminder reminder) {
        pendingStarts.remove(id);
        // Adds the new reminder to both the map and the list before posting StateChanged and the
        // per-item event for id.
        remindersMap.put(reminder.getLiveEpgProgrammeId(), reminder.getId());
        reminders.add(reminder);
        notifyStateChanged();
        notifyItemStateChanged(id);
        toastUtils.displayShort("Przypomnienie zostało dodane");
    }

    private void notifyItemStateChanged(int id) {
        // The position comes from getReminderPosition, so it is -1 when no reminder has id as its
        // live programme id.
        bus.post(new ReminderStateChanged(id, getReminderPosition(id)));
    }

    public void loadIfNeeded() {
        if (isLoading())
            return;
        // An empty list also triggers a fetch even when nothing is dirty, so a user with no
        // reminders refetches on every call.
        if (reminders.isEmpty() || dirty) {
            reload();
        }
    }

    public void ensureLoaded() {
        if (isLoading())
            return;
        // Unlike loadIfNeeded, only the dirty flag counts here, and the reload runs without error
        // prompts.
        if (dirty) {
            reload(true);
        }

    }

    public boolean hasReminderForProgram(int programId) {
        return remindersMap.containsKey(programId);
    }

    public boolean hasNoData() {
        return !isLoading() && noData;
    }

    public void remove(int id) {
        // Boxes the id so the call reaches the Integer overload with errors shown.
        remove(Integer.valueOf(id), false);
    }

    /**
     * Posted whenever the list or the loading state changes.
     */
    public class StateChanged
    {

    }

    /**
     * Carries an id and its current list position, which is -1 when it is absent.
     */
    public class ReminderStateChanged
    {
        private final int id;
        private final int position;

        public ReminderStateChanged(int id, int position) {
            this.id = id;
            this.position = position;
        }

        public int getId() {
            return id;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Carries the programme id of a removal that has just been started.
     */
    public class RemoveStarted
    {
        private final int id;

        public RemoveStarted(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Posted after a successful delete, carrying the programme id.
     */
    public class ReminderRemoved
    {
        private final int id;

        public ReminderRemoved(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
