/*
 * Arranges six TvOnlineTabItemView cells sized from one outer dimension. A unit tile keeps a fixed
 * width-to-height ratio; five cells get one unit each, and item6 spans a 2x2 block that includes
 * the gap between tiles. bind hands out channels in list order and hides cells past the end of the
 * list, while updateProgress and setItemClickListener fan out to all six cells. Subclasses reuse
 * this and may override setHeight, setWidth or log.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.views.adapters.TvOnlineTabAdapterOld;

import timber.log.Timber;

@EViewGroup(R.layout.tv_online_tab_item_t1)
public class TvOnlineTabMultitemType1View extends RelativeLayoutV {

    @ViewById protected TvOnlineTabItemView item1;
    @ViewById protected TvOnlineTabItemView item2;
    @ViewById protected TvOnlineTabItemView item3;
    @ViewById protected TvOnlineTabItemView item4;
    @ViewById protected TvOnlineTabItemView item5;
    @ViewById protected TvOnlineTabItemView item6;

    /**
     * spacer and bigSpacer are both read from the same dimension resource.
     */
    @DimensionPixelSizeRes(R.dimen.tvonline_tab_item_spacer) protected int spacer;
    @DimensionPixelSizeRes(R.dimen.tvonline_tab_item_spacer) protected int bigSpacer;

    private TvOnlineTabItemView.ItemClickListener itemClickListener;

    /**
     * Width of one unit tile divided by its height.
     */
    protected static final float RATIO = 1.4628378F;

    public TvOnlineTabMultitemType1View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews protected void setup() {
    }

    public void setHeight(int height) {
        log("set height " + height);
        // For example, height 600 with both spacers 10: hh = 560, h = 186, w = (int)(1.4628378 *
        // 186) = 272, and item6 becomes 554 x 382.
        int hh = height - bigSpacer*2 - spacer*2;
        int h = hh / 3;
        int w = (int) (RATIO * h);

        setSize(item1, w, h);
        setSize(item2, w, h);
        setSize(item3, w, h);
        setSize(item4, w, h);
        setSize(item5, w, h);
        setSize(item6,
                2*w+spacer,
                2*h+spacer);
    }

    public void setWidth(int width) {
        log("set width " + width);
        // For example, width 900 with both spacers 10: ww = 860, w = 286, h = (int)(286 /
        // 1.4628378) = 195, and item6 becomes 582 x 400.
        int ww = width - bigSpacer*2 - spacer*2;
        int w = ww / 3;
        int h = (int) (w / RATIO);

        setSize(item1, w, h);
        setSize(item2, w, h);
        setSize(item3, w, h);
        setSize(item4, w, h);
        setSize(item5, w, h);
        setSize(item6,
                2*w+spacer,
                2*h+spacer);
    }

    protected void log(String s) {
        Timber.i("TVOTv1 " + s);
    }

    /**
     * Goes through the item's setLayoutParams override, which also resizes its image. The item
     * must already have layout params from its parent.
     */
    protected void setSize(TvOnlineTabItemView item1, int w, int h) {
        ViewGroup.LayoutParams ip = item1.getLayoutParams();
        ip.width = w;
        ip.height = h;
        item1.setLayoutParams(ip);
    }

    public void bind(List<Epg> data) {
        bind(item1, data, 0);
        bind(item2, data, 1);
        bind(item3, data, 2);
        bind(item4, data, 3);
        bind(item5, data, 4);
        bind(item6, data, 5);
    }

    protected void bind(TvOnlineTabItemView item, List<Epg> data, int index) {
        // A list shorter than six leaves the extra cells GONE, and GONE cells are skipped by
        // updateProgress.
        if (data.size()<=index) {
            item.setVisibility(GONE);
        } else {
            item.setVisibility(VISIBLE);
            item.bind(data.get(index));
        }
    }

    public boolean updateProgress() {
        // &= does not short-circuit, so every cell is updated even after one returns false; the
        // result is true only if all cells return true.
        boolean s = true;
        s &= updateProgress(item1);
        s &= updateProgress(item2);
        s &= updateProgress(item3);
        s &= updateProgress(item4);
        s &= updateProgress(item5);
        s &= updateProgress(item6);
        return s;
    }

    protected boolean updateProgress(TvOnlineTabItemView item) {
        if (item.getVisibility()==VISIBLE) {
            return item.updateProgress();
        } else {
            // Hidden cells count as true, so they never turn the combined result false.
            return true;
        }
    }

    /**
     * The ChannelProvider is stored as an ItemClickListener, so it must implement that interface.
     * Each cell needs it before attach.
     */
    public void setItemClickListener(TvOnlineTabAdapterOld.ChannelProvider itemClickListener) {
        this.itemClickListener = itemClickListener;
        item1.setItemClickListener(itemClickListener);
        item2.setItemClickListener(itemClickListener);
        item3.setItemClickListener(itemClickListener);
        item4.setItemClickListener(itemClickListener);
        item5.setItemClickListener(itemClickListener);
        item6.setItemClickListener(itemClickListener);
    }
}
