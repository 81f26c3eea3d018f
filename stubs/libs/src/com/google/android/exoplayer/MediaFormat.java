// Stands in for ExoPlayer v1's MediaFormat.
package com.google.android.exoplayer;

import java.util.List;

/** Describes a track: the fields the players and recorder read. */
public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final long durationUs;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public final boolean adaptive;

    private MediaFormat(String trackId, String mimeType, int bitrate, long durationUs, int width,
                        int height, int channelCount, int sampleRate, String language, boolean adaptive) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.adaptive = adaptive;
    }

    /**
     * maxInputSize and initializationData are dropped here, while the library's MediaFormat keeps
     * them.
     */
    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
                                                long durationUs, int width, int height, List<byte[]> initializationData) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, width, height, NO_VALUE, NO_VALUE, null,
                false);
    }

    /**
     * maxInputSize and initializationData are dropped here as well.
     */
    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
                                                long durationUs, int channelCount, int sampleRate,
                                                List<byte[]> initializationData, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE, channelCount,
                sampleRate, language, false);
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, int bitrate,
                                               long durationUs, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE, NO_VALUE,
                NO_VALUE, language, false);
    }

    public MediaFormat copyAsAdaptive(String trackId) {
        return new MediaFormat(trackId, mimeType, NO_VALUE, durationUs, width, height, channelCount,
                sampleRate, language, true);
    }

    @Override
    public String toString() {
        return "MediaFormat(" + trackId + ", " + mimeType + ", " + bitrate + ", " + width + "x"
                + height + ", " + language + ", " + durationUs + ")";
    }
}
