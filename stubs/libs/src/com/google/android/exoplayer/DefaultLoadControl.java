// Stands in for ExoPlayer v1's DefaultLoadControl.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

import java.util.HashSet;
import java.util.Set;

/** Lets registered loaders buffer up to 30 s ahead of the playback position. */
public final class DefaultLoadControl implements LoadControl {

    private static final long HIGH_WATERMARK_US = 30000000L;

    private final Set<Object> loaders = new HashSet<>();

    /**
     * The allocator is ignored here. ExoPlayer v1's own control also limits loading by the bytes
     * allocated against its target buffer size.
     */
    public DefaultLoadControl(DefaultAllocator allocator) {
    }

    @Override
    public void register(Object loader, int bufferSizeContribution) {
        loaders.add(loader);
    }

    @Override
    public void unregister(Object loader) {
        loaders.remove(loader);
    }

    @Override
    public boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading) {
        return loaders.contains(loader) && nextLoadPositionUs >= 0
                && nextLoadPositionUs - playbackPositionUs < HIGH_WATERMARK_US;
    }
}
