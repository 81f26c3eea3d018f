/*
 * A dropdown row showing one category's logo and title, with a separator line and a selected state
 * that tints the logo and title. Child views and colours are injected from the category_item
 * layout. The owner sets the category, title, logo or image URL, selection and line visibility,
 * and registers a ClickDelegate. A tap on the frame passes the stored category to that delegate
 * and does nothing when none is set.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

import timber.log.Timber;

@EViewGroup(R.layout.category_item)
public class CategoryItemView extends FrameLayout {
    @ViewById
    protected View frame, line;
    @ViewById
    protected ImageView logo;
    @ViewById
    protected TextView title;
    @ColorRes(R.color.icon_unselected)
    protected int colorNotSelected;
    @ColorRes(R.color.accent)
    protected int colorSelected;
    private Category category;
    @Bean
    protected ImageLoaderBridge imageLoaderBridge;
    protected ClickDelegate clickDelegate;

    public CategoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setLogo(int categoryImageId) {
        log("cancel logo");
        // Cancels any pending image load on the logo first, so a late download cannot overwrite
        // the built-in icon.
        imageLoaderBridge.cancel(logo);
        setImageResource(logo, categoryImageId);
    }

    private void setImageResource(ImageView img, int category_image_id) {
        img.setImageDrawable(getResources().getDrawable(category_image_id));
    }

    public void setImage(String url) {
        if (TextUtils.isEmpty(url)) {
            // An empty URL clears the logo rather than keeping the previous image.
            logo.setImageDrawable(null);
        } else {
            log("load logo " + url);
            // Success and error are handled alike, with no further change to the row.
            imageLoaderBridge.loadLogo(logo, url, 0, new ImageLoaderBridge.ImageLoadedCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    onSuccess();
                }
            });
        }
    }

    private void log(String text) {
        Timber.i("CITV " + text);
    }

    public void showLine(boolean value) {
        // INVISIBLE rather than GONE keeps the line's space, so the last row is laid out like the
        // others.
        line.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    public void setClickDelegate(ClickDelegate clickDelegate) {
        this.clickDelegate = clickDelegate;
    }

    @Click
    protected void frame() {
        if (clickDelegate != null) {
            clickDelegate.clicked(category);
        }
    }

    public void setTitle(String name) {
        title.setText(name);
    }

    /**
     * Overrides View.setSelected without calling super, so only the logo tint and title colour
     * follow the flag.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            ImageViewCompat.setImageTintList(logo, ContextCompat.getColorStateList(logo.getContext(), R.color.accent));
        } else {
            ImageViewCompat.setImageTintList(logo, ContextCompat.getColorStateList(logo.getContext(), R.color.icon_unselected));
        }

        title.setTextColor(selected ? colorSelected : colorNotSelected);
    }

    /**
     * Implemented by CategoryButton, which toggles the tapped category's selection.
     */
    public interface ClickDelegate {
        void clicked(Category category);
    }
}
