/*
 * EpgProvider variant that always requests the live list with the fixed arguments 0, 500 and null
 * and posts its own Updated event. The response or error is passed to update or onLoadError
 * together with the request id. Any SelectionChanged event from the category provider triggers
 * reload. getSince and getTill both return 0.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;

@EBean(scope = EBean.Scope.Singleton)
class AllEpgProvider extends EpgProvider {

    @Override
    protected void notifyChanged() {
        bus.post(new Updated());
    }

    @Override
    @Background
    protected void loadInBackground(List<String> categories, long reqId) {
        try {
            // The categories parameter is not used, so the request is the same whatever is
            // selected.
            Epgs response = client.getApi().getLiveList(0, 500, null);
            update(response, reqId);
        } catch (ApiException e) {
            onLoadError(e, reqId);
        }
    }

    /**
     * Subscribed on the shared bus, so this reload fires on every selection change.
     */
    @Subscribe
    public void onCategorySelectionChanged(EpgCategoryProvider.SelectionChanged sc) {
        reload();
    }

    @Override
    protected long getSince() {
        return 0;
    }

    @Override
    protected long getTill() {
        return 0;
    }

    public class Updated {
    }

}
