// Stands in for ExoPlayer v1's dash.mpd.UtcTimingElement.
package com.google.android.exoplayer.dash.mpd;

public final class UtcTimingElement {

    public final String schemeIdUri;
    public final String value;

    public UtcTimingElement(String schemeIdUri, String value) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
    }
}
