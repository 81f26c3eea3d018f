// Stands in for ExoPlayer v1's chunk.ChunkSource.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.MediaFormat;

import java.util.List;

/**
 * Lacks ExoPlayer's maybeThrowError and onChunkLoadError.
 */
public interface ChunkSource {

    boolean prepare();

    int getTrackCount();

    MediaFormat getFormat(int track);

    void enable(int track);

    void continueBuffering(long playbackPositionUs);

    /** Sets out.chunk to the next chunk after the queue, or out.endOfStream, or neither (wait). */
    void getChunkOperation(List<? extends MediaChunk> queue, long playbackPositionUs, ChunkOperationHolder out);

    void onChunkLoadCompleted(Chunk chunk);

    void disable(List<? extends MediaChunk> queue);
}
