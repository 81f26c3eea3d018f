/*
 * Loads one track's chunks back to back into the chunk source and never hands samples to a reader.
 * enable() resets the load state and calls loadNext(), which asks the chunk source for the chunk
 * after lastChunk and gives it to the Loader. The Loader callbacks then either chain the next
 * load, schedule the retry runnable on eventHandler, or release currentLoadable. Reader and source
 * are the same object, so readData, getBufferedPositionUs and the callbacks all share lastChunk,
 * loadingFinished and the counters. Every listener event is posted to eventHandler.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.Loader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * A chunk sample source for recording: with no playback clock, it starts the next chunk as soon
 * as the previous one has loaded, until the chunk source reports the end of the stream. Chunks
 * the source cannot offer yet (a live edge) are asked for again a second later. The buffered
 * position is the end of the last loaded chunk, or -3 once everything is loaded.
 */
public class FastChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader, Loader.Callback {

    /**
     * The values rise in lifecycle order, so prepare() can test state >= STATE_PREPARED; disable()
     * drops back to STATE_PREPARED and release() to STATE_IDLE.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_ENABLED = 3;

    /**
     * Delay before loadNext() is tried again, both after a load error and when the chunk source
     * has no chunk to offer yet.
     */
    private static final long RETRY_DELAY_MS = 1000;

    private final ChunkSource chunkSource;
    private final LoadControl loadControl;
    private final int bufferSizeContribution;
    private final Handler eventHandler;
    private final ChunkSampleSource.EventListener eventListener;
    private final int eventSourceId;
    /**
     * Reused for every getChunkOperation call; loadNext() clears both fields first so a result
     * left from the previous call is never taken for a new one.
     */
    private final ChunkOperationHolder operation = new ChunkOperationHolder();
    /**
     * Posted with postDelayed on eventHandler and removed again in disable(); if it still runs
     * late, loadNext() returns at once when the source is not enabled, already loading or
     * finished.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            loadNext();
        }
    };

    /**
     * Written directly from outside as well; loadNext() and getBufferedPositionUs() act only in
     * STATE_ENABLED.
     */
    public int state = STATE_IDLE;
    private Loader loader;
    private long startPositionUs;
    /**
     * Newest completed media chunk; its end time is both the position asked of the chunk source
     * next and the buffered position. Null after enable() until the first media chunk completes.
     */
    private MediaChunk lastChunk;
    /**
     * The chunk handed to the Loader, kept so the callbacks can read its bytes and format; after a
     * failed load it stays set so disable() can report it as canceled.
     */
    private Chunk currentLoadable;
    private long loadStartTimeMs;
    /**
     * Set once the chunk source reports end of stream; it stops loadNext() and turns readData's
     * answer into END_OF_STREAM.
     */
    private boolean loadingFinished;
    /**
     * A load failed and its retry is pending; loadNext() clears it when a new chunk starts.
     */
    private boolean loadFailed;
    private boolean formatRead;
    /**
     * Latest non-null DRM init data seen on a loaded chunk; a chunk without any keeps the previous
     * value.
     */
    private DrmInitData drmInitData;
    /**
     * chunksLoaded, bytesLoaded and errors feed stats(); enable() never resets them, so they add
     * up over every enable of this instance. chunksLoaded also gates the format in readData.
     */
    private int chunksLoaded;
    private long bytesLoaded;
    private int errors;

