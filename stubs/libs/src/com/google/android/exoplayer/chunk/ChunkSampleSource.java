// Stands in for ExoPlayer v1's chunk.ChunkSampleSource.
package com.google.android.exoplayer.chunk;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the chunks of a {@link ChunkSource} ahead of the playback position, as far as the
 * {@link LoadControl} allows. The chunks' bytes pass through the chunk source's data source; no
 * samples are extracted, so readers get the track format (with its DRM init data) and then the
 * end of the stream once playback has passed the last chunk.
 */
public class ChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader, Loader.Callback {

    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                           long mediaStartTimeMs, long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                             long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
    }

    private static final long NO_RESET = Long.MIN_VALUE;
    /**
     * The retry count is fixed at three here, while ExoPlayer's ChunkSampleSource takes the
     * minimum retry count as a constructor argument.
     */
    private static final int MAX_RETRIES = 3;

    private final ChunkSource chunkSource;
    private final LoadControl loadControl;
    private final int bufferSizeContribution;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private final ChunkOperationHolder operation = new ChunkOperationHolder();
    private final List<MediaChunk> mediaChunks = new ArrayList<>();
    private Loader loader;
    private boolean prepared;
    private int enabledTrack = -1;
    private long downstreamPositionUs;
    private long pendingResetPositionUs = NO_RESET;
    private long pendingDiscontinuityUs = NO_DISCONTINUITY;
    private boolean loadingFinished;
    private Chunk currentLoadable;
    private long loadStartTimeMs;
    private IOException currentLoadableException;
    private int errorCount;
    private long errorTimeMs;
    private DrmInitData drmInitData;
    private Format downstreamFormat;

    public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                             Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.bufferSizeContribution = bufferSizeContribution;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }

    @Override
    public boolean prepare(long positionUs) {
        if (!prepared && chunkSource.prepare()) {
            loader = new Loader("Loader:ChunkSampleSource");
            prepared = true;
        }
        return prepared;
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
        enabledTrack = track;
        chunkSource.enable(track);
        loadControl.register(this, bufferSizeContribution);
        downstreamPositionUs = positionUs;
        downstreamFormat = null;
        restartFrom(positionUs);
    }

    @Override
    public boolean continueBuffering(int track, long positionUs) {
        downstreamPositionUs = positionUs;
        chunkSource.continueBuffering(positionUs);
        while (mediaChunks.size() > 1 && mediaChunks.get(0).endTimeUs <= positionUs) {
            mediaChunks.remove(0);
        }
        maybeStartLoading();
        return loadingFinished || (!mediaChunks.isEmpty() && getBufferedPositionUs() > positionUs);
    }

    /**
     * A discontinuity is reported only when a reset lands on a chunk that does not hold the reset
     * position, while ExoPlayer's ChunkSampleSource reports one after every seek.
     */
    @Override
    public long readDiscontinuity(int track) {
        long discontinuityUs = pendingDiscontinuityUs;
        pendingDiscontinuityUs = NO_DISCONTINUITY;
        return discontinuityUs;
    }

    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        downstreamPositionUs = positionUs;
        if (pendingResetPositionUs != NO_RESET || pendingDiscontinuityUs != NO_DISCONTINUITY) {
            return NOTHING_READ;
        }
        if (!mediaChunks.isEmpty() && (downstreamFormat == null
                || !Util.areEqual(mediaChunks.get(0).format.id, downstreamFormat.id))) {
            final MediaChunk chunk = mediaChunks.get(0);
            downstreamFormat = chunk.format;
            // The format is built from the track format and the chunk's Format, not parsed from
            // the loaded media as in ExoPlayer.
            formatHolder.format = mediaFormat(chunkSource.getFormat(track), chunk.format);
            formatHolder.drmInitData = drmInitData;
            notify(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDownstreamFormatChanged(eventSourceId, chunk.format, chunk.trigger,
                            chunk.startTimeUs / 1000);
                }
            });
            return FORMAT_READ;
        }
        boolean passedEnd = mediaChunks.isEmpty() || positionUs >= mediaChunks.get(mediaChunks.size() - 1).endTimeUs;
        return loadingFinished && passedEnd ? END_OF_STREAM : NOTHING_READ;
    }

    @Override
    public void seekToUs(long positionUs) {
        downstreamPositionUs = positionUs;
        if (!mediaChunks.isEmpty() && mediaChunks.get(0).startTimeUs <= positionUs
                && positionUs < mediaChunks.get(mediaChunks.size() - 1).endTimeUs) {
            return;
        }
        restartFrom(positionUs);
    }

    @Override
    public long getBufferedPositionUs() {
        if (loadingFinished) {
            return TrackRenderer.END_OF_TRACK_US;
        } else if (pendingResetPositionUs != NO_RESET) {
            return pendingResetPositionUs;
        }
        // The buffered position is the end time of the last loaded chunk, while ExoPlayer's uses
        // the largest sample timestamp parsed so far.
        return mediaChunks.isEmpty() ? downstreamPositionUs : mediaChunks.get(mediaChunks.size() - 1).endTimeUs;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (currentLoadableException != null && errorCount > MAX_RETRIES) {
            throw currentLoadableException;
        }
    }

    @Override
    public void disable(int track) {
        enabledTrack = -1;
        loadControl.unregister(this);
        chunkSource.disable(mediaChunks);
        if (loader.isLoading()) {
            loader.cancelLoading();
        } else {
            clear();
        }
    }

    @Override
    public void release() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        prepared = false;
    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        final Chunk chunk = currentLoadable;
        currentLoadable = null;
        currentLoadableException = null;
        errorCount = 0;
        chunkSource.onChunkLoadCompleted(chunk);
        if (chunk.drmInitData != null) {
            drmInitData = chunk.drmInitData;
        }
        if (chunk instanceof MediaChunk) {
            mediaChunks.add((MediaChunk) chunk);
        }
        final long now = SystemClock.elapsedRealtime();
        final long duration = now - loadStartTimeMs;
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadCompleted(eventSourceId, chunk.bytesLoaded(), chunk.type, chunk.trigger,
                        chunk.format, startMs(chunk), endMs(chunk), now, duration);
            }
        });
        maybeStartLoading();
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
        final long bytes = currentLoadable.bytesLoaded();
        currentLoadable = null;
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadCanceled(eventSourceId, bytes);
            }
        });
        if (enabledTrack == -1) {
            clear();
        } else {
            mediaChunks.clear();
            maybeStartLoading();
        }
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, final IOException e) {
        currentLoadableException = e;
        errorCount++;
        errorTimeMs = SystemClock.elapsedRealtime();
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadError(eventSourceId, e);
            }
        });
    }

    private void restartFrom(long positionUs) {
        pendingResetPositionUs = positionUs;
        loadingFinished = false;
        if (loader.isLoading()) {
            loader.cancelLoading();
        } else {
            clear();
            maybeStartLoading();
        }
    }

    private void clear() {
        mediaChunks.clear();
        currentLoadable = null;
        currentLoadableException = null;
        errorCount = 0;
    }

    private void maybeStartLoading() {
        if (enabledTrack == -1 || loader == null || loader.isLoading() || loadingFinished) {
            return;
        }
        if (currentLoadableException != null) {
            if (SystemClock.elapsedRealtime() - errorTimeMs < Math.min(errorCount * 1000L, 5000)) {
                return;
            }
            currentLoadableException = null;
            startLoading(currentLoadable);
            return;
        }
        long nextLoadPositionUs = pendingResetPositionUs != NO_RESET ? pendingResetPositionUs
                : mediaChunks.isEmpty() ? downstreamPositionUs : mediaChunks.get(mediaChunks.size() - 1).endTimeUs;
        if (!loadControl.update(this, downstreamPositionUs, nextLoadPositionUs, false)) {
            return;
        }
        operation.chunk = null;
        operation.endOfStream = false;
        List<MediaChunk> queue = pendingResetPositionUs != NO_RESET ? Collections.<MediaChunk>emptyList() : mediaChunks;
        operation.queueSize = queue.size();
        chunkSource.getChunkOperation(Collections.unmodifiableList(queue),
                pendingResetPositionUs != NO_RESET ? pendingResetPositionUs : downstreamPositionUs, operation);
        if (operation.queueSize < mediaChunks.size()) {
            discardUpstream(operation.queueSize);
            return;
        }
        if (operation.endOfStream) {
            loadingFinished = true;
            pendingResetPositionUs = NO_RESET;
            return;
        }
        Chunk chunk = operation.chunk;
        if (chunk == null) {
            return;
        }
        if (chunk instanceof MediaChunk && pendingResetPositionUs != NO_RESET) {
            MediaChunk mediaChunk = (MediaChunk) chunk;
            if (pendingResetPositionUs < mediaChunk.startTimeUs || pendingResetPositionUs >= mediaChunk.endTimeUs) {
                pendingDiscontinuityUs = mediaChunk.startTimeUs;
            }
            pendingResetPositionUs = NO_RESET;
        }
        startLoading(chunk);
    }

    private void startLoading(final Chunk chunk) {
        currentLoadable = chunk;
        loadStartTimeMs = SystemClock.elapsedRealtime();
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadStarted(eventSourceId, chunk.dataSpec.length, chunk.type, chunk.trigger,
                        chunk.format, startMs(chunk), endMs(chunk));
            }
        });
        loader.startLoading(chunk, this);
    }

    private void discardUpstream(int queueLength) {
        final long startUs = mediaChunks.get(queueLength).startTimeUs;
        final long endUs = mediaChunks.get(mediaChunks.size() - 1).endTimeUs;
        mediaChunks.subList(queueLength, mediaChunks.size()).clear();
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onUpstreamDiscarded(eventSourceId, startUs / 1000, endUs / 1000);
            }
        });
    }

    /** The track's format narrowed to the representation a chunk comes from. */
    private static MediaFormat mediaFormat(MediaFormat track, Format f) {
        if (track.width != MediaFormat.NO_VALUE) {
            return MediaFormat.createVideoFormat(f.id, track.mimeType, f.bitrate, MediaFormat.NO_VALUE,
                    track.durationUs, f.width, f.height, null);
        } else if (track.sampleRate != MediaFormat.NO_VALUE || track.channelCount != MediaFormat.NO_VALUE) {
            return MediaFormat.createAudioFormat(f.id, track.mimeType, f.bitrate, MediaFormat.NO_VALUE,
                    track.durationUs, track.channelCount, track.sampleRate, null, track.language);
        }
        return track;
    }

    private static long startMs(Chunk chunk) {
        return chunk instanceof MediaChunk ? ((MediaChunk) chunk).startTimeUs / 1000 : -1;
    }

    private static long endMs(Chunk chunk) {
        return chunk instanceof MediaChunk ? ((MediaChunk) chunk).endTimeUs / 1000 : -1;
    }

    private void notify(Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }
}
