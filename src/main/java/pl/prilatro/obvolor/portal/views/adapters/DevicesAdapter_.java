/*
 * Creates a DevicesAdapter for a Context, fills its device provider, login manager, string
 * formatter, event bus and context from it, and then calls setup. setup must come last because it
 * reads the context to get this device's id. rebind repeats the whole sequence, so the id is read
 * again from the new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;

import pl.prilatro.obvolor.portal.managers.DevicesProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class DevicesAdapter_
    extends DevicesAdapter
{

    private Context context_;

    private DevicesAdapter_(Context context) {
        context_ = context;
         init_();
    }

    public static DevicesAdapter_ getInstance_(Context context) {
        return new DevicesAdapter_(context);
    }

    private void init_() {
        devicesProvider = DevicesProvider_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        context = context_;
        setup();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
