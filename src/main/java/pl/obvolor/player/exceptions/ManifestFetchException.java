/*
 * Checked IOException whose message puts "Unable to connect: " before the cause's message, and
 * which keeps the cause.
 */
package pl.obvolor.player.exceptions;

import java.io.IOException;

/**
 * The stream manifest could not be requested (no connection, timeout).
 */
public class ManifestFetchException extends IOException {

    public ManifestFetchException(IOException cause) {
        super("Unable to connect: " + cause.getMessage(), cause);
    }
}
