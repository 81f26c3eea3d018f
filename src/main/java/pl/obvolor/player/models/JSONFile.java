/*
 * Describes a parsed JSON playlist and builds one playable VideoFile from it. getBestVideo looks
 * up the sources of one stream type and picks a size. It then builds the VideoFile with the mapped
 * content type, the licence URL when a drm part exists, and the playlist's subtitles.
 */
package pl.obvolor.player.models;

import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * A JSON playlist: sources per stream type ("DASH", "HLS"), each with its frame size, plus the
 * Widevine licence server and the subtitle files.
 */
public class JSONFile {

    private Map<String, List<Source>> sources;
    private JSONDrm drm;
    private List<Subtitle> subtitles;

    /**
     * The largest source of the type that fits the display (and 720 lines on devices older than
     * year class 2012); the smallest one when none fits; null when the type is missing.
     */
    public VideoFile getBestVideo(int width, int height, String type, int yearClass) {
        List<Source> list = sources == null ? null : sources.get(type);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // A year class of 0 or less counts as unknown and leaves no line cap.
        int maxLines = yearClass > 0 && yearClass < 2012 ? 720 : Integer.MAX_VALUE;
        Source best = null;
        Source smallest = null;
        for (Source s : list) {
            // smallest is the fallback, tracked by height. For both picks, equal heights keep the
            // earlier source.
            if (smallest == null || s.height < smallest.height) {
                smallest = s;
            }
            // Example: display 1920x1080, year class 2011, sources 640x360, 1280x720 and
            // 1920x1080. maxLines is 720, so the 1080 source fails and 1280x720 becomes best.
            boolean fits = s.width <= Math.max(width, height) && s.height <= Math.min(Math.max(width, height), maxLines);
            if (fits && (best == null || s.height > best.height)) {
                best = s;
            }
        }
        if (best == null) {
            best = smallest;
        }
        VideoFile file = new VideoFile(Uri.parse(best.src), toContentType(type), drm != null ? drm.getUrl() : null);
        file.setSubtitles(subtitles);
        return file;
    }

    /**
     * Any other type name maps to MP4.
     */
    private static int toContentType(String type) {
        switch (type) {
            case "DASH":
                return VideoFile.TYPE_DASH;
            case "HLS":
                return VideoFile.TYPE_HLS;
            case "SS":
                return VideoFile.TYPE_SS;
            default:
                return VideoFile.TYPE_MP4;
        }
    }

    static class Source {
        String src;
        int width;
        int height;
    }
}
