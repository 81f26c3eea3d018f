/*
 * Builds a SettingsAdapter for a context. init_ creates a new PreferencesManager_ on that context
 * and takes the other collaborators from their getInstance_ factories. It fills activity only when
 * the context is an Activity; otherwise it logs a warning and leaves activity null. It always
 * stores the context, then calls setup. Because setup runs update, the six settings rows exist and
 * are reported as changed before getInstance_ returns.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class SettingsAdapter_
    extends SettingsAdapter {

    private Context context_;

    private SettingsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SettingsAdapter_ getInstance_(Context context) {
        return new SettingsAdapter_(context);
    }

    private void init_() {
        preferencesManager = new PreferencesManager_(context_);
        recordingsManager = RecordingsManager_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        restClient = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("SettingsAdapter_", "Due to Context class "+ context_.getClass().getSimpleName() +", the @RootContext Activity won't be populated");
        }
        context = context_;
        setup();
    }

    /**
     * Rebinding repeats the whole wiring, so a fresh PreferencesManager_ is made and the item list
     * is rebuilt for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
