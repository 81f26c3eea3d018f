/*
 * Creates an AgreementsAdapter for a given Context and fills its event bus from that context;
 * rebind swaps in a new context and fills the bus again.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;

import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class AgreementsAdapter_
    extends AgreementsAdapter
{

    private Context context_;

    private AgreementsAdapter_(Context context) {
        context_ = context;
         init_();
    }

    /**
     * Each call builds a new adapter rather than returning a shared one.
     */
    public static AgreementsAdapter_ getInstance_(Context context) {
        return new AgreementsAdapter_(context);
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
