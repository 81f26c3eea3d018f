/*
 * Programme search that pages through server results using the given offset and limit. It reports
 * the server's total match count alongside each page. Lookup by id scans the products already
 * loaded into the manager.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.EpgProductList;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.network.SortOptions;

@EBean(scope = EBean.Scope.Singleton)
public class SearchEpgManager extends SearchManager<EpgProgram> {

    SortOptions sortBy;

    @Override
    public void setSortBy(SortOptions sort) {
        sortBy = sort;
    }

    @Override
    SearchManager<EpgProgram>.Result search(int from, int limit, String phrase) {
        EpgProductList epgs = client.getApi().searchEpg(from, limit, phrase);
        // The total comes from the response meta, not from the page size; for example, a 20-item
        // page out of 95 matches reports 95.
        return new Result(epgs.getEpgs().getItems(), epgs.getEpgs().getMeta().getTotalCount());
    }

    @Override
    public void reloadIfNeeded() {

    }

    @Override
    protected void notifyChanged() {
        bus.post(new Updated());
    }

    public EpgProgram getProductById(int id) {
        // Linear scan over loaded products. An id not loaded yet throws RuntimeException rather
        // than returning null, so callers should pass only ids taken from shown results.
        for (EpgProgram product : products) {
            if (id == product.getId()) {
                return product;
            }
        }

        throw new RuntimeException("No such product, id=" + id);
    }

    @Override
    protected String getTag() {
        return "epg search: ";
    }

    public class Updated {
    }

}
