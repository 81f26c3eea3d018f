/*
 * Display size helper for the player.
 */
package pl.obvolor.player.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ObvoLorPlayerUtils {

    /**
     * Screen size in pixels, longer side first, as the video is shown in landscape.
     */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080x1920 portrait screen gives Point(1920, 1080), the same as in landscape.
        return new Point(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
