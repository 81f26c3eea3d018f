/*
 * Live-TV category provider built on `BaseCategoryProvider`. It fetches the live categories from
 * the API and posts its own `Changed` and `SelectionChanged` events. After each update it preloads
 * the images of the categories that have a slug.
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
public class TvOnlineCategoryProvider extends BaseCategoryProvider {
    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    /**
     * An empty or null slug counts as selected when nothing else is selected; otherwise only slugs
     * in `selectedCategories` do.
     */
    @Override
    public boolean isSelected(String slug) {
        if (TextUtils.isEmpty(slug) && selectedCategories.isEmpty()) {
            return true;
        }
        return selectedCategories.contains(slug);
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
    void update(List<Category> changed) {
        super.update(changed);
        // Runs after the base update; categories without a slug get no image preload.
        for (Category category : changed) {
            if (!TextUtils.isEmpty(category.getSlug())) {
                imageLoaderBridge.preloadCategoryImage(category.getImage());
            }
        }
    }

    @Override
    protected List<Category> loadCategories() {
        return client.getApi().loadLiveCategories();
    }

    public class Changed {
    }

    public class SelectionChanged {
    }
}
