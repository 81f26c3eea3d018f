/*
 * Describes how playback is set up: a bookmark, video session, optional timeshift window, bitrate
 * cap, tracking, display rating and a free tag. It round-trips as text through serialize and
 * deserialize, the latter parsing with the Gson instance from ToStringHelper. The timeshift-based
 * getters return null when no timeshift was given, so callers must handle null.
 */
package pl.prilatro.obvolor.portal.models;

import android.support.annotation.Nullable;

import java.util.Date;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class PlayerConfiguration {

    private int bookmark;
    private VideoSession videoSession;
    private Timeshift timeshift;
    private Integer maxBitrate;
    private Tracking tracking;
    private Integer displayRating;
    private String internalAppTag492832;

    public int getBookmark() {
        return this.bookmark;
    }

    public VideoSession getVideoSession() {
        return this.videoSession;
    }

    public boolean isTimeshiftAvailable() {
        return this.timeshift != null ? true : false;
    }

    public String getVideoSessionId() {
        if (videoSession == null) return null;

        return videoSession.getVideoSessionId();
    }

    public Integer getMaxBitrate() {
        return this.maxBitrate;
    }

    /**
     * Boxes the primitive startTime, so a present timeshift with no start time gives 0, not null.
     */
    public @Nullable
    Long getTimeshiftStart() {

        if (timeshift == null) return null;

        return timeshift.startTime;
    }

    public Date getStart() {
        if (timeshift == null) return null;

        return timeshift.start;
    }

    /**
     * Null when timeshift or its start date is missing; otherwise the start as epoch milliseconds
     * from Date.getTime.
     */
    public Long getStartMillis() {
        if (this.timeshift == null) return null;
        if (this.timeshift.start == null) return null;

        return this.timeshift.start.getTime();
    }

    public Tracking getTracking() {
        return tracking;
    }

    public Integer getDisplayRating() {
        return this.displayRating;
    }

    public String getTag() {
        return this.internalAppTag492832;
    }

    /**
     * Sets internalAppTag492832, the field getTag reads.
     */
    public void setTag(final String tag) {
        this.internalAppTag492832 = tag;
    }

    public String serialize() {

        return ToStringHelper.toJson(this);
    }

    public static PlayerConfiguration deserialize(final String configuration) {
        return ToStringHelper.getGson().fromJson(configuration, PlayerConfiguration.class);
    }

    public class VideoSession {
        private String videoSessionId;
        private long till;
        private long now;

        public long getNow() {
            return this.now;
        }

        public long getTill() {
            return this.till;
        }

        public String getVideoSessionId() {
            return this.videoSessionId;
        }

        /**
         * Subtracts now from till, e.g. till 9000 and now 6000 give 3000; a negative result means
         * now is already past till.
         */
        public long getSessionTimeLeft() {
            return this.till - this.now;
        }
    }

    public class Timeshift {
        private long startTime;
        private Date start;
        private long stopTime;
        private Date stop;
    }
}
