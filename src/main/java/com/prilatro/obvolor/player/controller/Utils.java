/*
 * Converts pixels to dp by dividing by the display density, e.g. 300 px at density 2.0 gives 150.
 */
package com.prilatro.obvolor.player.controller;

import android.content.Context;

public class Utils {

    public static float dpFromPx(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
