// Stands in for ExoPlayer v1's chunk.ChunkOperationHolder.
package com.google.android.exoplayer.chunk;

/**
 * Lacks ExoPlayer's clear(); callers reset the fields themselves.
 */
public final class ChunkOperationHolder {

    public int queueSize;
    public Chunk chunk;
    public boolean endOfStream;
}
