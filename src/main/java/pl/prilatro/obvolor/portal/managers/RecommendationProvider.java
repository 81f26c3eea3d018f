/*
 * Contract for loading and reading per-product recommendation lists by index after loading
 * finishes.
 */
package pl.prilatro.obvolor.portal.managers;

import pl.prilatro.obvolor.portal.models.Product;

public interface RecommendationProvider {
	
	public boolean isLoaded(int productId);
	
	public void loadRecommendations(int productId);
	
	public int getCount(int productId);
	
	public Product getRecommendation(int productId, int index);
	

}
