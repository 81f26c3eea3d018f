/*
 * Caches the recommended EPG programs for each program id and serves them through the count and
 * index lookups of RecommendationProvider. loadRecommendations marks an id Loading, posts Changed
 * and starts a background fetch from the REST API. A result is stored as Loaded through
 * updateProduct. On ApiException the entry is removed through onLoadError, and both paths post
 * Changed again. Subscribers therefore see up to two events per load: one when loading starts and
 * one when it ends.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;

import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.EpgProgramRecommendations;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class EpgProgramRecommendationsManager implements RecommendationProvider {

    @Bean
    protected RestClient client;
    @Bean
    protected EventBus bus;

    enum ProductState {
        Loading, Loaded
    }

    private class ProductRecommendationsLoader {

        private ProductState state;
        EpgProgramRecommendations productDetails;

        ProductRecommendationsLoader() {
            state = ProductState.Loading;
        }

        ProductRecommendationsLoader(EpgProgramRecommendations productDetails) {
            this.productDetails = productDetails;
            state = ProductState.Loaded;
        }

        public ProductState getState() {
            return state;
        }

        public EpgProgramRecommendations getProductDetails() {
            return productDetails;
        }

        public boolean isLoading() {
            return state == ProductState.Loading;
        }

        public boolean isLoaded() {
            return state == ProductState.Loaded;
        }
    }

    /**
     * Maps program id to its entry. An absent id was either never requested or its last request
     * failed.
     */
    private final Map<Integer, ProductRecommendationsLoader> products = Maps.newHashMap();

    @Override
    public boolean isLoaded(int productId) {
        if (!products.containsKey(productId)) {
            return false;
        }
        return products.get(productId).isLoaded();
    }

    public EpgProgramRecommendations getRecommendations(int productId) {
        return products.get(productId).getProductDetails();
    }

    /**
     * Returns 0 both for an unknown id and while loading, so a list can be sized before data
     * arrives. For example, a Loaded entry with 5 recommendations gives 5.
     */
    @Override
    public int getCount(int productId) {
        if (isLoaded(productId)) {
            return getRecommendations(productId).size();
        }
        return 0;
    }

    @Override
    public EpgProgram getRecommendation(int productId, int index) {
        return getRecommendations(productId).get(index);
    }

    public boolean isLoading(int productId) {
        if (!products.containsKey(productId)) {
            return false;
        }
        return products.get(productId).isLoading();
    }

    @Override
    @SupposeUiThread
    public void loadRecommendations(int productId) {
        // A second request for an id that is still Loading is ignored, so at most one fetch per id
        // runs at a time.
        if (isLoading(productId)) {
            Timber.e("already loading product details, id " + productId);
            return;
        }
        // The Loading entry is stored before the fetch starts, so isLoading blocks duplicates and
        // the first Changed event already reports loading.
        products.put(productId, new ProductRecommendationsLoader());
        notifyChanged(productId);
        loadProductInBkg(productId);
    }

    /**
     * Runs off the UI thread and catches only ApiException. Both outcomes are handed to UI-thread
     * methods instead of writing the map here.
     */
    @Background
    protected void loadProductInBkg(int productId) {
        try {
            updateProduct(productId, client.getApi().getEpgProgrammeRecommendations(productId));
        } catch (ApiException e) {
            onLoadError(productId, e);
        }
    }

    @UiThread
    protected void onLoadError(int productId, ApiException e) {
        // Removing the entry instead of storing an error state means the next loadRecommendations
        // call starts a fresh fetch.
        products.remove(productId);
        notifyChanged(productId);
    }

    @UiThread
    protected void updateProduct(int productId, EpgProgramRecommendations recommendations) {
        products.put(productId, new ProductRecommendationsLoader(recommendations));
        notifyChanged(productId);
    }

    private void notifyChanged(int productId) {
        bus.post(new Changed(productId));
    }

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
