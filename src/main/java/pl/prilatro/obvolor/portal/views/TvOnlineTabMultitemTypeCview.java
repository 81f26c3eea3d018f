/*
 * Three-cell tile that gives every cell the same size. It reuses the cell math, binding and
 * progress of TvOnlineTabMultitemTypeAview and logs under the prefix TVOTv3.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.annotations.EViewGroup;

import pl.prilatro.obvolor.portal.R;

import timber.log.Timber;

@EViewGroup(R.layout.tv_online_tab_item_c)
public class TvOnlineTabMultitemTypeCview extends TvOnlineTabMultitemTypeAview {
    public TvOnlineTabMultitemTypeCview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setHeight(int height) {
        log("set height " + height);
        int iheight = (height - bigSpacer * 2 - spacer * 2) / 3;
        int iwidth = (int)(iheight * RATIO);

        setSize(item1, iwidth, iheight);
        setSize(item2, iwidth, iheight);
        setSize(item3, iwidth, iheight);
    }

    @Override
    public void setWidth(int width) {
        log("set width " + width);
        // Width 1000 with spacers 10 gives (1000 - 40) / 3 = 320 by (int)(320 / 1.4628378) = 218
        // for each cell.
        int iwidth = (width - bigSpacer * 2 - spacer * 2) / 3;
        int iheight = (int)(iwidth / RATIO);

        setSize(item1, iwidth, iheight);
        setSize(item2, iwidth, iheight);
        setSize(item3, iwidth, iheight);
    }

    protected void log(String s) {
        Timber.i("TVOTv3 " + s);
    }
}
