// Stand-in for Fabric's Kit (crash reporting SDK; its service can't be reached here).
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called by Fabric.with when the kit is set up. */
    protected void onStart(Context context) {
    }
}
