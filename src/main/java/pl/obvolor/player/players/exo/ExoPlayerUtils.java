/*
 * Builds a short human-readable label for an ExoPlayer MediaFormat.
 */
package pl.obvolor.player.players.exo;

import com.google.android.exoplayer.MediaFormat;

import java.util.Locale;

public class ExoPlayerUtils {

    /**
     * "Auto" for an adaptive format, otherwise e.g. "1280x720, 2.50Mbit" (plus the language when
     * known).
     */
    public static String buildTrackName(MediaFormat format) {
        if (format.adaptive) {
            return "Auto";
        }
        String bitrate = format.bitrate == MediaFormat.NO_VALUE ? "?"
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
        String name = format.width == MediaFormat.NO_VALUE ? bitrate : format.width + "x" + format.height + ", " + bitrate;
        return format.language == null ? name : name + ", " + format.language;
    }
}
