// Stands in for ExoPlayer v1's chunk.Format.
package com.google.android.exoplayer.chunk;

/** One representation of a stream: its id, mime type, size and bitrate. */
public class Format {

    /**
     * No equals or hashCode here, so Formats compare by identity; ExoPlayer's compare by id.
     */
    public final String id;
    public final String mimeType;
    public final int width;
    public final int height;
    public final int audioChannels;
    public final int audioSamplingRate;
    public final int bitrate;
    public final String language;
    public final String codecs;

    public Format(String id, String mimeType, int width, int height, int audioChannels,
                  int audioSamplingRate, int bitrate, String language, String codecs) {
        this.id = id;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.audioChannels = audioChannels;
        this.audioSamplingRate = audioSamplingRate;
        this.bitrate = bitrate;
        this.language = language;
        this.codecs = codecs;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + mimeType + ", " + codecs + ", " + bitrate + ", " + width + "x" + height + ")";
    }
}
