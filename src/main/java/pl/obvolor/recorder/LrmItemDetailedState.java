package pl.obvolor.recorder;

/**
 * Internal state of LRM item.
 * States about item, that can be cached.
 */
class LrmItemDetailedState {

    /**
     * -1 means unknown, this cannot be used to determine state of item
     */
    private float progress = -1;

    /**
     * 0 means unknown.
     */
    private long duration = 0;

    public float getProgress() {
        return progress;
    }

    /**
     * Progress is a 0..1 fraction from getTotalProgress, or -1 until it has been computed.
     */
    void setProgress(float progress) {
        this.progress = progress;
    }

    public long getDuration() {
        return duration;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }
}
