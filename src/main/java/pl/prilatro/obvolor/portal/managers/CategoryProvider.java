/*
 * Read and selection operations that a category list offers its users: the loaded categories, a
 * slug-based selection and an on-demand load.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.List;

import pl.prilatro.obvolor.portal.models.Category;

public interface CategoryProvider
{
	List<Category> getAllCategories();
	List<String> getSelectedCategory();
	void toggleSelection(String category);
	boolean isSelected(String category);
	int countCategories();
	Category getCategory(int position);
	boolean hasSelection();
	void loadIfNeeded();
}
