/*
 * Keeps per-product lists of assigned devices and removes single devices, both through the API.
 * products maps a product id to a Loader that is Loading while a request runs and Loaded with the
 * response afterwards. On error the entry is removed, so the product reads as neither loading nor
 * loaded. ongoingRemoves holds device uids whose removal is in flight. Requests start on the UI
 * thread, run in the background and report back on the UI thread by posting Changed with the
 * product id or ItemRemoved with the uid.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.DevicesList;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class AssignedDevicesManager {

    @Bean
    protected ErrorManager errorManager;

    @Bean
    protected RestClient client;

    @Bean
    protected EventBus bus;

    @Bean
    protected Strings strings;

    @Bean
    protected PlayerConfigurationManager playerConfigurationManager;

    /**
     * Product id to its current load entry; read and written on the UI thread.
     */
    private final Map<Integer, Loader> products = Maps.newHashMap();

    /**
     * An absent product counts as not loaded, so callers can check here before calling
     * getProductDetails.
     */
    public boolean isLoaded(int productId) {
        if (!products.containsKey(productId))
            return false;
        return products.get(productId).isLoaded();
    }

    /**
     * Requires an entry for the product; returns null while that entry is still Loading.
     */
    public DevicesList getProductDetails(int productId) {
        return products.get(productId).getProductDetails();
    }

    public boolean isLoading(int productId) {
        if (!products.containsKey(productId))
            return false;
        return products.get(productId).isLoading();
    }

    @SupposeUiThread
    public void loadList(final int productId) {
        // Only a load already in flight blocks this call. A Loaded product is replaced by a fresh
        // Loading entry, which drops the cached list until the response arrives.
        if (isLoading(productId)) {
            Timber.e("already loading product details, id " + productId);
            return;
        }
        // The new entry makes isLoading true before the background call starts, so a second call
        // for the same product is refused.
        products.put(productId, new Loader());
        notifyChanged(productId);
        loadProductInBkg(productId);
    }

    @Background
    protected void loadProductInBkg(final int productId) {
        try {
            DevicesList response = client.getApi().getAssignedDevices(productId);
            updateProduct(productId, response);
        } catch (ApiException e) {
            onLoadError(productId, e);
        }
    }

    @UiThread
    protected void onLoadError(final int productId, ApiException e) {
        // Removing the entry lets the retry pass the isLoading guard in loadList.
        products.remove(productId);
        errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                loadList(productId);
            }
        });
        notifyChanged(productId);
    }

    @UiThread
    protected void updateProduct(int productId, DevicesList response) {
        // The response is wrapped in a new Loaded entry that replaces the Loading placeholder.
        products.put(productId, new Loader(response));
        notifyChanged(productId);
    }

    @SupposeUiThread
    protected void notifyChanged(int productId) {
        bus.post(new Changed(productId));
    }

    /**
     * Keyed by device uid alone, not by product, so one uid counts as a single removal across all
     * products.
     */
    protected final Set<String> ongoingRemoves = Sets.newHashSet();

    public boolean isRemoving(String uid) {
        return ongoingRemoves.contains(uid);
    }

    public void remove(int productId, String uid) {
        // A repeated remove for the same uid while the first is in flight is ignored.
        if (isRemoving(uid))
            return;

        ongoingRemoves.add(uid);
        // Changed is posted so listeners can show isRemoving as true for this device.
        notifyChanged(productId);
        removeInBkg(productId, uid);
    }

    @Background
    protected void removeInBkg(int productId, String uid) {
        try {
            client.getApi().removeDevice(productId, uid);
            onDeviceRemoved(productId, uid);
        } catch (ApiException e) {
            // The exception itself is not reported; the failure handler reloads the list instead.
            onDeviceRemoveFailed(productId, uid);
        }
    }

    @UiThread
    protected void onDeviceRemoveFailed(int productId, String uid) {
        // The uid is cleared first, so a new removal of this device can start.
        ongoingRemoves.remove(uid);
        playerConfigurationManager.clearError(productId);

        // Reloads the product so the list matches the server. If a load is already running,
        // loadList only logs and returns.
        loadList(productId);
    }

    @UiThread
    protected void onDeviceRemoved(int productId, String uid) {
        ongoingRemoves.remove(uid);
        playerConfigurationManager.clearError(productId);
        // ItemRemoved is posted on success; Changed is not posted for the product on this path.
        notifyDeviceRemoved(uid);
        // The local list is edited only when a Loaded entry exists. Otherwise the entry is left to
        // whatever the running or next load returns.
        if (isLoaded(productId))
            getProductDetails(productId).removeByUid(uid);
    }

    private void notifyDeviceRemoved(String uid) {
        bus.post(new ItemRemoved(uid));
    }

    enum ProductState {
        Loading,
        Loaded,
        Error
    }

    private class Loader {
        private ProductState state;
        /**
         * Null for an entry created by the no-argument constructor.
         */
        DevicesList productDetails;

        Loader() {
            state = ProductState.Loading;
        }

        Loader(DevicesList productDetails) {
            this.productDetails = productDetails;
            this.state = ProductState.Loaded;
        }

        public ProductState getState() {
            return state;
        }

        public DevicesList getProductDetails() {
            return productDetails;
        }

        public boolean isLoading() {
            return state == ProductState.Loading;
        }

        public boolean isLoaded() {
            return state == ProductState.Loaded;
        }
    }

    public class Changed {
        /**
         * Holds the product id passed to notifyChanged.
         */
        private final int liveId;

        public Changed(int liveId) {
            this.liveId = liveId;
        }

        public int getLiveId() {
            return liveId;
        }
    }

    public class ItemRemoved {
        /**
         * The uid of the device whose removal succeeded.
         */
        private final String uid;

        public ItemRemoved(String uid) {
            this.uid = uid;
        }

        public String getUid() {
            return uid;
        }
    }
}
