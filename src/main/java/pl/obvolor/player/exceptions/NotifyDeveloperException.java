/*
 * Checked exception that always carries both a message and the underlying cause.
 */
package pl.obvolor.player.exceptions;

/**
 * Wraps an unexpected playback problem so it reaches the crash reports with some context.
 */
public class NotifyDeveloperException extends Exception {

    public NotifyDeveloperException(String message, Throwable cause) {
        super(message, cause);
    }
}
