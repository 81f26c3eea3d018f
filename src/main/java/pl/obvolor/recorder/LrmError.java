/*
 * Describes a recording error by an integer type code, an optional underlying Throwable and a
 * recoverable flag that the constructor derives from the type. The constructors are
 * package-private, so only code in this package creates errors; other callers read them through
 * the getters and toString.
 */
package pl.obvolor.recorder;

public class LrmError {

    /**
     * Type codes 0 to 6; the switches in the constructor and in toString match on these values.
     */
    public static final int OUT_OF_STORAGE_SPACE_ERROR = 0;

    public static final int NETWORK_ERROR = 1;

    public static final int PLAYLIST_ERROR = 2;

    public static final int BAD_STREM_ERROR = 3;

    public static final int DRM_ERROR = 4;

    public static final int UNKNOWN_ERROR = 5;

    public static final int MAINFEST_ERROR = 6;

    private final int type;
    private final boolean recoverable;
    private final Throwable reason;

    /**
     * Without a cause, hasReason returns false and toString adds no message.
     */
    LrmError(int type) {
        this(type, null);
    }

    LrmError(int type, Throwable reason) {
        this.type = type;
        this.reason = reason;

        // only storage and network errors are recoverable
        switch (getType()) {
            case OUT_OF_STORAGE_SPACE_ERROR:
            case NETWORK_ERROR:
                recoverable = true;
                break;
            default:
                recoverable = false;
        }
    }

    public int getType() {
        return type;
    }

    public Throwable getReason() {
        return reason;
    }

    public boolean hasReason() {
        return reason != null;
    }

    public boolean isRecoverable() {
        return recoverable;
    }

    /**
     * Builds text such as "type: NETWORK_ERROR (1)", then "recoverable: true" on the next line,
     * then the cause's message after a space if there is one; an unknown code prints only its
     * number, as in "type: (9)".
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("type: ");

        switch (getType()) {
            case OUT_OF_STORAGE_SPACE_ERROR:
                s.append("OUT_OF_STORAGE_SPACE_ERROR ");
                break;
            case NETWORK_ERROR:
                s.append("NETWORK_ERROR ");
                break;
            case PLAYLIST_ERROR:
                s.append("PLAYLIST_ERROR ");
                break;
            case BAD_STREM_ERROR:
                s.append("BAD_STREM_ERROR ");
                break;
            case DRM_ERROR:
                s.append("DRM_ERROR ");
                break;
            case UNKNOWN_ERROR:
                s.append("UNKNOWN_ERROR ");
                break;
            case MAINFEST_ERROR:
                s.append("MAINFEST_ERROR ");
                break;
            default:
                break;
        }

        s.append("(");
        s.append(getType());
        s.append(")\n");

        s.append("recoverable: ");
        s.append(recoverable);
        s.append("\n");

        if (hasReason()) {
            s.append(" ");
            s.append(getReason().getMessage());
        }

        return s.toString();
    }
}
