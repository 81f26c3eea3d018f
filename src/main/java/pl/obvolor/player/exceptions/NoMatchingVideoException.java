/*
 * Checked exception carrying a message and, through the second constructor, the cause behind it.
 */
package pl.obvolor.player.exceptions;

/**
 * The playlist holds no video this device can play.
 */
public class NoMatchingVideoException extends Exception {

    public NoMatchingVideoException(String message) {
        super(message);
    }

    public NoMatchingVideoException(String message, Throwable cause) {
        super(message, cause);
    }
}
