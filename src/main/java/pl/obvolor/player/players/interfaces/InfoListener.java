/*
 * Receives buffering progress in percent and generic info events from a backend.
 */
package pl.obvolor.player.players.interfaces;

public interface InfoListener {

    void onBufferingUpdate(int percent);

    void onInfo(int what, int extra);
}
