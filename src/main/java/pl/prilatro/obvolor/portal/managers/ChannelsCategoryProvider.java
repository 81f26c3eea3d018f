/*
 * Category provider for live channels. It fetches the live-category list, announces list and
 * selection changes on the event bus as Changed and SelectionChanged, and preloads category images
 * after each update.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

@EBean(scope = EBean.Scope.Singleton)
public class ChannelsCategoryProvider extends BaseCategoryProvider
{
	@Bean
	protected ImageLoaderBridge imageLoaderBridge;

	public class SelectionChanged
	{

	}

	public class Changed
	{

	}

	protected List<Category> loadCategories()
	{
        return client.getApi().loadLiveCategories();
	}

	protected void notifyChanged() {
		bus.post(new Changed());
	}

	protected void notifySelectionChanged() {
		bus.post(new SelectionChanged());
	}

	@UiThread
	void update(List<Category> newCategories)
	{
		super.update(newCategories);

		// Iterates the server list rather than the stored one, so the prepended entry is skipped.
		// Only entries with a non-empty slug have their image preloaded.
		for(Category c : newCategories)
		{
			if(!TextUtils.isEmpty(c.getSlug()))
			{
				imageLoaderBridge.preloadCategoryImage(c.getImage());
			}
		}
	}

	/**
	 * An empty query with nothing selected counts as selected, so the empty-slug entry appears
	 * active when no category is chosen.
	 */
	public boolean isSelected(String category)
	{
		if(TextUtils.isEmpty(category) && selectedCategories.isEmpty())
		{
			return true;
		}
		return selectedCategories.contains(category);
	}
}
