/*
 * Creates the single RestClient on first use and injects its preferences, strings, login,
 * app-state and toast dependencies from the application context. It then runs setup, which builds
 * the ApiConnector. Its getApi override throws when called on the main thread.
 */
package pl.prilatro.obvolor.portal.network;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RestClient_
    extends RestClient {
    private Context context_;
    private static RestClient_ instance_;

    private RestClient_(Context context) {
        context_ = context;

    }

    public static RestClient_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view notifier is swapped out during construction and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so an Activity passed in
            // is not retained by the singleton.
            instance_ = new RestClient_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * setup runs last because createNewInstance reads preferencesManager, strings and
     * loginManager.
     */
    private void init_() {
        preferencesManager = new PreferencesManager_(context_);
        strings = Strings_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        appStateController = AppStateController_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        context = context_;
        setup();
    }

    @Override
    public ApiConnector getApi() {
        BackgroundExecutor.checkBgThread();
        return super.getApi();
    }

}
