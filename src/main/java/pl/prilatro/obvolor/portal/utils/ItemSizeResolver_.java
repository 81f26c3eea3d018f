/*
 * Subclass of ItemSizeResolver that fills the injected fields by hand. init_ reads the dimension
 * resources, the window service and the spacing decorations from the given Context, and sets
 * mainActivity only when that Context is a MainActivity. getInstance_ builds a new resolver on
 * every call, and rebind reruns init_ against another Context.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.WindowManager;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.views.adapters.Item8dpSpace_;
import pl.prilatro.obvolor.portal.views.adapters.ItemSpace4Tablet_;
import pl.prilatro.obvolor.portal.views.adapters.PhoneBottomSpace_;

public final class ItemSizeResolver_
        extends ItemSizeResolver
{

    private Context context_;

    private ItemSizeResolver_(Context context) {
        context_ = context;
        init_();
    }

    public static ItemSizeResolver_ getInstance_(Context context) {
        return new ItemSizeResolver_(context);
    }

    private void init_() {
        // getDimension gives the float fields unrounded pixel sizes, while getDimensionPixelSize
        // gives the int spacings whole pixels.
        Resources resources_ = context_.getResources();
        bigProductWidth = resources_.getDimension(R.dimen.big_product_width);
        channelGridItemWidth = resources_.getDimension(R.dimen.channel_grid_item_width);
        bigProductHeight = resources_.getDimension(R.dimen.big_product_height);
        searchItemWidth = resources_.getDimension(R.dimen.search_item_width);
        size4dp = resources_.getDimensionPixelSize(R.dimen.size_4dp);
        size8dp = resources_.getDimensionPixelSize(R.dimen.size_8dp);
        windowManager = ((WindowManager) context_.getSystemService(Context.WINDOW_SERVICE));
        spacer = ItemSpace4Tablet_.getInstance_(context_);
        item8dpSpace = Item8dpSpace_.getInstance_(context_);
        bottomSpaceForPhone = PhoneBottomSpace_.getInstance_(context_);
        // With any other Context, mainActivity keeps its previous value, null on first init.
        // Resolve paths that call isTablet need it set.
        if (context_ instanceof MainActivity) {
            mainActivity = ((MainActivity) context_);
        } else {
            Log
                    .w("ItemSizeResolver_", (("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext MainActivity won't be populated"));
        }
    }

    /**
     * Reloads every injected field for the new Context; the last resolved sizes are kept.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
