// Stands in for ExoPlayer v1's MediaCodecTrackRenderer (with the patched forceDecoderError).
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Keeps its source, DRM session manager and listener. When a format arrives it "initialises a
 * decoder" (reports it, or fails while {@link #forceDecoderError} is set) and opens the DRM
 * session for protected content; it is ready once the keys are loaded.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** Makes every decoder initialisation fail, to exercise the player's error handling. */
    public static boolean forceDecoderError;

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(MediaFormat mediaFormat, Throwable cause,
                                              boolean secureDecoderRequired, String decoderName) {
            super("Decoder init failed: " + decoderName + ", " + mediaFormat
                    + (secureDecoderRequired ? " (secure)" : ""), cause);
        }
    }

    private final DrmSessionManager drmSessionManager;
    protected final Handler eventHandler;
    private final EventListener eventListener;
    private boolean drmSessionOpen;

    /**
     * The codec selector and playClearSamplesWithoutKeys are ignored here, while the library uses
     * them to pick a decoder and to play clear samples before the keys arrive.
     */
    public MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
                                   DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                                   Handler eventHandler, EventListener eventListener) {
        super(source);
        this.drmSessionManager = drmSessionManager;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void onInputFormatChanged(MediaFormatHolder holder) throws ExoPlaybackException {
        if (holder.drmInitData != null && drmSessionManager != null && !drmSessionOpen) {
            drmSessionManager.open(holder.drmInitData);
            drmSessionOpen = true;
        }
        final String decoderName = "stand-in." + holder.format.mimeType;
        if (forceDecoderError) {
            final DecoderInitializationException e = new DecoderInitializationException(holder.format,
                    null, drmSessionOpen, decoderName);
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDecoderInitializationError(e);
                    }
                });
            }
            throw new ExoPlaybackException(e);
        }
        if (eventHandler != null && eventListener != null) {
            final long now = SystemClock.elapsedRealtime();
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The initialisation time is always reported as 0 here, where the library
                    // measures it.
                    eventListener.onDecoderInitialized(decoderName, now, 0);
                }
            });
        }
    }

    @Override
    void doSomeWork(long positionUs) throws ExoPlaybackException {
        super.doSomeWork(positionUs);
        if (drmSessionOpen && drmSessionManager.getState() == DrmSessionManager.STATE_ERROR) {
            throw new ExoPlaybackException(drmSessionManager.getError());
        }
    }

    @Override
    boolean isReady() {
        return !drmSessionOpen || drmSessionManager.getState() == DrmSessionManager.STATE_OPENED_WITH_KEYS;
    }

    @Override
    void release() {
        if (drmSessionOpen) {
            drmSessionManager.close();
            drmSessionOpen = false;
        }
        super.release();
    }
}
