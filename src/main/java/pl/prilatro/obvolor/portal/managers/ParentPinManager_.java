/*
 * Concrete singleton form of ParentPinManager. getInstance_ builds one instance on the application
 * context and fills in its collaborating beans. The overrides move each annotated method onto its
 * thread: request methods run the parent body through BackgroundExecutor, and result callbacks are
 * posted to the UI thread through UiThreadExecutor with no delay. notifyChanged first checks that
 * it is running on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class ParentPinManager_ extends ParentPinManager
{
    /**
     * Application context, so the singleton does not hold on to an activity.
     */
    private Context context_;
    /**
     * Created on the first getInstance_ call; later calls ignore their context argument.
     */
    private static ParentPinManager_ instance_;

    private ParentPinManager_(Context context) {
        context_ = context;
    }

    public static ParentPinManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set aside while the bean is built and restored
            // afterwards, so construction does not register with the caller's notifier.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ParentPinManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    /**
     * Each dependency is fetched as its own singleton before the instance is returned.
     */
    private void init_() {
        subscriberDetailManager = SubscriberDetailManager_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
    }

    @Override
    protected void onAdultLockEnableFailed(final ApiException e) {
        // Moves the parent's failure handling onto the UI thread, where loading and events are
        // changed.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ParentPinManager_.super.onAdultLockEnableFailed(e);
            }
        }
        , 0L);
    }

    @Override
    protected void onAdultLockEnabled() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ParentPinManager_.super.onAdultLockEnabled();
            }
        }
        , 0L);
    }

    @Override
    protected void onError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ParentPinManager_.super.onError(e);
            }
        }
        , 0L);
    }

    @Override
    protected void onSuccess(final LockType lockType) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ParentPinManager_.super.onSuccess(lockType);
            }
        }
        , 0L);
    }

    @Override
    protected void enableAdultLockInBkg() {
        // ApiException is handled inside the parent body, so anything caught here is unexpected
        // and goes to the default uncaught-exception handler instead of being lost on the worker
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L,
            "") {
            @Override
            public void execute() {
                try {
                    ParentPinManager_.super.enableAdultLockInBkg();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().
                        uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void unlockInBkg(final String pin, final LockType lockType) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L,
            "") {
            @Override
            public void execute() {
                try {
                    ParentPinManager_.super.unlockInBkg(pin, lockType);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().
                        uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void notifyChanged() {
        // Fails fast when called off the UI thread.
        BackgroundExecutor.checkUiThread();
        super.notifyChanged();
    }

}
