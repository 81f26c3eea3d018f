/*
 * Keeps program detail records keyed by product id and fetches missing ones from the live-details
 * API. loadDetails runs on the UI thread: it stores a Loading placeholder, posts Changed, and
 * starts loadProductInBkg. The background fetch passes the result through noProgramFix and hands
 * it to updateProduct or onLoadError, both of which run on the UI thread. Success replaces the
 * entry with a Loaded record, and failure shows a toast and removes the entry. Each state change
 * posts Changed with the id, so listeners re-read isLoading, isLoaded and getProductDetails.
 */
package pl.prilatro.obvolor.portal.managers;

import android.support.annotation.Nullable;

import com.google.common.collect.Maps;

import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.NoProgramFix;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class EpgDetailsManager {

    enum ProductState { Loading, Loaded }

    /**
     * Pairs a load state with the fetched details. A placeholder built with no arguments is
     * Loading and has null details until it is replaced.
     */
    private class ProductLoader {

        private ProductState state;

        Epg productDetails;

        ProductLoader() {
            this.state = ProductState.Loading;
        }

        ProductLoader(Epg productDetails) {
            this.productDetails = productDetails;
            state = ProductState.Loaded;
        }

        public ProductState getState() {
            return state;
        }

        public Epg getProductDetails() {
            return productDetails;
        }

        public boolean isLoading() {
            return state == ProductState.Loading;
        }

        public boolean isLoaded() {
            return state == ProductState.Loaded;
        }
    }

    @Bean
    protected EventBus bus;

    @Bean
    protected RestClient client;

    /**
     * An absent key means the details were never requested or the last fetch failed. The writes to
     * this map happen in loadDetails, updateProduct and onLoadError, all on the UI thread.
     */
    private final Map<Integer, ProductLoader> products = Maps.newHashMap();

    public boolean isLoaded(int productId) {
        if(!products.containsKey(productId)) return false;

        return products.get(productId).isLoaded();
    }

    @Nullable
    public Epg getProductDetails(int productId) {
        // Returns null both for unknown ids and while the entry is still a Loading placeholder.
        if(!products.containsKey(productId)) return null;

        return products.get(productId).getProductDetails();
    }

    public boolean isLoading(int productId) {
        if(!products.containsKey(productId)) return false;

        return products.get(productId).isLoading();
    }

    @SupposeUiThread
    public void loadDetails(int productId) {
        // A second request while a fetch is in flight is dropped. A Loaded entry is not checked,
        // so calling again refetches and briefly turns it back into Loading.
        if(isLoading(productId)) {
            Timber.e("already loading product details, id " + productId);
            return;
        }

        products.put(productId, new ProductLoader());
        notifyChanged(productId);

        loadProductInBkg(productId);
    }

    @Bean
    protected NoProgramFix noProgramFix;

    @Background
    void loadProductInBkg(int productId) {
        try {
            // Only ApiException is caught below. Any other throwable reaches the default
            // uncaught-exception handler through the background wrapper.
            Epg product = client.getApi().getLiveDetails(productId).getLive();
            product = noProgramFix.fill(product);

            updateProduct(product);
        } catch (ApiException e) {
            onLoadError(productId, e);
        }
    }

    @Bean
    ToastUtils toastUtils;

    @UiThread
    void onLoadError(int productId, ApiException e) {
        toastUtils.displayShort("Nie udało się pobrać opisu");
        // Removing the entry makes isLoading false, so a later loadDetails call may retry.
        products.remove(productId);
        notifyChanged(productId);
    }

    @UiThread
    void updateProduct(Epg product) {
        // The record is stored under the id carried by the returned Epg, not the id that was
        // requested.
        products.put(product.getId(), new ProductLoader(product));

        notifyChanged(product.getId());
    }

    private void notifyChanged(int productId) {
        bus.post(new Changed(productId));
    }

    /**
     * Carries only the product id. Listeners read the new state back from the manager.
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
