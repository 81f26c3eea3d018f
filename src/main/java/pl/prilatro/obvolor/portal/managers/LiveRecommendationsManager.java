/*
 * Loads and caches live recommendation lists per product id, fetched from the REST API and
 * filtered by noProgramFix. Each product id maps to a loader that is either Loading or Loaded, and
 * a failed fetch removes the entry, so such an id reads as neither. loadRecommendations puts a
 * Loading entry, posts Changed and starts a background request; its result or error comes back on
 * the UI thread, replaces or removes the entry and posts Changed again. Every change to the map is
 * made on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.NoProgramFix;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class LiveRecommendationsManager implements RecommendationProvider {
    @Bean
    protected EventBus bus;

    @Bean
    protected RestClient client;

    @Bean
    protected NoProgramFix noProgramFix;

    private final Map<Integer, ProductRecommendationsLoader> products = Maps.newHashMap();

    @Override
    public boolean isLoaded(int productId) {
        if(!products.containsKey(productId))
            return false;
        return products.get(productId).isLoaded();
    }

    public List<Epg> getRecommendations(int productId) {
        // Callers must check isLoaded first: for an id with no entry get returns null, and a
        // Loading entry holds a null list.
        return products.get(productId).getProductDetails();
    }

    @Override
    public int getCount(int productId) {
        if(isLoaded(productId))
            return getRecommendations(productId).size();
        return 0;
    }

    @Override
    public Product getRecommendation(int productId, int index) {
        // index must be below getCount(productId); the returned Epg is handed out as a Product.
        return getRecommendations(productId).get(index);
    }

    public boolean isLoading(int productId) {
        if(!products.containsKey(productId))
            return false;
        return products.get(productId).isLoading();
    }

    @Override
    @SupposeUiThread
    public void loadRecommendations(int productId) {
        // Only a request already in flight is dropped; a Loaded or absent entry is replaced, so
        // calling this again reloads the product.
        if(isLoading(productId)) {
            Timber.e("already loading product details, id " + productId);
            return;
        }
        products.put(productId, new ProductRecommendationsLoader());
        // Subscribers see the Loading state before the request starts.
        notifyChanged(productId);
        loadProductInBkg(productId);
    }

    @Background
    protected void loadProductInBkg(int productId) {
        try {
            List<Epg> details = client.getApi().getLiveRecommendations(productId);
            updateProduct(productId, details);
        } catch (ApiException e) {
            onLoadError(productId, e);
        }
    }

    @UiThread
    protected void onLoadError(int productId, ApiException e) {
        // Removing the entry instead of storing a failed state makes isLoading false, so the
        // product can be requested again.
        products.remove(productId);
        notifyChanged(productId);
    }


    @UiThread
    protected void updateProduct(int productId, List<Epg> details) {
        // The filtered list replaces the Loading entry put by loadRecommendations.
        products.put(productId, new ProductRecommendationsLoader(noProgramFix.removeUnavailable(details)));
        notifyChanged(productId);
    }

    @SupposeUiThread
    protected void notifyChanged(int productId) {
        bus.post(new Changed(productId));
    }

    enum ProductState {
        Loading,
        Loaded;
    }

    private class ProductRecommendationsLoader {
        private ProductState state;
        List<Epg> productDetails;

        ProductRecommendationsLoader() {
            this.state = ProductState.Loading;
        }

        ProductRecommendationsLoader(List<Epg> details) {
            this.productDetails = details;
            this.state = ProductState.Loaded;
        }

        public ProductState getState() {
            return state;
        }

        public List<Epg> getProductDetails() {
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
     * Carries the product id so subscribers can ignore updates for other products.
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
