// Stand-in for Fabric (crash reporting SDK; its service can't be reached here): sets up the given kits.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Returns void, unlike Fabric's with, which returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " started");
        }
    }
}
