/*
 * Keeps a per-program cache of EPG program details keyed by program id, with each entry marked
 * Loading or Loaded, and posts a Changed event carrying the id on the event bus after every
 * change. loadDetails stores details the caller already has. updateProduct stores details under
 * the object's own id, and onLoadError drops the entry and shows a short toast. The map has no
 * locking: loadDetails is marked to run on the UI thread, and the other two mutators are annotated
 * to run there, so writes happen on that one thread.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;

import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.EpgProgramDetails;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class EpgProgramDetailsManager {

    @Bean
    ToastUtils toastUtils;
    @Bean
    RestClient client;
    @Bean
    EventBus bus;

    enum ProductState {
        Loading, Loaded
    }

    /**
     * Holds one cache entry. The no-argument constructor makes a Loading entry with no details,
     * and the other constructor makes a Loaded entry.
     */
    private class ProductLoader {

        private ProductState state;
        EpgProgramDetails productDetails;

        ProductLoader() {
            state = ProductState.Loading;
        }

        ProductLoader(EpgProgramDetails productDetails) {
            this.productDetails = productDetails;
            state = ProductState.Loaded;
        }

        public ProductState getState() {
            return state;
        }

        public EpgProgramDetails getProductDetails() {
            return productDetails;
        }

        public boolean isLoading() {
            return state == ProductState.Loading;
        }

        public boolean isLoaded() {
            return state == ProductState.Loaded;
        }
    }

    private final Map<Integer, ProductLoader> products = Maps.newHashMap();

    /**
     * An unknown id counts as not loaded rather than failing.
     */
    public boolean isLoaded(int productId) {
        if (!products.containsKey(productId)) {
            return false;
        }
        return products.get(productId).isLoaded();
    }

    /**
     * HashMap.get returns null for an unknown id, so this throws NullPointerException unless
     * isLoaded was checked first.
     */
    public EpgProgramDetails getProductDetails(int productId) {
        return products.get(productId).getProductDetails();
    }

    public boolean isLoading(int productId) {
        if (!products.containsKey(productId)) {
            return false;
        }
        return products.get(productId).isLoading();
    }

    @SupposeUiThread
    public void loadDetails(int productId, EpgProgramDetails details) {
        // An entry still marked Loading is left alone and the call only logs. Otherwise any
        // existing entry for the id is replaced.
        if (isLoading(productId)) {
            Timber.e("already loading product details, id " + productId);
            return;
        }
        products.put(productId, new ProductLoader(details));
        notifyChanged(productId);
    }

    @UiThread
    void onLoadError(int productId, ApiException e) {
        toastUtils.displayShort("Nie udało się pobrać opisu");
        // Removing the entry makes both isLoaded and isLoading report false again, so a later
        // loadDetails for the id is accepted.
        products.remove(productId);

        notifyChanged(productId);
    }

    @UiThread
    void updateProduct(EpgProgramDetails details) {
        products.put(details.getId(), new ProductLoader(details));
        notifyChanged(details.getId());
    }

    private void notifyChanged(int productId) {
        bus.post(new Changed(productId));
    }

    /**
     * Posted after every change. Subscribers read getId and then query the manager for the new
     * state.
     */
    public class Changed {
        int id;

        public Changed(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
