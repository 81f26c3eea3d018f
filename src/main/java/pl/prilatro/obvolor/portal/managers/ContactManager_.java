/*
 * Singleton subclass of ContactManager that injects its collaborators and decides where each step
 * runs. sendInBkg runs on a background executor, and the onSuccess and onError outcomes are posted
 * to the UI thread, where the flags change and the toast is shown.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.ContactForm;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ContactManager_
    extends ContactManager
{

    private static ContactManager_ instance_;
    private Context context_;

    private ContactManager_(Context context) {
        context_ = context;
    }

    /**
     * Stores the application context, which init_ also assigns to context for the device-id lookup
     * in send. The view-change notifier is cleared during construction and restored afterwards.
     */
    public static ContactManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ContactManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        loginManager = LoginManager_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        context = context_;
    }

    /**
     * Posted to the main looper with no delay, so the toast and the flag updates happen on the UI
     * thread even though the failure was caught in a background task.
     */
    protected void onError(final ApiException e, final ContactForm form) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ContactManager_.super.onError(e, form);
            }

        }
        , 0);
    }

    protected void onSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ContactManager_.super.onSuccess();
            }

        }
        , 0);
    }

    @Override
    protected void sendInBkg(final ContactForm form) {
        // Throwables other than the ApiException the base method handles go to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ContactManager_.super.sendInBkg(form);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
