/*
 * Computes cell sizes for product, program, channel and search lists from the screen or pager
 * width and from dimension resources. The result is stored in itemWidth, itemHeight and
 * columnsCount for callers to read afterwards. One of the two resolve overloads must run first:
 * the getters return null until then, and each call overwrites the previous result. resolve picks
 * a sizing routine by Type and, for RecyclerViews, also attaches spacing decorations, choosing
 * tablet or phone branches from the root MainActivity.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;
import org.androidannotations.annotations.res.DimensionRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.views.adapters.Item8dpSpace;
import pl.prilatro.obvolor.portal.views.adapters.ItemSpace4Tablet;
import pl.prilatro.obvolor.portal.views.adapters.PhoneBottomSpace;

@EBean
public class ItemSizeResolver {

    @RootContext
    protected MainActivity mainActivity;
    @SystemService
    protected WindowManager windowManager;
    @Bean
    protected ItemSpace4Tablet spacer;
    @Bean
    protected PhoneBottomSpace bottomSpaceForPhone;
    @Bean
    protected Item8dpSpace item8dpSpace;

    @DimensionRes(R.dimen.big_product_width)
    protected Float bigProductWidth;
    @DimensionRes(R.dimen.channel_grid_item_width)
    protected Float channelGridItemWidth;
    @DimensionRes(R.dimen.big_product_height)
    protected Float bigProductHeight;
    @DimensionRes(R.dimen.search_item_width)
    protected Float searchItemWidth;

    @DimensionPixelSizeRes(R.dimen.size_4dp)
    protected int size4dp;

    @DimensionPixelSizeRes(R.dimen.size_8dp)
    protected int size8dp;

    /**
     * Results of the last resolve call; all three are null before any call.
     * resolveBigHorizontalList sets only width and height, so columnsCount keeps the value from an
     * earlier call.
     */
    private Integer itemHeight;
    private Integer itemWidth;
    private Integer columnsCount;

    public ItemSizeResolver() {
    }

    /**
     * A square display counts as portrait because the comparison is strict.
     */
    public boolean isLandscape() {
        return windowManager.getDefaultDisplay().getWidth() > windowManager.getDefaultDisplay().getHeight();
    }

    public int getWidth() {
        return windowManager.getDefaultDisplay().getWidth();
    }

    public int getHeight() {
        return windowManager.getDefaultDisplay().getHeight();
    }

    public Integer getColumnsCount() {
        return columnsCount;
    }

    public Integer getItemHeight() {
        return itemHeight;
    }

    public Integer getItemWidth() {
        return itemWidth;
    }

    public static final int CELL_HEIGHT_PHONE = 342;
    public static final int CELL_WIDTH_PHONE = 800;

    public enum Type {VodGrid, VodHorizontalList, ProgramGrid, ProgramHorizontalList, SearchResults, ChannelsGrid};

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Takes the full display width through the RecyclerView's context rather than the view's own
     * width, so it works before layout. VodGrid and VodHorizontalList are not handled here and
     * throw.
     */
    public void resolve(RecyclerView recyclerView, Type type) {
        int width = ((WindowManager) recyclerView.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        switch (type) {
            case ProgramGrid:
                if (mainActivity.isTablet()) {
                    resolveBigGrid(width, 0);
                } else {
                    // Only phones get the bottom spacing decoration; tablets get none from this
                    // branch.
                    recyclerView.addItemDecoration(bottomSpaceForPhone);
                    resolveBigGrid(width, 0);
                }
                break;
            case ProgramHorizontalList:
                resolveBigHorizontalList(width);
                break;
            case ChannelsGrid:
                // Removing before adding keeps a single copy of the 8dp decoration when resolve
                // runs again on the same RecyclerView.
                recyclerView.removeItemDecoration(item8dpSpace);
                recyclerView.addItemDecoration(item8dpSpace);
                resolveChannelsGrid(width, size8dp);
                break;
            case SearchResults:
                recyclerView.removeItemDecoration(item8dpSpace);
                recyclerView.addItemDecoration(item8dpSpace);
                resolveSearchResultsGrid(width, size8dp);
                break;
            case VodGrid:
            case VodHorizontalList:
            default:
                throw new RuntimeException("unimplemented item type " + type);
        }
    }

    /**
     * Prefers the pager's measured width. Unlike the RecyclerView overload, VodGrid is sized here
     * as a big grid.
     */
    public void resolve(ViewPager viewPager, Type type) {
        int width = viewPager.getWidth();
        if (width <= 0) {
            // In case of viewPager that hasn't been added to layout yet
            width =
                    ((WindowManager) viewPager.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                            .getWidth();
        }
        switch (type) {
            case VodGrid:
            case ProgramGrid:
                if (mainActivity.isTablet()) {
                    // Tablets subtract the spacer's size twice per item, phones 4dp twice.
                    resolveBigGrid(width, spacer.getSpaceSize());
                } else {
                    resolveBigGrid(width, size4dp);
                }
                break;
            case ProgramHorizontalList:
                resolveBigHorizontalList(width);
                break;
            case VodHorizontalList:
            default:
                throw new RuntimeException("unimplemented item type " + type);
        }
    }

    /**
     * Takes the size straight from dimension resources, truncating the float pixel values to ints.
     */
    private void resolveBigHorizontalList(int width) {
        itemWidth = bigProductWidth.intValue();
        itemHeight = bigProductHeight.intValue();
    }

    private void resolveSearchResultsGrid(int width, int space) {
        if (mainActivity.isTablet()) {
            // Tablets fit as many fixed-width search items as the width allows. Phones divide by
            // half the display width, so a list as wide as the screen gets 2 columns.
            columnsCount = width / searchItemWidth.intValue();
        } else {
            columnsCount = width / (getWidth() / 2);
        }

        // At least two columns, even when the width is narrower than one item.
        if (columnsCount < 2) {
            columnsCount = 2;
        }

        // Subtracts one gap per column plus one edge gap before dividing; e.g. width 1080, space
        // 16, 2 columns: (1080 - 3*16) / 2 = 516.
        itemWidth = (width - (columnsCount + 1) * space) / columnsCount;

        // Height is 3/7 of the width, truncated: 516 * 3 / 7 = 221.14 gives 221.
        itemHeight = Float.valueOf(itemWidth * 3f / 7f).intValue();
    }

    private void resolveChannelsGrid(int width, int space) {
        // As many channel cells as fit at their resource width, never fewer than three; e.g. width
        // 1080, space 16, three columns: (1080 - 4*16) / 3 = 338 wide and 338 * 3 / 5 = 202 high.
        columnsCount = width / channelGridItemWidth.intValue();

        if (columnsCount < 3) {
            columnsCount = 3;
        }

        itemWidth = (width - (columnsCount + 1) * space) / columnsCount;

        itemHeight = Float.valueOf(itemWidth * 3f / 5f).intValue();
    }

    private void resolveBigGrid(int width, int space) {
        // Counts the whole big items that fit. A width below one item gives 0, which is raised to
        // 1 so the division below cannot be by zero.
        columnsCount = width / bigProductWidth.intValue();

        if (columnsCount < 1) {
            columnsCount = 1;
        }

        // Here the space comes off each column's share twice instead of once per gap; e.g. width
        // 1080, item width 500, space 0: 2 columns, 540 wide, 540 * 3 / 7 = 231 high.
        itemWidth = width / columnsCount - 2 * space;

        if (columnsCount == 1) {
            itemHeight = new Float(itemWidth * 3f / 7f).intValue();
        } else {
            itemHeight = new Float(itemWidth * 3f / 7f).intValue();
        }
    }

    private float getBigItemRatio() {
        return bigProductWidth / bigProductHeight;
    }

    @Override
    public String toString() {
        // Reports the last resolved values; fields not yet set show as null.
        return "[bigItemWidth=" + itemWidth + ", bigItemHeight=" + itemHeight + ", columnsCount=" + columnsCount + "]";
    }
}
