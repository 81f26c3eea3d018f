/*
 * Category provider for the remote-control live list. It loads categories through the
 * live-categories API call and treats an empty category as selected while nothing is chosen. It
 * announces selection and content changes on the shared event bus. After each update on the UI
 * thread, it asks the image bridge to preload images for categories that have a slug.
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
public class RemoteControlCategoryProvider extends BaseCategoryProvider {

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @Override
    public boolean isSelected(String category) {
        // A null or empty category stands for "all", so it counts as selected only while the
        // selection set is empty; otherwise membership in the set decides.
        if (TextUtils.isEmpty(category) && selectedCategories.isEmpty()) {
            return true;
        }

        return selectedCategories.contains(category);
    }

    @Override
    protected void notifySelectionChanged() {
        bus.post(new SelectionChanged());
    }


    @Override
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    @Override
    @UiThread
    void update(List<Category> categoryList) {
        super.update(categoryList);

        // Categories with an empty slug are skipped, so only categories with a slug get their
        // image preloaded here.
        for (Category category : categoryList) {
            if (!TextUtils.isEmpty(category.getSlug())) {
                imageLoaderBridge.preloadCategoryImage(category.getImage());
            }
        }

    }

    @Override
    protected List<Category> loadCategories() {
        return client.getApi().loadLiveCategories();
    }


    public class SelectionChanged {
    }

    public class Changed {
    }
}
