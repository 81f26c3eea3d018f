// Stands in for ExoPlayer v1's dash.mpd.AdaptationSet (with the language the recorder reads).
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class AdaptationSet {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    public final int id;
    public final int type;
    public final String lang;
    public final List<Representation> representations;
    public final List<ContentProtection> contentProtections;

    public AdaptationSet(int id, int type, String lang, List<Representation> representations,
                         List<ContentProtection> contentProtections) {
        this.id = id;
        this.type = type;
        this.lang = lang;
        this.representations = representations;
        // Kept as passed; ExoPlayer v1 turns null into an empty list, here hasContentProtection
        // then throws.
        this.contentProtections = contentProtections;
    }

    public boolean hasContentProtection() {
        return !contentProtections.isEmpty();
    }
}
