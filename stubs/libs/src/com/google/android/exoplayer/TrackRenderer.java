// Stands in for ExoPlayer v1's TrackRenderer (with the sample-source handling of its subclasses).
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Renders one track of a {@link SampleSource}. Nothing is decoded: the renderer keeps the source
 * loading, takes its formats and samples, and tells the player how far it is buffered.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    public static final long MATCH_LONGEST_US = -2;
    public static final long UNKNOWN_TIME_US = -1;
    public static final long END_OF_TRACK_US = -3;

    private final SampleSource.SampleSourceReader[] sources;
    private SampleSource.SampleSourceReader source;
    private final MediaFormatHolder formatHolder = new MediaFormatHolder();
    private final SampleHolder sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
    /**
     * Only this flag is kept, while the library tracks a full renderer state and asserts it in
     * calls such as enable, so calls made out of order are not caught here.
     */
    boolean prepared;
    private int sourceTrack;
    private boolean inputEnded;
    protected MediaFormat format;

    /** The tracks of all sources, in order, are the renderer's tracks. */
    protected TrackRenderer(SampleSource... sources) {
        this.sources = new SampleSource.SampleSourceReader[sources.length];
        for (int i = 0; i < sources.length; i++) {
            this.sources[i] = sources[i].register();
        }
    }

    boolean prepare(long positionUs) throws ExoPlaybackException {
        boolean allPrepared = true;
        for (SampleSource.SampleSourceReader s : sources) {
            allPrepared &= s.prepare(positionUs);
        }
        prepared = allPrepared;
        if (!prepared) {
            for (SampleSource.SampleSourceReader s : sources) {
                maybeThrowError(s);
            }
        }
        return prepared;
    }

    int getTrackCount() {
        int count = 0;
        for (SampleSource.SampleSourceReader s : sources) {
            count += s.getTrackCount();
        }
        return count;
    }

    MediaFormat getFormat(int track) {
        for (SampleSource.SampleSourceReader s : sources) {
            if (track < s.getTrackCount()) {
                return s.getFormat(track);
            }
            track -= s.getTrackCount();
        }
        throw new IndexOutOfBoundsException();
    }

    void enable(int track, long positionUs) throws ExoPlaybackException {
        inputEnded = false;
        sourceTrack = track;
        for (SampleSource.SampleSourceReader s : sources) {
            if (sourceTrack < s.getTrackCount()) {
                source = s;
                break;
            }
            sourceTrack -= s.getTrackCount();
        }
        source.enable(sourceTrack, positionUs);
    }

    void doSomeWork(long positionUs) throws ExoPlaybackException {
        source.continueBuffering(sourceTrack, positionUs);
        maybeThrowError(source);
        while (!inputEnded) {
            int result = source.readData(sourceTrack, positionUs, formatHolder, sampleHolder);
            if (result == SampleSource.FORMAT_READ) {
                format = formatHolder.format;
                onInputFormatChanged(formatHolder);
            } else if (result == SampleSource.SAMPLE_READ) {
                onSample(sampleHolder);
                sampleHolder.clearData();
            } else if (result == SampleSource.END_OF_STREAM) {
                inputEnded = true;
            } else {
                break;
            }
        }
        onPositionChanged(positionUs);
    }

    long readDiscontinuity() {
        return source.readDiscontinuity(sourceTrack);
    }

    boolean isEnded() {
        return inputEnded;
    }

    /**
     * Renderers that do not override this always count as ready here, while in the library each
     * renderer decides for itself.
     */
    boolean isReady() {
        return true;
    }

    long getDurationUs() {
        return source.getFormat(sourceTrack).durationUs;
    }

    long getBufferedPositionUs() {
        return inputEnded ? END_OF_TRACK_US : source.getBufferedPositionUs();
    }

    void seekTo(long positionUs) {
        inputEnded = false;
        source.seekToUs(positionUs);
    }

    void disable() {
        source.disable(sourceTrack);
        source = null;
        onDisabled();
    }

    void release() {
        for (SampleSource.SampleSourceReader s : sources) {
            s.release();
        }
        prepared = false;
    }

    /** Called when the source hands over a new format. */
    protected void onInputFormatChanged(MediaFormatHolder holder) throws ExoPlaybackException {
    }

    /** Called for each sample the source hands over. */
    protected void onSample(SampleHolder holder) {
    }

    /** Called after each round of work with the playback position. */
    protected void onPositionChanged(long positionUs) {
    }

    protected void onDisabled() {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }

    private static void maybeThrowError(SampleSource.SampleSourceReader source) throws ExoPlaybackException {
        try {
            source.maybeThrowError();
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
    }
}
