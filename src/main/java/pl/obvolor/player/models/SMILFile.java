/*
 * Holds a SMIL playlist's video renditions and narrows them in two steps. getFilteredVideos keeps,
 * in list order, those whose own filter accepts the size. getBestVideo then picks one from that
 * result.
 */
package pl.obvolor.player.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The switch element of a SMIL playlist: the video renditions to choose from.
 */
public class SMILFile {

    private List<SMILVideo> video;

    /**
     * Renditions that fit in w by h and are HLS.
     */
    public List<SMILVideo> getFilteredVideos(int w, int h) {
        List<SMILVideo> result = new ArrayList<>();
        if (video == null) {
            return result;
        }
        for (SMILVideo v : video) {
            if (v.filter(w, h)) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * The rendition with the most pixels; null for an empty list.
     */
    public static SMILVideo getBestVideo(List<SMILVideo> videos) {
        SMILVideo best = null;
        for (SMILVideo v : videos) {
            // Compares width times height. 1280x720 (921600) beats 1024x768 (786432), and equal
            // areas keep the earlier rendition.
            if (best == null || v.getWidth() * v.getHeight() > best.getWidth() * best.getHeight()) {
                best = v;
            }
        }
        return best;
    }
}
