// Stands in for ExoPlayer v1's dash.mpd.UtcTimingElementResolver (its callback).
package com.google.android.exoplayer.dash.mpd;

import java.io.IOException;

public final class UtcTimingElementResolver {

    public interface UtcTimingCallback {
        void onTimestampResolved(UtcTimingElement utcTiming, long elapsedRealtimeOffset);

        void onTimestampError(UtcTimingElement utcTiming, IOException e);
    }

    private UtcTimingElementResolver() {
    }
}
