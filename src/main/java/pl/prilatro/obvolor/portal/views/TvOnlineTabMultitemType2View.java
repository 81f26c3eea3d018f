/*
 * Keeps the six-cell grid of TvOnlineTabMultitemType1View with its own layout, but the 2x2 tile is
 * item1, and item2 to item6 are single units. The same arithmetic applies: height 600 with spacers
 * of 10 gives units of 272 x 186 and item1 554 x 382.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.annotations.EViewGroup;

import pl.prilatro.obvolor.portal.R;

import timber.log.Timber;

@EViewGroup(R.layout.tv_online_tab_item_t2)
public class TvOnlineTabMultitemType2View extends TvOnlineTabMultitemType1View {

    public TvOnlineTabMultitemType2View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeight(int height) {
        log("set height " + height);
        int hh = height - bigSpacer*2 - spacer*2;
        int h = hh / 3;
        int w = (int) (RATIO * h);

        setSize(item1, 2*w+spacer, 2*h+spacer);
        setSize(item2, w, h);
        setSize(item3, w, h);
        setSize(item4, w, h);
        setSize(item5, w, h);
        setSize(item6, w, h);
    }

    public void setWidth(int width) {
        log("set width " + width);
        int ww = width - bigSpacer*2 - spacer*2;
        int w = ww / 3;
        int h = (int) (w / RATIO);

        setSize(item1,
                2*w+spacer,
                2*h+spacer);
        setSize(item2, w, h);
        setSize(item3, w, h);
        setSize(item4, w, h);
        setSize(item5, w, h);
        setSize(item6, w, h);
    }

    @Override
    protected void log(String s) {
        // The distinct prefix separates this grid's size logs from the parent's.
        Timber.i("TVOTv2 " + s);
    }
}
