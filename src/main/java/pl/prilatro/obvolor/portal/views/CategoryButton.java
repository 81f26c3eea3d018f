/*
 * A spinner that shows the category selection as a single icon and lists all categories in its
 * dropdown, allowing several to be selected. The collapsed view follows the provider's selected
 * slugs: no selection or an empty first slug shows the all-categories icon, exactly one shows that
 * category's image loaded from its URL, and several show the active all-categories icon. Each
 * dropdown row is a CategoryItemView that reports taps back through clicked. clicked toggles the
 * slug in the provider and refreshes the adapter so both views redraw. setCategoryProvider must be
 * called before use, because the adapter and provider are only set there; the public setAdapter
 * and setOnClickListener are disabled.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import java.util.List;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CategoryProvider;
import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EView
public class CategoryButton extends AppCompatSpinner implements CategoryItemView.ClickDelegate {

    /**
     * Padding applied around a loaded category image; built-in icons get zero padding.
     */
    @DimensionPixelSizeRes(R.dimen.size_3dp)
    protected int paddingSqueeze;
    @ColorRes(R.color.accent)
    protected int colorSelected;

    private CategoryProvider provider;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected ImageLoaderBridge imageLoaderBridge;
    /**
     * Kept as a field so clicked can call notifyDataSetChanged after a toggle.
     */
    private ArrayAdapter adapter;

    public CategoryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCategoryProvider(CategoryProvider categoryProvider) {
        this.provider = categoryProvider;
        setBackground(null);

        // The adapter is backed by the provider's category list, while getDropDownView reads
        // categories from the provider by position, so the two must stay in step.
        adapter = new ArrayAdapter<Category>(getContext(), R.layout.category_item, categoryProvider.getAllCategories()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                log("getView " + position);
                // A fresh view is inflated on every call, ignoring convertView, and the position
                // is unused because the collapsed view depends only on the selection state.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.category_button, parent, false);

                final ImageView img = (ImageView) view.findViewById(R.id.logo);
                List<String> selectedCategory = provider.getSelectedCategory();
                // An empty selection and a selected empty slug both mean "all categories"; for
                // example [""] shows the all-categories icon with the accent tint.
                if (selectedCategory.isEmpty() || TextUtils.isEmpty(selectedCategory.get(0))) {
                    setImageResource(img, R.drawable.ic_all_categories_36);
                    squeezeIcon(img, false);

                    ImageViewCompat.setImageTintList(img, ContextCompat.getColorStateList(img.getContext(), R.color.accent));
                } else {
                    if (selectedCategory.size() == 1) {
                        ImageViewCompat.setImageTintList(img, ContextCompat.getColorStateList(img.getContext(), R.color.accent));
                        // Returns null when no category has this slug or its image is empty, which
                        // falls back to the active icon.
                        String url = getCategoryImageUrl(selectedCategory.get(0));
                        if (TextUtils.isEmpty(url)) {
                            setImageResource(img, R.drawable.ic_all_categories_active_36);
                            squeezeIcon(img, false);
                        } else {
                            // The load completes asynchronously, so padding and tint are adjusted
                            // in the callback. On error the fallback icon is shown padded and
                            // untinted.
                            imageLoaderBridge.loadLogo(img, url, 0, new ImageLoaderBridge.ImageLoadedCallback() {
                                @Override
                                public void onSuccess() {
                                    squeezeIcon(img, true);
                                }

                                @Override
                                public void onError() {
                                    setImageResource(img, R.drawable.ic_all_categories_active_36);
                                    squeezeIcon(img, true);
                                    ImageViewCompat.setImageTintList(img, null);
                                }
                            });
                        }
                    } else {
                        // Two or more selected slugs, for example ["news", "sport"], show the
                        // active icon untinted.
                        setImageResource(img, R.drawable.ic_all_categories_active_36);
                        squeezeIcon(img, false);
                        ImageViewCompat.setImageTintList(img, null);
                    }
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                log("getDrop " + position);
                // A new item view is built for every row, with this button as its click delegate,
                // so a tap reaches clicked with that row's category.
                CategoryItemView itemView = CategoryItemView_.build(getContext(), null);
                itemView.setClickDelegate(CategoryButton.this);
                Category category = provider.getCategory(position);
                itemView.setCategory(category);
                itemView.setTitle(category.getName());
                itemView.setSelected(provider.isSelected(category.getSlug()));
                // The category with an empty slug is the "all" entry and uses the built-in icon
                // instead of an image URL.
                if (TextUtils.isEmpty(category.getSlug())) {
                    itemView.setLogo(R.drawable.ic_all_categories_36);
                } else {
                    itemView.setImage(category.getImage());
                }
                // Hides the separator only under the last row; for example, with 5 categories rows
                // 0 to 3 show it and row 4 does not.
                itemView.showLine(position < provider.countCategories() - 1);
                return itemView;
            }
        };
        super.setAdapter(adapter);
    }

    private void squeezeIcon(ImageView img, boolean value) {
        int size = value ? paddingSqueeze : 0;
        img.setPadding(size, size, size, size);
    }

    private void setImageResource(ImageView img, int category_image_id) {
        img.setImageDrawable(getResources().getDrawable(category_image_id));
    }

    /**
     * Linear scan that returns the first matching category's image. The slug must be non-null
     * because equals is called on it.
     */
    private String getCategoryImageUrl(String slug) {
        for (Category category : provider.getAllCategories()) {
            if (slug.equals(category.getSlug())) {
                return category.getImage();
            }
        }
        return null;
    }

    /**
     * Runs after injection. Installs the popup background and an empty selection listener, because
     * selection is driven by row taps instead.
     */
    @AfterViews
    protected void setup() {
        log("setup called");
        setPopupBackgroundResource(R.drawable.menu_bkg_frame);
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        log("set adapter");
    }

    /**
     * Disabled; the adapter is installed only by setCategoryProvider, which calls super.setAdapter
     * directly.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        Assert.fail("unsupported");
    }

    /**
     * Disabled; Assert.fail throws an AssertionFailedError.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        Assert.fail("unsupported");
    }

    private void log(String text) {
        Timber.i("CATBUT " + text);
    }

    @Override
    public void clicked(final Category category) {
        // Posting defers the toggle and refresh until the current click dispatch has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                provider.toggleSelection(category.getSlug());

                adapter.notifyDataSetChanged();
            }
        });
    }
}
