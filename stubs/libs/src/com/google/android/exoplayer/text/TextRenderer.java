// Stands in for ExoPlayer v1's text.TextRenderer.
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {

    void onCues(List<Cue> cues);
}
