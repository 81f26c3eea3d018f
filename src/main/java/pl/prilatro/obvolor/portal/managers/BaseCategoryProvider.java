/*
 * Holds a server-loaded list of categories and a set of selected slugs, and leaves the fetch call
 * and the change notifications to subclasses. reload marks the provider as loading, notifies
 * listeners and fetches in the background. update or onLoadError then clear the flag on the UI
 * thread and notify again. Selection changes go through toggleSelection or selectCategory, where a
 * null or empty slug clears every selection.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EBean
public abstract class BaseCategoryProvider implements CategoryProvider
{
	@Bean
	protected EventBus bus;

	@Bean
	protected RestClient client;

	final List<Category> categories = Lists.newArrayList();
	protected Set<String> selectedCategories = Sets.newHashSet();

	private boolean loading;

	/**
	 * Returns the live list, not a copy, so callers see later reloads and resets.
	 */
	public List<Category> getAllCategories()
	{
		return categories;
	}

	/**
	 * Returns a new list on each call, so changing it leaves the selection untouched.
	 */
	public List<String> getSelectedCategory()
	{
		return Lists.newArrayList(selectedCategories);
	}

	/**
	 * Null becomes empty, and empty clears the whole selection. Any other slug flips its
	 * membership, so toggling the same slug twice restores the earlier state. Listeners are
	 * notified in every case.
	 */
	public void toggleSelection(String slug)
	{
		if(slug == null)
		{
			slug = "";
		}
		if(TextUtils.isEmpty(slug))
		{
			selectedCategories.clear();
		}
		else if(selectedCategories.contains(slug))
		{
			selectedCategories.remove(slug);
		}
		else
		{
			selectedCategories.add(slug);
		}
		notifySelectionChanged();
	}

	public void selectCategory(String slug)
	{
		selectCategory(slug, true);
	}

	/**
	 * Selecting a slug that is already in the set returns early and sends no notification, even
	 * when notify is true.
	 */
	public void selectCategory(String slug, boolean notify)
	{
		if(slug == null)
		{
			slug = "";
		}
		if(TextUtils.isEmpty(slug))
		{
			selectedCategories.clear();
		}
		else
		{
			if(selectedCategories.contains(slug))
			{
				return;
			}

			selectedCategories.add(slug);
		}
		if(notify)
		{
			notifySelectionChanged();
		}
	}

	public int countCategories()
	{
		return categories.size();
	}

	public Category getCategory(int position)
	{
		return categories.get(position);
	}

	/**
	 * The loading flag turns a second call into a no-op until update or onLoadError clears it.
	 */
	public void reload()
	{
		if(loading)
		{
			return;
		}

		loading = true;
		notifyChanged();
		loadInBackground();
	}

	public void reset()
	{
		selectedCategories.clear();
		categories.clear();
		notifyChanged();
		notifySelectionChanged();
	}

	public void loadIfNeeded()
	{
		if(countCategories() == 0)
		{
			reload();
		}
	}

	protected abstract List<Category> loadCategories();
	protected abstract void notifyChanged();
	protected abstract void notifySelectionChanged();


	public boolean isLoading()
	{
		return loading;
	}

	@Background
	void loadInBackground()
	{
		try
		{
			update(loadCategories());
		}
		catch(ApiException e)
		{
			onLoadError(e);
		}
	}

	/**
	 * Clears the flag so reload can run again. Categories loaded earlier stay in place.
	 */
	@UiThread
	void onLoadError(ApiException e)
	{
		loading = false;
		notifyChanged();
	}

	@UiThread
	void update(List<Category> newCategories)
	{
		loading = false;
		categories.clear();
		// A fixed entry with id -1 and an empty slug always sits at position 0, matching the empty
		// slug that clears the selection. For example, a server list of 3 gives countCategories()
		// of 4, so loadIfNeeded does not fetch again until reset.
		categories.add(new Category(-1, "Wszystkie", ""));
		categories.addAll(newCategories);
		notifyChanged();
		notifySelectionChanged();
	}

	public boolean hasSelection()
	{
		return !selectedCategories.isEmpty();
	}

	public void selectNone()
	{
		selectNone(true);
	}

	public void selectNone(boolean updateView)
	{
		selectCategory("", updateView);
	}
}
