// Stands in for ExoPlayer v1's dash.mpd.ContentProtection.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.drm.DrmInitData;

import java.util.UUID;

public class ContentProtection {

    public final String schemeUriId;
    /** The DRM scheme's id, or null when the scheme names none. */
    public final UUID uuid;
    public final DrmInitData.SchemeInitData data;

    public ContentProtection(String schemeUriId, UUID uuid, DrmInitData.SchemeInitData data) {
        this.schemeUriId = schemeUriId;
        this.uuid = uuid;
        this.data = data;
    }
}