    public FastChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                                 Handler eventHandler, ChunkSampleSource.EventListener eventListener,
                                 int eventSourceId) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.bufferSizeContribution = bufferSizeContribution;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public SampleSourceReader register() {
        state = STATE_INITIALIZED;
        // The source returns itself as its reader, so both sides share all state.
        return this;
    }

    @Override
    public boolean prepare(long positionUs) {
        // Only the first successful prepare creates the Loader; while chunkSource.prepare()
        // returns false the state stays INITIALIZED and a later call tries again.
        if (state == STATE_INITIALIZED && chunkSource.prepare()) {
            loader = new Loader("Loader:FastChunkSampleSource");
            state = STATE_PREPARED;
        }
        // Also true when already enabled, because the state values are ordered.
        return state >= STATE_PREPARED;
    }

    @Override
    public int getTrackCount() {
        return chunkSource.getTrackCount();
    }

    @Override
    public MediaFormat getFormat(int track) {
        return chunkSource.getFormat(track);
    }

    @Override
    public void enable(int track, long positionUs) {
        // Must be ENABLED before the loadNext() call at the end, which returns early otherwise.
        state = STATE_ENABLED;
        chunkSource.enable(track);
        loadControl.register(this, bufferSizeContribution);
        startPositionUs = positionUs;
        // Clearing these makes a re-enable start again from positionUs instead of after the chunk
        // loaded before.
        lastChunk = null;
        loadingFinished = false;
        loadFailed = false;
        formatRead = false;
        loadNext();
    }

    public boolean isEnabled() {
        return state == STATE_ENABLED;
    }

    @Override
    public boolean continueBuffering(int track, long positionUs) {
        // positionUs is not consulted: the answer is false while chunks are still to come and true
        // only after end of stream.
        return loadingFinished;
    }

    @Override
    public long readDiscontinuity(int track) {
        return NO_DISCONTINUITY;
    }

    /** Hands over the track format (with its DRM init data) once a chunk has loaded; no samples. */
    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        // chunksLoaded > 0 waits for the first completed chunk so its DRM init data is known;
        // formatRead limits this to one FORMAT_READ per enable().
        if (!formatRead && chunksLoaded > 0) {
            formatRead = true;
            formatHolder.format = chunkSource.getFormat(track);
            formatHolder.drmInitData = drmInitData;
            return FORMAT_READ;
        }
        // No sample is ever written into sampleHolder.
        return loadingFinished ? END_OF_STREAM : NOTHING_READ;
    }

    @Override
    public void seekToUs(long positionUs) {
    }

    @Override
    public long getBufferedPositionUs() {
        // Throws when called before enable() or after disable().
        if (state != STATE_ENABLED) {
            throw new IllegalStateException("not enabled, state " + state);
        }
        if (loadingFinished) {
            return TrackRenderer.END_OF_TRACK_US;
        }
        // Example: after chunks ending at 2 000 000 µs and 4 000 000 µs this returns 4 000 000;
        // before any chunk it returns the position given to enable().
        return lastChunk == null ? startPositionUs : lastChunk.endTimeUs;
    }

    @Override
    public void maybeThrowError() throws IOException {
    }

    /**
     * Cancels the pending load: a running one, or one that failed and waits to be retried. Either
     * way onLoadCanceled follows.
     */
    @Override
    public void disable(int track) {
        state = STATE_PREPARED;
        // Removes a pending retry so no load can start after the source is disabled.
        eventHandler.removeCallbacks(retry);
        loadControl.unregister(this);
        // The chunk source gets an empty queue: no media chunks are handed back.
        chunkSource.disable(Collections.<MediaChunk>emptyList());
        if (loader.isLoading()) {
            loader.cancelLoading();
        } else if (loadFailed) {
            loadFailed = false;
            onLoadCanceled(currentLoadable);
        }
    }

    @Override
    public void release() {
        state = STATE_IDLE;
        // Null when prepare() never succeeded.
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    /**
     * The buffered-to value uses the same rule as getBufferedPositionUs but works in every state
     * and never throws.
     */
    public void stats() {
        Timber.d("FastChunkSampleSource " + eventSourceId + ": state=" + state + ", chunks=" + chunksLoaded
                + ", bytes=" + bytesLoaded + ", errors=" + errors + ", finished=" + loadingFinished
                + ", buffered to " + (lastChunk == null ? startPositionUs : lastChunk.endTimeUs) + " us");
    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        // Taken from currentLoadable rather than the loadable argument; both are the same object,
        // since loadNext() passes currentLoadable to startLoading.
        final Chunk chunk = currentLoadable;
        currentLoadable = null;
        // The chunk source learns of the completion before loadNext() below asks it for the
        // following chunk.
        chunkSource.onChunkLoadCompleted(chunk);
        chunksLoaded++;
        bytesLoaded += chunk.bytesLoaded();
        if (chunk.drmInitData != null) {
            drmInitData = chunk.drmInitData;
        }
        // Only media chunks move the position; an initialization chunk leaves lastChunk unchanged,
        // so the next request is for the same position again.
        if (chunk instanceof MediaChunk) {
            lastChunk = (MediaChunk) chunk;
        }
        // The next load is decided first, so the listener already sees the end of the stream
        // after the last chunk.
        loadNext();
        final long now = SystemClock.elapsedRealtime();
        final long loadDurationMs = now - loadStartTimeMs;
        // Listener calls are posted so they run on eventHandler's thread, not the Loader's.
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadCompleted(eventSourceId, chunk.bytesLoaded(), chunk.type, chunk.trigger,
                        chunk.format, startMs(chunk), endMs(chunk), now, loadDurationMs);
            }
        });
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
        // Needs currentLoadable still set, both when the Loader cancels a running load and when
        // disable() reports a failed one.
        final long bytes = currentLoadable.bytesLoaded();
        currentLoadable = null;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadCanceled(eventSourceId, bytes);
            }
        });
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, final IOException e) {
        errors++;
        // The failed chunk stays in currentLoadable; the retry calls loadNext(), which asks the
        // chunk source afresh from the same position rather than restarting that chunk object.
        loadFailed = true;
        eventHandler.postDelayed(retry, RETRY_DELAY_MS);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadError(eventSourceId, e);
            }
        });
    }

    private void loadNext() {
        // The isLoading check keeps a retry and a completion from starting two loads at once; the
        // other checks stop loading after disable() or end of stream.
        if (state != STATE_ENABLED || loader.isLoading() || loadingFinished) {
            return;
        }
        operation.chunk = null;
        operation.endOfStream = false;
        // The queue holds at most the last loaded chunk, and the position asked for is where it
        // ends; e.g. with lastChunk ending at 6 000 000 µs the request is for 6 000 000.
        List<MediaChunk> queue = lastChunk == null ? Collections.<MediaChunk>emptyList()
                : Collections.singletonList(lastChunk);
        chunkSource.getChunkOperation(queue, lastChunk == null ? startPositionUs : lastChunk.endTimeUs, operation);
        // End of stream is checked first; nothing more is loaded and getBufferedPositionUs then
        // reports END_OF_TRACK_US.
        if (operation.endOfStream) {
            loadingFinished = true;
            return;
        }
        // Neither a chunk nor an end: the source has nothing yet, so the same request is repeated
        // after RETRY_DELAY_MS.
        if (operation.chunk == null) {
            eventHandler.postDelayed(retry, RETRY_DELAY_MS);
            return;
        }
        final Chunk chunk = operation.chunk;
        // A new chunk replaces the failed one, so disable() must no longer report a cancel by
        // hand.
        loadFailed = false;
        currentLoadable = chunk;
        loadStartTimeMs = SystemClock.elapsedRealtime();
        // onLoadStarted is posted before startLoading, so the listener sees the start ahead of the
        // completion.
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadStarted(eventSourceId, chunk.dataSpec.length, chunk.type, chunk.trigger,
                        chunk.format, startMs(chunk), endMs(chunk));
            }
        });
        loader.startLoading(chunk, this);
    }

    private static long startMs(Chunk chunk) {
        // Chunk times are in microseconds and the listener takes milliseconds: 4 500 000 µs gives
        // 4 500. Chunks that are not media chunks report -1 for start and end.
        return chunk instanceof MediaChunk ? ((MediaChunk) chunk).startTimeUs / 1000 : -1;
    }

    private static long endMs(Chunk chunk) {
        return chunk instanceof MediaChunk ? ((MediaChunk) chunk).endTimeUs / 1000 : -1;
    }
}
