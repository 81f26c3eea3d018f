/*
 * Immutable error report: a CODE_ value naming the failing stage, a TYPE_ value, a message and the
 * causing exception.
 */
package pl.obvolor.player.models;

/**
 * Error reported to the player's listener. Type 0 stops playback; type 1 is a warning.
 */
public class PlaybackError {

    public static final int TYPE_FATAL = 0;
    public static final int TYPE_WARNING = 1;

    /**
     * Codes name the stage that failed; CODE_UNKNOWN covers everything else.
     */
    public static final int CODE_PLAYLIST = 2;
    public static final int CODE_DRM = 4;
    public static final int CODE_MANIFEST = 6;
    public static final int CODE_PLAYBACK = 7;
    public static final int CODE_DECODER = 13;
    public static final int CODE_UNKNOWN = 98;

    private final int code;
    private final int type;
    private final String msg;
    private final Exception exception;

    public PlaybackError(int code, int type, String msg, Exception exception) {
        this.code = code;
        this.type = type;
        this.msg = msg;
        this.exception = exception;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Lists all four fields, the exception through its own toString, for logging.
        return "PlaybackError{code=" + code + ", type=" + type + ", msg=" + msg + ", exception=" + exception + "}";
    }
}
