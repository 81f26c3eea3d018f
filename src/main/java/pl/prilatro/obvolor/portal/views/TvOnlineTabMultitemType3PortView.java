/*
 * Keeps all behaviour of TvOnlineTabMultitemType3View and only swaps in the
 * tv_online_tab_item_t3_vert layout.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.annotations.EViewGroup;

import pl.prilatro.obvolor.portal.R;

@EViewGroup(R.layout.tv_online_tab_item_t3_vert)
public class TvOnlineTabMultitemType3PortView extends TvOnlineTabMultitemType3View {

    public TvOnlineTabMultitemType3PortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
