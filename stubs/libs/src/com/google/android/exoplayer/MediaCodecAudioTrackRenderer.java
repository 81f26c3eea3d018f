// Stands in for ExoPlayer v1's MediaCodecAudioTrackRenderer.
package com.google.android.exoplayer;

import com.google.android.exoplayer.drm.DrmSessionManager;

/** Keeps the volume it is given; no audio is played. */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys) {
        super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, null, null);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            // The volume is only stored here, while the library applies it to its AudioTrack.
            volume = (Float) message;
        }
    }
}
