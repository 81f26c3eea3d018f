/*
 * Singleton subclass of ReminderManager that supplies its collaborators and moves each worker and
 * callback method onto the right thread. The first getInstance_ call builds the instance from the
 * application context, fills every injected field and then calls setup, which registers it on the
 * bus. The six result callbacks are posted to the UI thread, and the three API methods run on the
 * background executor. notifyStateChanged checks that it is on the UI thread before posting.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Reminder;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ReminderManager_
    extends ReminderManager
{
    private Context context_;
    /**
     * Created lazily and never reset, so all callers share one reminder cache.
     */
    private static ReminderManager_ instance_;

    private ReminderManager_(Context context) {
        context_ = context;
    }

    public static ReminderManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Any active view-change notifier is set aside while the instance is built, then
            // restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, so this long-lived instance does not hold a
            // caller's Activity.
            instance_ = new ReminderManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        // setup runs last because it registers through bus, which must already be assigned above.
        setup();
    }

    protected void onLoadFailure(final long requestId, final ApiException e, final boolean noErrors) {
        // Posted with no delay, and the background task does not wait. The parent's requestId
        // check therefore runs against the id current when the post executes, not when the failure
        // happened.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReminderManager_.super.onLoadFailure(requestId, e, noErrors);
            }
        }, 0);

    }

    protected void update(final long requestId, final List<Reminder> reminders, final Map<Integer, Integer> remindersMap) {
        // The fetched list and map reach the parent's update on the UI thread, where the cached
        // collections are replaced.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReminderManager_.super.update(requestId, reminders, remindersMap);
            }
        }, 0);

    }

    protected void onDeleteFailed(final int id, final ApiException e, final boolean noError) {
        // These two deletion callbacks run on the UI thread, the same thread as the other
        // callbacks that change pendingRemoves and the list.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReminderManager_.super.onDeleteFailed(id, e, noError);
            }
        }, 0);

    }

    protected void onReminderDeleted(final int id, final Integer liveEpgProgrammeId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReminderManager_.super.onReminderDeleted(id, liveEpgProgrammeId);
            }
        }, 0);

    }

    protected void onAddFailed(final int id, final ApiException e, final boolean noError) {
        // The addition callbacks change pendingStarts, the map and the list on the UI thread as
        // well.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReminderManager_.super.onAddFailed(id, e, noError);
            }
        }, 0);

    }

    protected void onReminderAdded(final int id, final Reminder reminder) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReminderManager_.super.onReminderAdded(id, reminder);
            }
        }, 0);

    }

    protected void loadInBkg(final long requestId, final boolean noErrors) {
        // Runs the fetch on the background executor. The parent catches ApiException, and any
        // other Throwable is forwarded to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReminderManager_.super.loadInBkg(requestId, noErrors);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });

    }

    protected void removeInBkg(final int id, final Integer liveEpgProgrammeId, final boolean noError) {
        // Same background pattern, used for the delete call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReminderManager_.super.removeInBkg(id, liveEpgProgrammeId, noError);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });

    }

    protected void addInBkg(final int id, final boolean noError) {
        // Same background pattern, used for the add call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReminderManager_.super.addInBkg(id, noError);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });

    }

    protected void notifyStateChanged() {
        // Fails when called off the UI thread, so a StateChanged post from a background method
        // surfaces as an error instead.
        BackgroundExecutor.checkUiThread();
        super.notifyStateChanged();
    }

}
