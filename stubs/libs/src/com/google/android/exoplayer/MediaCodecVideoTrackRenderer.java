// Stands in for ExoPlayer v1's MediaCodecVideoTrackRenderer.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.DrmSessionManager;

/** Keeps the surface it is given and reports each new video size and the first frame. */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    public static final int MSG_SET_SURFACE = 1;

    private final EventListener eventListener;
    private Surface surface;
    private boolean drawn;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        this(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, null, false,
                eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }

    /**
     * The context, scaling mode, joining time and dropped-frame threshold are ignored, so
     * onDroppedFrames is never called here.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler,
                eventListener);
        this.eventListener = eventListener;
    }

    @Override
    protected void onInputFormatChanged(MediaFormatHolder holder) throws ExoPlaybackException {
        super.onInputFormatChanged(holder);
        final MediaFormat f = holder.format;
        if (eventHandler != null && eventListener != null && f.width > 0 && f.height > 0) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A rotation of 0 and a ratio of 1 are always passed here, while the library
                    // takes both from the format.
                    eventListener.onVideoSizeChanged(f.width, f.height, 0, 1f);
                }
            });
        }
    }

    @Override
    void doSomeWork(long positionUs) throws ExoPlaybackException {
        super.doSomeWork(positionUs);
        if (!drawn && surface != null && format != null && isReady() && eventHandler != null
                && eventListener != null) {
            // This fires once the renderer is ready with a format and a surface, without any frame
            // being rendered.
            drawn = true;
            final Surface s = surface;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDrawnToSurface(s);
                }
            });
        }
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
            drawn = false;
        }
    }
}
