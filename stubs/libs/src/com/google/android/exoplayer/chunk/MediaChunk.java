// Stands in for ExoPlayer v1's chunk.MediaChunk.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

/** A chunk of media samples covering [startTimeUs, endTimeUs). */
public class MediaChunk extends Chunk {

    public final long startTimeUs;
    public final long endTimeUs;
    public final int chunkIndex;

    public MediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format,
                      long startTimeUs, long endTimeUs, int chunkIndex, DrmInitData drmInitData) {
        // Not abstract here; ExoPlayer's MediaChunk is abstract, and its subclasses parse the
        // samples.
        super(dataSource, dataSpec, TYPE_MEDIA, trigger, format, drmInitData);
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.chunkIndex = chunkIndex;
    }
}
