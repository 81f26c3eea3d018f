/*
 * Builds a RemindersAdapterV for a given context. init_ fills each collaborator from its
 * getInstance_ factory. It sets activity only when the context is an Activity; otherwise it logs a
 * warning and leaves activity null. It then calls setup, which turns on stable ids.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RemindersAdapterV_
    extends RemindersAdapterV {

    private Context context_;

    private RemindersAdapterV_(Context context) {
        context_ = context;
        init_();
    }

    public static RemindersAdapterV_ getInstance_(Context context) {
        return new RemindersAdapterV_(context);
    }

    private void init_() {
        timeProvider = CurrentTimeProvider_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("RemindersAdapterV_", "Due to Context class "+ context_.getClass().getSimpleName() +", the @RootContext Activity won't be populated");
        }
        setup();
    }

    /**
     * Swaps in the new context and reruns the whole wiring, setup included.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
