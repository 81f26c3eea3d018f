// Stands in for ExoPlayer v1's DefaultBandwidthMeter.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

/** Estimates the bitrate from the bytes and time of all transfers so far. */
public final class DefaultBandwidthMeter implements BandwidthMeter {

    private final Handler eventHandler;
    private final EventListener eventListener;
    private int streamCount;
    private long sampleStartTimeMs;
    private long sampleBytes;
    private long totalBytes;
    private long totalElapsedMs;
    private long bitrateEstimate = NO_ESTIMATE;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart() {
        if (streamCount++ == 0) {
            sampleStartTimeMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        sampleBytes += bytes;
    }

    @Override
    public synchronized void onTransferEnd() {
        if (streamCount == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        final int elapsedMs = (int) (now - sampleStartTimeMs);
        final long bytes = sampleBytes;
        if (elapsedMs > 0) {
            totalBytes += bytes;
            totalElapsedMs += elapsedMs;
            bitrateEstimate = totalBytes * 8000 / totalElapsedMs;
        }
        final long bitrate = bitrateEstimate;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
        if (--streamCount > 0) {
            sampleStartTimeMs = now;
        }
        sampleBytes = 0;
    }
}
