/*
 * Immutable holder of the licence server URL string, returned exactly as it was given.
 */
package pl.obvolor.player.models;

/**
 * DRM part of a JSON playlist: the Widevine licence server, or null when the content is clear.
 */
public class JSONDrm {

    private final String url;

    public JSONDrm(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
