// Stands in for ExoPlayer v1's SampleHolder.
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {

    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    /**
     * This holder keeps no timestamp, flags or crypto info, unlike the library's SampleHolder.
     */
    public ByteBuffer data;
    public int size;
    private final int bufferReplacementBehavior;

    public SampleHolder(int bufferReplacementBehavior) {
        this.bufferReplacementBehavior = bufferReplacementBehavior;
    }

    /** Takes the sample bytes, replacing the buffer when allowed and too small. */
    void setSample(byte[] bytes) {
        if (data == null || data.capacity() < bytes.length) {
            if (bufferReplacementBehavior == BUFFER_REPLACEMENT_MODE_DISABLED) {
                throw new IllegalStateException("Buffer too small (" + bytes.length + ")");
            }
            data = ByteBuffer.allocate(bytes.length);
        }
        data.clear();
        data.put(bytes);
        size = bytes.length;
    }

    public void clearData() {
        if (data != null) {
            data.clear();
        }
        size = 0;
    }
}
