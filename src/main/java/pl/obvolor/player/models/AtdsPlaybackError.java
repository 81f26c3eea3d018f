/*
 * Copies only the code of a PlaybackError at construction, boxed as an Integer that is never null
 * here.
 */
package pl.obvolor.player.models;

/**
 * A playback error as the tracker reports it: only its code.
 */
public class AtdsPlaybackError {

    private final Integer code;

    public AtdsPlaybackError(PlaybackError error) {
        this.code = error.getCode();
    }

    public Integer getCode() {
        return code;
    }
}
