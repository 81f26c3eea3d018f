/*
 * Unchecked, so callers need not declare it. Both constructors take a message; the second also
 * keeps the cause.
 */
package pl.obvolor.recorder;

/**
 * Thrown by the local record manager when it is used wrongly (not ready, wrong thread, init twice)
 * or cannot start.
 */
public class LrmException extends RuntimeException {

	public LrmException(String message) {
		super(message);
	}

	public LrmException(String message, Throwable cause) {
		super(message, cause);
	}
}
