/*
 * Opens the main screen for a reminder given by id, waiting if the app is not yet operational.
 * fireReminder either fetches the reminder on a background thread at once or stores its id. The
 * next AppStateController.Changed event that finds the app operational fires the stored id and
 * clears it. Once fetched, the reminder's programme id, notify time and channel id go as extras on
 * a launcher intent.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.activities.MainActivity_;
import pl.prilatro.obvolor.portal.models.Reminder;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ReminderStarter
{
    /**
     * Keys of the extras placed on the launch intent by processReminder.
     */
    public static final String PROGRAM_ID = "reminderProgramId";
    public static final String DATE = "reminderDate";
    public static final String CHANNEL_ID = "reminderChannelId";
    @Bean protected EventBus bus;
    @Bean protected RestClient client;
    @Bean protected AppStateController appStateController;
    /**
     * Only one postponed id is kept; a second call while the app is not operational replaces the
     * first.
     */
    private String postponedReminderId;

    @RootContext protected Context context;

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    @Subscribe
    public void onEvent(AppStateController.Changed changed) {
        // TextUtils.isEmpty treats null and an empty id alike, so nothing fires when no reminder
        // is waiting.
        if (appStateController.isOperational() && !TextUtils.isEmpty(postponedReminderId)) {
            log("start postponer remineder");
            fireReminder(postponedReminderId);
            // Cleared after firing, so later state changes do not fire the same reminder again.
            postponedReminderId = null;
        }
    }

    public void fireReminder(String reminderId) {
        if (appStateController.isOperational()) {
            showReminderInBkg(reminderId);
        } else {
            log("app not ready, postpone");
            postponedReminderId = reminderId;
        }
    }

    @Background
    protected void showReminderInBkg(String reminderId) {
        try {
            Reminder reminder = client.getApi().getReminder(reminderId);
            log("Got reminder " + reminder);
            processReminder(reminder);
        } catch (ApiException e) {
            log("get reminder failed");
        }
    }

    @UiThread
    protected void processReminder(Reminder reminder) {

        Intent intent = new Intent(context, MainActivity_.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK allows the start from a context that may not be an Activity. CLEAR_TOP with
        // SINGLE_TOP brings an existing main screen to the front and hands it this intent rather
        // than stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra(PROGRAM_ID, reminder.getLiveEpgProgrammeId());
        intent.putExtra(DATE, reminder.getNotifyAt().getTime());
        intent.putExtra(CHANNEL_ID, reminder.getLiveId());
        log("DEST INTENT: " + intent.toString());

        context.startActivity(intent);
    }

    private void log(String message) {
        Timber.i("REMISTARTER " + message);
    }
}
