package pl.prilatro.obvolor.portal.models;

import lombok.Data;

/**
 * One stream picked from a Playlist: its url, whether it is DASH, and for DASH the Widevine value
 * as id.
 */
@Data
public class Video {
    private String url;
    private boolean dash;
    private String id;
}
