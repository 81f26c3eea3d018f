// Stands in for ExoPlayer v1's DefaultAllocator.
package com.google.android.exoplayer.upstream;

/** Nothing is buffered in memory here, so only the segment size is kept. */
public final class DefaultAllocator {

    public final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
