/*
 * Single callback receiving the raw exception of each such error.
 */
package pl.obvolor.player.players.interfaces;

/**
 * Errors a backend recovers from or retries (a failed chunk load, a DRM or decoder problem).
 */
public interface InternalErrorListener {

    void onInternalError(Exception e);
}
