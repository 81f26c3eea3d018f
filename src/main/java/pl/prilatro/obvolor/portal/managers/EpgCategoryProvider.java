/*
 * Supplies live-channel categories fetched through the live-categories API call and announces
 * content and selection changes as two separate bus events. After each update it preloads the
 * image of every category that has a non-empty slug. Selection state itself is held by the base
 * class. Here an empty slug counts as selected only while nothing is selected.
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
public class EpgCategoryProvider extends BaseCategoryProvider {

    @Override
    public boolean isSelected(String slug) {
        // An empty or null slug reports as selected while the selection is empty, e.g.
        // isSelected("") is true with no categories chosen. Once any category is chosen, only
        // contains() decides.
        if (TextUtils.isEmpty(slug) && selectedCategories.isEmpty()) return true;

        return selectedCategories.contains(slug);
    }

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @Override
    protected void notifySelectionChanged() {
        bus.post(new SelectionChanged());
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    @UiThread
    @Override
    void update(List<Category> list) {
        super.update(list);

        for (Category category : list) {
            // Categories whose slug is null or empty get no image preload.
            if (TextUtils.isEmpty(category.getSlug())) continue;

            imageLoaderBridge.preloadCategoryImage(category.getImage());
        }
    }

    @Override
    protected List<Category> loadCategories() {
        return client.getApi().loadLiveCategories();
    }

    public class Changed { }

    public class SelectionChanged { }
}
