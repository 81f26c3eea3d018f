// Stands in for ExoPlayer v1's ExoPlayerImpl.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Drives the renderers on the looper that created the player: prepares and enables them, lets
 * their sources load, and moves through the playback states. The position follows the clock
 * while ready and playWhenReady; listeners are told on the same looper.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final long minBufferUs;
    private final long minRebufferUs;
    private final int[] selectedTracks;
    private final boolean[] enabled;
    private TrackRenderer[] renderers;
    private boolean playWhenReady;
    private boolean rebuffering;
    private int state = STATE_IDLE;
    private long positionUs;
    private long clockStartMs = -1;
    /**
     * Renderer work is posted to the same handler that delivers listener callbacks, so it runs on
     * the looper that created the player, unlike the library, which runs its renderers on a
     * separate playback thread.
     */
    private final Runnable work = new Runnable() {
        @Override
        public void run() {
            doSomeWork();
        }
    };

    ExoPlayerImpl(int rendererCount, int minBufferMs, int minRebufferMs) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        minBufferUs = minBufferMs * 1000L;
        minRebufferUs = minRebufferMs * 1000L;
        selectedTracks = new int[rendererCount];
        enabled = new boolean[rendererCount];
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        resetRenderers();
        this.renderers = renderers;
        setState(STATE_PREPARING);
        schedule(0);
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        TrackRenderer r = renderer(rendererIndex);
        return r != null && r.prepared ? r.getTrackCount() : 0;
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return renderers[rendererIndex].getFormat(trackIndex);
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        if (selectedTracks[rendererIndex] == trackIndex) {
            return;
        }
        selectedTracks[rendererIndex] = trackIndex;
        if (state == STATE_IDLE || state == STATE_PREPARING || renderer(rendererIndex) == null) {
            return;
        }
        try {
            if (enabled[rendererIndex]) {
                enabled[rendererIndex] = false;
                renderers[rendererIndex].disable();
            }
            enableIfSelected(rendererIndex, currentPositionUs());
            schedule(0);
        } catch (ExoPlaybackException e) {
            onError(e);
        }
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionUs = currentPositionUs();
        this.playWhenReady = playWhenReady;
        updateClock();
        for (Listener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
        // This is called at once here, while the library calls it only after its playback thread
        // has applied the change.
        for (Listener l : listeners) {
            l.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        setPosition(positionMs * 1000);
        if (state == STATE_IDLE || state == STATE_PREPARING) {
            return;
        }
        for (int i = 0; i < renderers.length; i++) {
            if (enabled[i]) {
                renderers[i].seekTo(positionUs);
            }
        }
        rebuffering = false;
        if (state != STATE_BUFFERING) {
            setState(STATE_BUFFERING);
        }
        schedule(0);
    }

    @Override
    public void stop() {
        resetRenderers();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        resetRenderers();
        renderers = null;
        state = STATE_IDLE;
        listeners.clear();
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(target, messageType, message);
            }
        });
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // The player works on the caller's looper, so the message is delivered in place.
        deliver(target, messageType, message);
    }

    @Override
    public long getDuration() {
        long durationUs = durationUs();
        return durationUs == TrackRenderer.UNKNOWN_TIME_US ? UNKNOWN_TIME : durationUs / 1000;
    }

    @Override
    public long getCurrentPosition() {
        return currentPositionUs() / 1000;
    }

    @Override
    public long getBufferedPosition() {
        if (renderers == null || state == STATE_IDLE || state == STATE_PREPARING) {
            return UNKNOWN_TIME;
        }
        long buffered = Long.MAX_VALUE;
        for (int i = 0; i < renderers.length; i++) {
            if (enabled[i]) {
                long b = renderers[i].getBufferedPositionUs();
                if (b == TrackRenderer.END_OF_TRACK_US) {
                    b = durationUs() == TrackRenderer.UNKNOWN_TIME_US ? currentPositionUs() : durationUs();
                }
                buffered = Math.min(buffered, b);
            }
        }
        return buffered == Long.MAX_VALUE || buffered < 0 ? UNKNOWN_TIME : buffered / 1000;
    }

    @Override
    public int getBufferedPercentage() {
        long buffered = getBufferedPosition();
        long duration = getDuration();
        return buffered == UNKNOWN_TIME || duration == UNKNOWN_TIME ? 0
                : (int) (duration == 0 ? 100 : Math.min(100, buffered * 100 / duration));
    }

    private void doSomeWork() {
        handler.removeCallbacks(work);
        if (renderers == null || state == STATE_IDLE) {
            return;
        }
        try {
            if (state == STATE_PREPARING) {
                boolean allPrepared = true;
                for (TrackRenderer r : renderers) {
                    allPrepared &= r.prepared || r.prepare(positionUs);
                }
                if (!allPrepared) {
                    schedule(10);
                    return;
                }
                for (int i = 0; i < renderers.length; i++) {
                    enableIfSelected(i, positionUs);
                }
                setState(STATE_BUFFERING);
            }
            long pos = currentPositionUs();
            for (int i = 0; i < renderers.length; i++) {
                if (enabled[i]) {
                    renderers[i].doSomeWork(pos);
                    long discontinuityUs = renderers[i].readDiscontinuity();
                    if (discontinuityUs != SampleSource.NO_DISCONTINUITY) {
                        setPosition(pos = discontinuityUs);
                    }
                }
            }
            boolean ended = true;
            boolean canPlay = true;
            boolean enoughBuffered = true;
            long durationUs = durationUs();
            for (int i = 0; i < renderers.length; i++) {
                if (enabled[i]) {
                    TrackRenderer r = renderers[i];
                    ended &= r.isEnded();
                    long buffered = r.getBufferedPositionUs();
                    boolean toEnd = buffered == TrackRenderer.END_OF_TRACK_US
                            || (durationUs != TrackRenderer.UNKNOWN_TIME_US && buffered >= durationUs);
                    canPlay &= r.isReady() && (toEnd || buffered > pos);
                    enoughBuffered &= r.isReady() && (toEnd
                            || buffered >= pos + (rebuffering ? minRebufferUs : minBufferUs));
                }
            }
            if (ended) {
                setPosition(durationUs != TrackRenderer.UNKNOWN_TIME_US ? Math.min(pos, durationUs) : pos);
                setState(STATE_ENDED);
            } else if (state != STATE_READY && enoughBuffered) {
                rebuffering = false;
                setState(STATE_READY);
            } else if (state == STATE_READY && !canPlay) {
                setPosition(pos);
                rebuffering = true;
                setState(STATE_BUFFERING);
            } else if (state == STATE_ENDED) {
                setState(STATE_BUFFERING);
            }
            schedule(state == STATE_ENDED ? 1000 : 50);
        } catch (ExoPlaybackException e) {
            onError(e);
        }
    }

    private void enableIfSelected(int i, long pos) throws ExoPlaybackException {
        int track = selectedTracks[i];
        if (track >= 0 && track < renderers[i].getTrackCount()) {
            renderers[i].enable(track, pos);
            enabled[i] = true;
        }
    }

    private void deliver(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            onError(e);
        }
    }

    private void onError(ExoPlaybackException e) {
        stop();
        for (Listener l : listeners) {
            l.onPlayerError(e);
        }
    }

    private void resetRenderers() {
        handler.removeCallbacks(work);
        positionUs = currentPositionUs();
        clockStartMs = -1;
        if (renderers == null) {
            return;
        }
        for (int i = 0; i < renderers.length; i++) {
            if (enabled[i]) {
                enabled[i] = false;
                renderers[i].disable();
            }
            renderers[i].release();
        }
    }

    private long durationUs() {
        if (renderers == null) {
            return TrackRenderer.UNKNOWN_TIME_US;
        }
        long max = TrackRenderer.UNKNOWN_TIME_US;
        for (int i = 0; i < renderers.length; i++) {
            if (enabled[i]) {
                long d = renderers[i].getDurationUs();
                if (d == TrackRenderer.UNKNOWN_TIME_US) {
                    return d;
                }
                max = Math.max(max, d);
            }
        }
        return max;
    }

    private void setPosition(long us) {
        positionUs = us;
        if (clockStartMs != -1) {
            clockStartMs = SystemClock.elapsedRealtime();
        }
    }

    private long currentPositionUs() {
        return clockStartMs == -1 ? positionUs
                : positionUs + (SystemClock.elapsedRealtime() - clockStartMs) * 1000;
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        updateClock();
        for (Listener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void updateClock() {
        boolean run = playWhenReady && state == STATE_READY;
        if (run && clockStartMs == -1) {
            clockStartMs = SystemClock.elapsedRealtime();
        } else if (!run && clockStartMs != -1) {
            positionUs = currentPositionUs();
            clockStartMs = -1;
        }
    }

    private TrackRenderer renderer(int i) {
        return renderers == null || i >= renderers.length ? null : renderers[i];
    }

    private void schedule(long delayMs) {
        handler.removeCallbacks(work);
        handler.postDelayed(work, delayMs);
    }
}
