/*
 * Caches programme details per id and fetches them over the REST API. loadDetails stores a Loading
 * entry, posts Changed, then starts the background fetch. On success the entry becomes Loaded. On
 * failure it is removed and the error goes to ErrorManager with a retry that calls loadDetails
 * again. Every change to the map is followed by a Changed event on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;

import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ProgramDetailsManager {
	
	@Bean protected RestClient client;
	
	@Bean protected EventBus bus;

	@Bean protected ErrorManager errorManager;
	
	@Bean protected Strings strings;

	/**
	 * An absent id means never requested or last load failed. Present entries are either Loading
	 * or Loaded.
	 */
	private final Map<Integer, ProductLoader> products = Maps.newHashMap();
	
	public boolean isLoaded(int productId) {
		if (!products.containsKey(productId)) {
			return false;
		}
		return products.get(productId).isLoaded();
	}

	/**
	 * Precondition: isLoaded(productId) must be true. With no entry, products.get returns null and
	 * this call throws NullPointerException. While loading, it returns null details.
	 */
	public EpgProgram get(int productId) {
		return products.get(productId).getProductDetails();
	}

	public boolean isLoading(int productId) {
		if (!products.containsKey(productId)) {
			return false;
		}
		return products.get(productId).isLoading();
	}

	@SupposeUiThread
	public void loadDetails(int productId) {
		if (isLoading(productId)) {
			Timber.e("already loading product details, id " + productId);
			return;
		}
		products.put(productId, new ProductLoader());
		notifyChanged(productId);
		loadProductInBkg(productId);
	}

	@Background
	protected void loadProductInBkg(int productId) {
		try {
			// Any ApiException from the fetch is routed to onLoadError. Other exceptions propagate
			// out of this method.
			updateProduct(client.getApi().getProgramDetails(productId));
		} catch (ApiException e) {
			onLoadError(productId, e);
		}
	}
	
	@UiThread
	protected void onLoadError(final int productId, ApiException e) {
		// Removing the entry instead of marking it failed makes both isLoading and isLoaded return
		// false, so the retry below passes the busy check in loadDetails.
		products.remove(productId);
		notifyChanged(productId);
		
		errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
			@Override
			public void retry() {
				loadDetails(productId);
			}
		});
	}
	
	@UiThread
	protected void updateProduct(EpgProgram result) {
		// The entry is keyed by the id carried in the server result, not by the id that was
		// requested.
		products.put(result.getId(), new ProductLoader(result));
		notifyChanged(result.getId());
	}

	@SupposeUiThread
	protected void notifyChanged(int productId) {
		bus.post(new Changed(productId));
	}

	/**
	 * Listeners read getId to filter events for the programme they display.
	 */
	public class Changed {

		int id;
		
		public Changed(int id) {
			super();
			this.id = id;
		}

		public int getId() {
			return id;
		}
		
	}
	
	/**
	 * Pairs a load state with the details. The no-arg constructor marks an in-flight load, and the
	 * other constructor holds the finished result.
	 */
	private class ProductLoader {
		private ProductState state;
		private EpgProgram productDetails;

		ProductLoader() {
			state = ProductState.Loading;
		}

		ProductLoader(EpgProgram productDetails) {
			this.productDetails = productDetails;
			state = ProductState.Loaded;
		}

		public ProductState getState() {
			return state;
		}

		public EpgProgram getProductDetails() {
			return productDetails;
		}

		public boolean isLoading() {
			return state == ProductState.Loading;
		}

		public boolean isLoaded() {
			return state == ProductState.Loaded;
		}
	}

	enum ProductState {
		Loading, Loaded
	}
	
}
