/*
 * Singleton subclass of ReminderStarter. It fills its fields from the application context and
 * registers on the bus through setup. processReminder is rerouted to the UI thread and
 * showReminderInBkg to the background executor.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Reminder;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class ReminderStarter_
    extends ReminderStarter
{
    private Context context_;
    private static ReminderStarter_ instance_;

    private ReminderStarter_(Context context) {
        context_ = context;
    }

    public static ReminderStarter_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, so no Activity is held by this long-lived
            // instance.
            instance_ = new ReminderStarter_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        appStateController = AppStateController_.getInstance_(context_);
        // The root context is the application context, which is why the parent adds the new-task
        // flag before starting the activity.
        context = context_;
        // Must follow the assignments above, as setup registers through bus.
        setup();
    }

    protected void processReminder(final Reminder reminder) {
        // Posted to the UI thread, so the activity start happens on the main thread after the
        // background fetch returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReminderStarter_.super.processReminder(reminder);
            }
        }, 0);

    }

    protected void showReminderInBkg(final String reminderID) {
        // The parent catches ApiException, and any other Throwable is sent to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReminderStarter_.super.showReminderInBkg(reminderID);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });

    }

}
