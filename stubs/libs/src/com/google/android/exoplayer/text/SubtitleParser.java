// Stands in for ExoPlayer v1's text.SubtitleParser.
package com.google.android.exoplayer.text;

/** A parser of a subtitle format; WebVTT is read by {@link TextTrackRenderer} itself. */
public interface SubtitleParser {
}
