// Stands in for ExoPlayer v1's MediaPresentationDescription (with the patched raw manifest and base URL).
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

/** A parsed DASH manifest. Times are in milliseconds; -1 when absent. */
public class MediaPresentationDescription {

    public final long availabilityStartTime;
    public final long duration;
    public final boolean dynamic;
    public final long minUpdatePeriod;
    public final long timeShiftBufferDepth;
    public final UtcTimingElement utcTiming;
    private final List<Period> periods;
    private final byte[] rawManifest;
    private final String baseUrl;

    public MediaPresentationDescription(long availabilityStartTime, long duration, boolean dynamic,
            long minUpdatePeriod, long timeShiftBufferDepth, UtcTimingElement utcTiming,
            List<Period> periods, byte[] rawManifest, String baseUrl) {
        this.availabilityStartTime = availabilityStartTime;
        this.duration = duration;
        this.dynamic = dynamic;
        this.minUpdatePeriod = minUpdatePeriod;
        this.timeShiftBufferDepth = timeShiftBufferDepth;
        this.utcTiming = utcTiming;
        this.periods = periods;
        this.rawManifest = rawManifest;
        this.baseUrl = baseUrl;
    }

    /**
     * ExoPlayer v1 also offers getPeriodCount and getPeriodDuration; this stub offers neither.
     */
    public final Period getPeriod(int index) {
        return periods.get(index);
    }

    /** The manifest exactly as it was loaded. */
    public byte[] getRawManifest() {
        return rawManifest;
    }

    /** The URL the manifest was loaded from, against which its relative URLs resolve. */
    public String getBaseUrl() {
        return baseUrl;
    }
}
