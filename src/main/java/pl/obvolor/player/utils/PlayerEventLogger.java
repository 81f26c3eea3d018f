/*
 * Debug logger whose on or off switch is fixed at construction. Every message gets a "player: "
 * prefix.
 */
package pl.obvolor.player.utils;

import timber.log.Timber;

/**
 * Logs player events through Timber when PlayOptions ask for it.
 */
public class PlayerEventLogger {

    private final boolean enabled;

    public PlayerEventLogger(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(String event) {
        if (enabled) {
            Timber.d("player: " + event);
        }
    }
}
