/*
 * One-method listener for a backend's first preparation.
 */
package pl.obvolor.player.players.interfaces;

public interface StateListener {

    /**
     * The backend is ready to play for the first time.
     */
    void onPlayerPrepared();
}
