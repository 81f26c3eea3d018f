// Stands in for ExoPlayer v1's dash.DashTrackSelector.
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;

public interface DashTrackSelector {

    interface Output {
        void adaptiveTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex,
                           int[] representationIndices);

        void fixedTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex,
                        int representationIndex);
    }

    /**
     * Unlike ExoPlayer v1, selectTracks here declares no IOException.
     */
    void selectTracks(MediaPresentationDescription manifest, int periodIndex, Output output);
}
