// Stands in for ExoPlayer v1's dash.mpd.Representation.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;

public class Representation {

    /**
     * In ExoPlayer v1 this class is abstract with segment subclasses.
     */
    public final Format format;
    /** Absolute URL that the representation's relative URLs resolve against. */
    public final String baseUrl;
    /** Null when the representation is one file at {@link #baseUrl}. */
    public final SegmentTemplate segmentTemplate;

    public Representation(Format format, String baseUrl, SegmentTemplate segmentTemplate) {
        this.format = format;
        this.baseUrl = baseUrl;
        this.segmentTemplate = segmentTemplate;
    }
}
