// Stands in for ExoPlayer v1's LoadControl.
package com.google.android.exoplayer;

/**
 * This interface has no getAllocator or trimAllocator, unlike the library's LoadControl.
 */
public interface LoadControl {

    void register(Object loader, int bufferSizeContribution);

    void unregister(Object loader);

    /** Whether the loader should load its next chunk starting at nextLoadPositionUs. */
    boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading);
}
