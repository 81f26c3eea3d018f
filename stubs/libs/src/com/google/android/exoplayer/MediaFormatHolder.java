// Stands in for ExoPlayer v1's MediaFormatHolder.
package com.google.android.exoplayer;

import com.google.android.exoplayer.drm.DrmInitData;

public final class MediaFormatHolder {

    public MediaFormat format;
    public DrmInitData drmInitData;
}
