/*
 * A final subclass of ErrorManager that supplies the single shared instance built from the
 * application context and injects the Strings, EventBus, ToastUtils and LoginManager singletons.
 * It makes the three- and four-argument onError overloads throw when called off the UI thread. The
 * two-argument overload is not overridden here, but it reaches the checked four-argument version
 * through the base class's call.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ErrorManager_
    extends ErrorManager
{

    private Context context_;
    private static ErrorManager_ instance_;

    private ErrorManager_(Context context) {
        context_ = context;
    }

    public static ErrorManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view-change notifier is detached while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ErrorManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        strings = Strings_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
    }

    @Override
    public void onError(final Object who, final ApiException e, final String defaultErrorText, final ErrorRetry errorRetry) {
        // The check runs before the base method, so logout, event posting and dispatching do not
        // start off the UI thread.
        BackgroundExecutor.checkUiThread();
        super.onError(who, e, defaultErrorText, errorRetry);
    }

    @Override
    public void onError(final Object who, final ApiException e, final String defaultErrorText) {
        // The base three-argument method calls the overridden four-argument one, so the thread
        // check runs twice on this path.
        BackgroundExecutor.checkUiThread();
        super.onError(who, e, defaultErrorText);
    }

}
