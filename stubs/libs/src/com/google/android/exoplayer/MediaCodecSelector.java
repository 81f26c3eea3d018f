// Stands in for ExoPlayer v1's MediaCodecSelector.
package com.google.android.exoplayer;

/** Nothing is decoded here, so there is nothing to choose between. */
public interface MediaCodecSelector {

    /**
     * This selector declares no decoder query, unlike the library's selector.
     */
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
