/*
 * Builds an ActionHelper by hand, and each getInstance_ call returns a new instance. init_ sets
 * the bus to the shared EventBus_ instance. It sets the activity only when the context is a
 * MainActivity; otherwise only a warning is logged. rebind reruns this wiring for a new context.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.activities.MainActivity;

public final class ActionHelper_
        extends ActionHelper {

    private Context appContext;

    private ActionHelper_(Context context) {
        appContext = context;
        init_();
    }

    public static ActionHelper_ getInstance_(Context context) {
        return new ActionHelper_(context);
    }

    private void init_() {
        bus = EventBus_.getInstance_(appContext);
        if (appContext instanceof MainActivity) {
            activity = ((MainActivity) appContext);
        } else {
            Log.w("ActionHelper_", "Due to Context class " + appContext.getClass().getSimpleName() + ", the @RootContext MainActivity won't be populated");
        }
    }

    public void rebind(Context context) {
        appContext = context;
        init_();
    }
}
