/*
 * Defines a paged, sortable source of products: callers page with loadMore, read items, and poll
 * idle, loading and error state.
 */
package pl.prilatro.obvolor.portal.managers;

import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.network.SortOptions;

public interface ProductProvider {

	/**
	 * Page size constant available to implementations.
	 */
	public static final int MAX_RESULTS = 50;
	
	public int countProducts();
	
	public boolean isIdle();
	
	public boolean isLoadingNew();
	
	public boolean hasError();
	
	public void loadMore();
	
	public Product getProduct(int productId);
	
	public void setSortBy(SortOptions sortBy);
	
	public void reset();
	
	public void reloadIfNeeded();
	
	public String getError();
}
