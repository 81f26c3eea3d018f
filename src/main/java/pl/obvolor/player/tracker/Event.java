/*
 * Represents one playback state change and encodes it for the events payload. Session creates each
 * Event with the seconds since the session started, plus an optional track position and bitrate.
 * toString gives the compact form that goes into the request, and describe gives a readable form
 * used in logs. Missing optional values become empty fields, so every encoded event has exactly
 * four comma-separated fields.
 */
package pl.obvolor.player.tracker;

import java.util.Date;

class Event {

    private final Type type;
    /**
     * Seconds since Session.startSession; always present, unlike the two nullable fields below.
     */
    private final long sessionOffset;
    private final Long trackOffset;
    private final Integer bitrate;

    Event(Event.Type type, long sessionOffset) {
        this(type, sessionOffset, null);
    }

    Event(Event.Type type, long sessionOffset, Long trackOffset) {
        this(type, sessionOffset, trackOffset, null);
    }

    Event(Event.Type type, long sessionOffset, Long trackOffset, Integer bitrate) {
        this.type = type;
        this.sessionOffset = sessionOffset;
        this.trackOffset = trackOffset;
        this.bitrate = bitrate;
    }

    public Type getType() {
        return type;
    }

    /**
     * Encodes the type by ordinal, so reordering or inserting Type constants changes what the
     * server receives. Example: PAUSED at session offset 15 with track offset 40 and no bitrate
     * gives "2,15,40,".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(32);
        sb.append(type.ordinal());
        sb.append(Constants.FIELD_SEPARATOR);
        sb.append(sessionOffset);
        sb.append(Constants.FIELD_SEPARATOR);

        if (trackOffset != null) {
            sb.append(trackOffset);
        }

        sb.append(Constants.FIELD_SEPARATOR);

        if (bitrate != null) {
            sb.append(bitrate);
        }

        return sb.toString();
    }

    /**
     * Same layout as toString but with the type's name in place of its ordinal.
     */
    public String describe() {
        final StringBuilder sb = new StringBuilder(32);
        sb.append(type);
        sb.append(Constants.FIELD_SEPARATOR);
        sb.append(sessionOffset);
        sb.append(Constants.FIELD_SEPARATOR);

        if (trackOffset != null) {
            sb.append(trackOffset);

            // A track offset above one day's worth of seconds is read as epoch seconds and also
            // printed as a Date. For example, 90000 gives "90000=" followed by the date 90000
            // seconds after the epoch.
            if (trackOffset > 86400) {
                sb.append("=");
                sb.append(new Date(trackOffset * 1000));
            }
        }

        sb.append(Constants.FIELD_SEPARATOR);

        if (bitrate != null) {
            sb.append(bitrate);
        }

        return sb.toString();
    }

    /**
     * Declaration order is the wire format: toString sends PLAYING as 0 through ERROR as 8.
     */
    public enum Type {
        PLAYING,
        BUFFERING,
        PAUSED,
        SEEKING,
        TRACK_CHANGED,
        COMPLETE,
        STOPPED,
        CLOSED,
        ERROR,
    }
}
