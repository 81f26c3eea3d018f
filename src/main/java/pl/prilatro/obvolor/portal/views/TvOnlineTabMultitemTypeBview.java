/*
 * Three-cell tile in which item1 takes a two-by-two block and items 2 and 3 take single cells
 * beside it. It shares the cell math, binding and progress of TvOnlineTabMultitemTypeAview and
 * changes only the sizes and the log prefix.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.annotations.EViewGroup;

import pl.prilatro.obvolor.portal.R;

import timber.log.Timber;

//+----+----+
//|    | 2  |
//|1   +----+
//|    | 3  |
//+----+----+
@EViewGroup(R.layout.tv_online_tab_item_b)
public class TvOnlineTabMultitemTypeBview extends TvOnlineTabMultitemTypeAview {

    public TvOnlineTabMultitemTypeBview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setHeight(int height) {
        log("set height " + height);
        int iheight = (height - bigSpacer * 2 - spacer * 2) / 3;
        int iwidth = (int)(iheight * RATIO);

        // Two cells plus one spacer each way: height 700 with spacers 10 makes item1 652 by 450
        // and the other two 321 by 220.
        setSize(item1, iwidth * 2 + spacer, iheight * 2 + spacer);
        setSize(item2, iwidth, iheight);
        setSize(item3, iwidth, iheight);
    }

    @Override
    public void setWidth(int width) {
        log("set width " + width);
        int iwidth = (width - bigSpacer * 2 - spacer * 2) / 3;
        int iheight = (int)(iwidth / RATIO);

        setSize(item1, iwidth * 2 + spacer, iheight * 2 + spacer);
        setSize(item2, iwidth, iheight);
        setSize(item3, iwidth, iheight);
    }

    protected void log(String s) {
        Timber.i("TVOTv2 " + s);
    }

}
