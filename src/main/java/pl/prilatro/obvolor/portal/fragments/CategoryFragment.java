/*
 * Shows a horizontal row of category tabs backed by one of four category providers, which setup
 * picks from the source argument. The adapter reads the count, the items and the selection
 * straight from that provider, and tapping a tab passes the category slug to toggleSelection.
 * Between onResume and onPause the fragment is registered on the event bus. Changed and
 * SelectionChanged events whose provider matches source trigger a full adapter refresh. onResume
 * also refreshes once, to catch up on anything posted while the fragment was paused.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import carbon.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CategoryProvider;
import pl.prilatro.obvolor.portal.managers.ChannelsCategoryProvider;
import pl.prilatro.obvolor.portal.managers.ChannelsCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.RemoteControlCategoryProvider;
import pl.prilatro.obvolor.portal.managers.RemoteControlCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.TvOnlineCategoryProvider;
import pl.prilatro.obvolor.portal.managers.TvOnlineCategoryProvider_;
import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@SuppressWarnings("FieldCanBeLocal")
@EFragment(R.layout.categories_fragment)
public class CategoryFragment extends BaseFragment {

    /**
     * Selects the provider that backs the list; NotSet is the default, and setup rejects it.
     */
    public enum Source {
        TvOnline,
        Epg,
        NotSet,
        RemoteControl,
        Channels
    }

    @Bean
    protected EventBus bus;

    @ViewById
    protected RecyclerView recyclerView;

    /**
     * Filled from the fragment arguments; if none is given it stays NotSet and setup throws.
     */
    @FragmentArg
    protected Source source = Source.NotSet;

    /**
     * Created with the fragment but attached to the list only in setup, after categoryProvider is
     * set, because every adapter method dereferences the provider.
     */
    final CategoryAdapter adapter = new CategoryAdapter();

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    /**
     * Title colours for selected and unselected tabs; they match the icon tints applied in
     * CategoryViewHolder.setSelected.
     */
    @ColorRes(R.color.accent)
    protected int colorSelected;

    @ColorRes(R.color.icon_unselected)
    protected int colorNotSelected;

    /**
     * Null until setup runs; loadIfNeeded checks for that, but the adapter methods do not.
     */
    private CategoryProvider categoryProvider;

    /**
     * Does nothing until setup has picked a provider, so it can be called at any point in the
     * lifecycle.
     */
    public void loadIfNeeded() {
        if (categoryProvider == null) {
            return;
        }
        categoryProvider.loadIfNeeded();
    }

    @AfterViews
    protected void setup() {
        // Each source maps to the shared instance of the matching provider; any other value,
        // including the default NotSet, ends in a RuntimeException naming it.
        switch (source) {
            case Epg:
                categoryProvider = EpgCategoryProvider_.getInstance_(getActivity());
                break;
            case Channels:
                categoryProvider = ChannelsCategoryProvider_.getInstance_(getActivity());
                break;
            case TvOnline:
                categoryProvider = TvOnlineCategoryProvider_.getInstance_(getActivity());
                break;
            case RemoteControl:
                categoryProvider = RemoteControlCategoryProvider_.getInstance_(getActivity());
                break;
            default:
                throw new RuntimeException("unsupported type of provider. current is " + source);
        }

        // Without a layout manager the RecyclerView lays out no items; horizontal orientation
        // turns the categories into a scrolling tab strip.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        loadIfNeeded();

        centerSelectedCategory();
    }

    public void centerSelectedCategory() {
        if (categoryProvider == null) {
            return;
        }

        if (categoryProvider.hasSelection()) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // state; the update that follows redraws anything that changed in the meantime.
        bus.register(this);
        update();
    }

    @Subscribe
    public void onEvent(EpgCategoryProvider.Changed event) {
        // All four provider types post to the same bus, so each handler checks source and ignores
        // events from providers this fragment is not showing.
        if (source == Source.Epg) {
            update();
            centerSelectedCategory();
        }
    }

    @Subscribe
    public void onEvent(ChannelsCategoryProvider.Changed event) {
        if (source == Source.Channels) {
            update();
            centerSelectedCategory();
        }
    }

    @Subscribe
    public void onEvent(RemoteControlCategoryProvider.Changed event) {
        if (source == Source.RemoteControl) {
            update();
            centerSelectedCategory();
        }
    }

    @Subscribe
    public void onEvent(TvOnlineCategoryProvider.Changed event) {
        if (source == Source.TvOnline) {
            update();
            centerSelectedCategory();
        }
    }

    @Subscribe
    public void onEvent(EpgCategoryProvider.SelectionChanged event) {
        if (source == Source.Epg) {
            update();
            centerSelectedCategory();
        }
    }

    @Subscribe
    public void onEvent(ChannelsCategoryProvider.SelectionChanged event) {
        if (source == Source.Channels) {
            update();
            centerSelectedCategory();
        }
    }

    @Subscribe
    public void onEvent(RemoteControlCategoryProvider.SelectionChanged event) {
        if (source == Source.RemoteControl) {
            update();
            centerSelectedCategory();
        }
    }

    @Subscribe
    public void onEvent(TvOnlineCategoryProvider.SelectionChanged event) {
        if (source == Source.TvOnline) {
            update();
            centerSelectedCategory();
        }
    }

    private void update() {
        // Rebinds every visible tab; there is no refresh for a single item.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_tab, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            // The position is used directly as the provider's index, and selection is decided by
            // slug. The result sets both the title's selected state and the colours applied by
            // setSelected.
            final Category category = categoryProvider.getCategory(position);
            holder.setCategory(category);
            final boolean selected = categoryProvider.isSelected(category.getSlug());
            holder.title.setSelected(selected);
            holder.setSelected(selected);
        }

        @Override
        public int getItemCount() {
            return categoryProvider.countCategories();
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView getTitle() {
            return title;
        }

        private final TextView title;
        private final ImageView image;
        private Category category;


        public ImageView getImage() {
            return image;
        }

        /**
         * Cancels any pending remote logo load first, so a slower load started for the previous
         * category on a recycled holder cannot later replace this resource.
         */
        public void setImage(int image) {
            log("cancel logo");
            imageLoaderBridge.cancel(this.image);
            setImageResource(this.image, image);
        }

        @SuppressWarnings("deprecation")
        private void setImageResource(ImageView imageView, int resourceId) {
            imageView.setImageDrawable(getResources().getDrawable(resourceId));
        }

        public void setImage(String image) {
            // An empty address only cancels any pending load and sets no new image.
            if (TextUtils.isEmpty(image)) {
                imageLoaderBridge.cancel(this.image);
            } else {
                log("load logo " + image);
                imageLoaderBridge.loadLogo(this.image, image, 0, new ImageLoaderBridge.ImageLoadedCallback() {
                    @Override
                    public void onError() {
                        onSuccess();
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }

        public void setSelected(boolean value) {
            // A selected tab gets the accent colour for both icon tint and title; an unselected
            // tab gets the unselected colour for both.
            if (value) {
                ImageViewCompat.setImageTintList(image,
                        ContextCompat.getColorStateList(image.getContext(), R.color.accent));
            } else {
                ImageViewCompat.setImageTintList(image,
                        ContextCompat.getColorStateList(image.getContext(), R.color.icon_unselected));
            }
            title.setTextColor(value ? colorSelected : colorNotSelected);
        }

        public Category getCategory() {
            return category;
        }

        public void setCategory(Category category) {
            this.category = category;
            this.title.setText(category.getName());

            // A category with an empty slug shows the built-in all-categories icon instead of a
            // remote image.
            if (TextUtils.isEmpty(category.getSlug())) {
                setImage(R.drawable.ic_all_categories_36);
            } else {
                setImage(category.getImage());
            }
        }

        CategoryViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            // Clicks are taken on the frame child, not on the whole item view.
            view.findViewById(R.id.frame).setOnClickListener(this);

            image = (ImageView) view.findViewById(R.id.logo);
        }

        @Override
        public void onClick(View v) {
            // Only informs the provider; the tab is redrawn when update runs, not here.
            categoryProvider.toggleSelection(category.getSlug());
        }
    }
}
