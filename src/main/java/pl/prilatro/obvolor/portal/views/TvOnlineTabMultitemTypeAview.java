/*
 * Base tile with three TvOnlineTabItemView cells. setHeight or setWidth derives one cell size from
 * the space and RATIO and applies it through setSize. bind fills cells from a list of Epg entries
 * and hides those without one, and updateProgress refreshes the visible cells.
 * TvOnlineTabMultitemTypeBview and TvOnlineTabMultitemTypeCview keep binding and progress and
 * override only sizing and the log prefix.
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
import pl.prilatro.obvolor.portal.views.adapters.TvOnlineTabAdapter;

import timber.log.Timber;

@EViewGroup(R.layout.tv_online_tab_item_a)
public class TvOnlineTabMultitemTypeAview extends RelativeLayoutV {
    protected static final float RATIO = 1.4628378F;
    @ViewById
    protected TvOnlineTabItemView item1;
    @ViewById
    protected TvOnlineTabItemView item2;
    @ViewById
    protected TvOnlineTabItemView item3;
    @DimensionPixelSizeRes(R.dimen.tvonline_tab_item_spacer)
    protected int spacer;
    private TvOnlineTabItemView.ItemClickListener itemClickListener;
    @DimensionPixelSizeRes(R.dimen.tvonline_tab_item_spacer)
    protected int bigSpacer;

    public TvOnlineTabMultitemTypeAview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews
    protected void setup() {

    }

    public void setHeight(int height) {
        log("set height " + height);
        // With both spacers 10, height 700 gives (700 - 40) / 3 = 220 and width (int)(220 *
        // 1.4628378) = 321.
        int iheight = (height - bigSpacer * 2 - spacer * 2) / 3;
        int iwidth = (int)(iheight * RATIO);

        setSize(item1, iwidth, iheight);
        setSize(item2, iwidth, iheight);
        // item3 spans two cells and the gap between them, 652 by 450 in that example.
        setSize(item3, iwidth * 2 + spacer, iheight * 2 + spacer);
    }

    public void setWidth(int width) {
        log("set width " + width);
        int iwidth = (width - bigSpacer * 2 - spacer * 2) / 3;
        // Width 1000 gives 320, and height (int)218.75 = 218.
        int iheight = (int)(iwidth / RATIO);

        setSize(item1, iwidth, iheight);
        setSize(item2, iwidth, iheight);
        setSize(item3, iwidth * 2 + spacer, iheight * 2 + spacer);
    }

    protected void log(String s) {
        Timber.i("TVOTv1 " + s);
    }

    protected void setSize(TvOnlineTabItemView view, int width, int height) {
        // Relies on the params the view already has from the inflated layout; setting them again
        // requests a new layout pass.
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.width = width;
        p.height = height;
        view.setLayoutParams(p);
    }

    public void bind(List<Epg> data) {
        bind(item1, data, 0);
        bind(item2, data, 1);
        bind(item3, data, 2);
    }

    protected void bind(TvOnlineTabItemView item, List<Epg> data, int index) {
        // Cell i shows entry i; cells past the end of the list are set GONE, so an empty list
        // hides all three.
        if (data.size() <= index) {
            item.setVisibility(GONE);
        } else {
            item.setVisibility(VISIBLE);
            item.bind(data.get(index));
        }
    }

    public boolean updateProgress() {
        // &= does not short-circuit, so every visible cell is refreshed; the result is true only
        // if none returned false, and hidden cells count as true.
        boolean ret = true;
        ret &= updateProgress(item1);
        ret &= updateProgress(item2);
        ret &= updateProgress(item3);

        return ret;
    }

    protected boolean updateProgress(TvOnlineTabItemView item) {
        if (item.getVisibility() != VISIBLE) {
            return true;
        }
        return item.updateProgress();
    }

    public void setItemClickListener(TvOnlineTabAdapter.ChannelProvider listener) {
        // The items must already be bound, or these calls throw.
        this.itemClickListener = listener;
        item1.setItemClickListener(listener);
        item2.setItemClickListener(listener);
        item3.setItemClickListener(listener);
    }
}
