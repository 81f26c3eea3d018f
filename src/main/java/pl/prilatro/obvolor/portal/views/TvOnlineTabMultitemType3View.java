/*
 * Sizes six item cells to one shared cell size, worked out from either the tile height or its
 * width, and logs each call with its own prefix; the item fields, spacers, RATIO and setSize come
 * from TvOnlineTabMultitemType1View.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.annotations.EViewGroup;

import pl.prilatro.obvolor.portal.R;

import timber.log.Timber;

@EViewGroup(R.layout.tv_online_tab_item_t3)
public class TvOnlineTabMultitemType3View extends TvOnlineTabMultitemType1View {
    public TvOnlineTabMultitemType3View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setHeight(int height) {
        log("set height " + height);
        // Three cells, two spacers and two big spacers fill the height, and integer division drops
        // the remainder: height 700 with both spacers 10 gives (700 - 20 - 20) / 3 = 220.
        int iheight = (height - bigSpacer * 2 - spacer * 2) / 3;
        int iwidth = (int)(iheight * RATIO);

        setSize(item1, iwidth, iheight);

        setSize(item2, iwidth, iheight);

        setSize(item3, iwidth, iheight);

        setSize(item4, iwidth, iheight);

        setSize(item5, iwidth, iheight);

        setSize(item6, iwidth, iheight);
    }

    @Override
    public void setWidth(int width) {
        log("set width " + width);
        int iwidth = (width - bigSpacer * 2 - spacer * 2) / 3;
        int iheight = (int)(iwidth / RATIO);

        setSize(item1, iwidth, iheight);

        setSize(item2, iwidth, iheight);

        setSize(item3, iwidth, iheight);

        setSize(item4, iwidth, iheight);

        setSize(item5, iwidth, iheight);

        setSize(item6, iwidth, iheight);
    }

    protected void log(String s) {
        Timber.i("TVOTv3 " + s);
    }
}
