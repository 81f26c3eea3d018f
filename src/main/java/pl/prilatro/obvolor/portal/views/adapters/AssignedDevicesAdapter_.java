/*
 * Creates an AssignedDevicesAdapter for a Context and fills its event bus and string formatter
 * from it; rebind replaces the context and fills both again.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;

import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class AssignedDevicesAdapter_
    extends AssignedDevicesAdapter
{

    private Context context_;

    private AssignedDevicesAdapter_(Context context) {
        context_ = context;
         init_();
    }

    public static AssignedDevicesAdapter_ getInstance_(Context context) {
        return new AssignedDevicesAdapter_(context);
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
