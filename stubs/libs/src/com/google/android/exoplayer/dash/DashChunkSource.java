// Stands in for ExoPlayer v1's dash.DashChunkSource.
package com.google.android.exoplayer.dash;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.dash.mpd.SegmentTemplate;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks the segments of the first period's SegmentTemplate representations: an initialization
 * chunk per representation, then media chunks in order, loaded through the given data source. For
 * a dynamic manifest only segments inside the time-shift window and behind the live edge are
 * offered, and a start at 0 begins at the live edge minus the latency.
 */
public class DashChunkSource implements ChunkSource, DashTrackSelector.Output {

    public interface EventListener {
        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    private static final class ExposedTrack {
        final MediaFormat trackFormat;
        final int adaptationSetIndex;
        final Format fixedFormat;
        final Format[] adaptiveFormats;

        ExposedTrack(MediaFormat trackFormat, int adaptationSetIndex, Format fixedFormat, Format[] adaptiveFormats) {
            this.trackFormat = trackFormat;
            this.adaptationSetIndex = adaptationSetIndex;
            this.fixedFormat = fixedFormat;
            this.adaptiveFormats = adaptiveFormats;
        }
    }

    private final ManifestFetcher<MediaPresentationDescription> manifestFetcher;
    private final DashTrackSelector trackSelector;
    private final DataSource dataSource;
    private final FormatEvaluator adaptiveFormatEvaluator;
    private final FormatEvaluator.Evaluation evaluation = new FormatEvaluator.Evaluation();
    private final long liveEdgeLatencyUs;
    private final long elapsedRealtimeOffsetUs;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private final List<ExposedTrack> tracks = new ArrayList<>();
    private final Set<String> initializedRepresentations = new HashSet<>();
    private MediaPresentationDescription manifest;
    private ExposedTrack enabledTrack;
    private boolean startAtLiveEdge;
    private long[] availableRangeUs;

    public DashChunkSource(ManifestFetcher<MediaPresentationDescription> manifestFetcher,
            DashTrackSelector trackSelector, DataSource dataSource, FormatEvaluator adaptiveFormatEvaluator,
            long liveEdgeLatencyMs, long elapsedRealtimeOffsetMs, Handler eventHandler,
            EventListener eventListener, int eventSourceId) {
        this.manifestFetcher = manifestFetcher;
        this.trackSelector = trackSelector;
        this.dataSource = dataSource;
        this.adaptiveFormatEvaluator = adaptiveFormatEvaluator;
        this.liveEdgeLatencyUs = liveEdgeLatencyMs * 1000;
        this.elapsedRealtimeOffsetUs = elapsedRealtimeOffsetMs * 1000;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public boolean prepare() {
        if (manifest == null) {
            manifest = manifestFetcher.getManifest();
            if (manifest == null) {
                manifestFetcher.requestRefresh();
                return false;
            }
            trackSelector.selectTracks(manifest, 0, this);
        }
        return true;
    }

    @Override
    public int getTrackCount() {
        return tracks.size();
    }

    @Override
    public MediaFormat getFormat(int track) {
        return tracks.get(track).trackFormat;
    }

    @Override
    public void enable(int track) {
        enabledTrack = tracks.get(track);
        if (enabledTrack.adaptiveFormats != null && adaptiveFormatEvaluator != null) {
            adaptiveFormatEvaluator.enable();
        }
        evaluation.format = null;
        startAtLiveEdge = manifest.dynamic;
        initializedRepresentations.clear();
        availableRangeUs = null;
        updateAvailableRange();
    }

    @Override
    public void continueBuffering(long playbackPositionUs) {
        if (!manifest.dynamic) {
            return;
        }
        MediaPresentationDescription latest = manifestFetcher.getManifest();
        if (latest != null) {
            manifest = latest;
        }
        if (manifest.minUpdatePeriod > 0 && SystemClock.elapsedRealtime()
                >= manifestFetcher.getManifestLoadCompleteTimestamp() + manifest.minUpdatePeriod) {
            manifestFetcher.requestRefresh();
        }
        updateAvailableRange();
    }

    @Override
    public void getChunkOperation(List<? extends MediaChunk> queue, long playbackPositionUs,
                                  ChunkOperationHolder out) {
        out.chunk = null;
        if (enabledTrack == null) {
            return;
        }
        evaluation.queueSize = queue.size();
        if (enabledTrack.adaptiveFormats == null) {
            evaluation.format = enabledTrack.fixedFormat;
            evaluation.trigger = Chunk.TRIGGER_MANUAL;
        } else if (adaptiveFormatEvaluator != null) {
            adaptiveFormatEvaluator.evaluate(queue, playbackPositionUs, enabledTrack.adaptiveFormats, evaluation);
        } else {
            evaluation.format = enabledTrack.adaptiveFormats[0];
        }
        out.queueSize = evaluation.queueSize;
        Representation rep = evaluation.format == null ? null : representation(evaluation.format.id);
        if (rep == null || out.queueSize < queue.size()) {
            return;
        }
        SegmentTemplate t = rep.segmentTemplate;
        // Only templates with a fixed segment duration are served, and any other representation
        // ends the stream at once; ExoPlayer also indexes SegmentBase, SegmentList and
        // SegmentTimeline representations.
        if (t == null || t.duration <= 0 || t.media == null) {
            out.endOfStream = true;
            return;
        }
        DrmInitData drmInitData = drmInitData();
        if (t.initialization != null && !initializedRepresentations.contains(rep.format.id)) {
            String uri = resolve(rep.baseUrl, t.buildUri(t.initialization, rep.format.id, 0, rep.format.bitrate));
            out.chunk = new Chunk(dataSource, new DataSpec(Uri.parse(uri), 0, C.LENGTH_UNBOUNDED, rep.format.id),
                    Chunk.TYPE_MEDIA_INITIALIZATION, evaluation.trigger, evaluation.format, drmInitData);
            return;
        }
        long segmentUs = t.getSegmentDurationUs();
        int[] range = segmentRange(t);
        int num;
        if (queue.isEmpty()) {
            long positionUs = playbackPositionUs;
            if (startAtLiveEdge && positionUs == 0) {
                positionUs = liveEdgeUs() - liveEdgeLatencyUs;
            }
            num = Math.max(range[0], t.startNumber + (int) (Math.max(0, positionUs) / segmentUs));
        } else {
            num = Math.max(range[0], queue.get(queue.size() - 1).chunkIndex + 1);
        }
        startAtLiveEdge = false;
        if (num > range[1]) {
            out.endOfStream = !manifest.dynamic;
            return;
        }
        long startUs = (num - t.startNumber) * segmentUs;
        long endUs = startUs + segmentUs;
        if (periodDurationUs() != C.UNKNOWN_TIME_US) {
            endUs = Math.min(endUs, periodDurationUs());
        }
        String uri = resolve(rep.baseUrl, t.buildUri(t.media, rep.format.id, num, rep.format.bitrate));
        out.chunk = new MediaChunk(dataSource, new DataSpec(Uri.parse(uri), 0, C.LENGTH_UNBOUNDED,
                rep.format.id + "." + num), evaluation.trigger, evaluation.format, startUs, endUs, num, drmInitData);
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
        // Only records that the representation is initialized; ExoPlayer's also keeps the format,
        // segment index and DRM data parsed from the initialization chunk.
        if (chunk.type == Chunk.TYPE_MEDIA_INITIALIZATION) {
            initializedRepresentations.add(chunk.format.id);
        }
    }

    @Override
    public void disable(List<? extends MediaChunk> queue) {
        if (enabledTrack != null && enabledTrack.adaptiveFormats != null && adaptiveFormatEvaluator != null) {
            adaptiveFormatEvaluator.disable();
        }
        enabledTrack = null;
        evaluation.format = null;
    }

    @Override
    public void adaptiveTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex,
                              int[] representationIndices) {
        AdaptationSet set = manifest.getPeriod(periodIndex).adaptationSets.get(adaptationSetIndex);
        Format[] formats = new Format[representationIndices.length];
        int maxWidth = -1;
        int maxHeight = -1;
        for (int i = 0; i < formats.length; i++) {
            formats[i] = set.representations.get(representationIndices[i]).format;
            maxWidth = Math.max(maxWidth, formats[i].width);
            maxHeight = Math.max(maxHeight, formats[i].height);
        }
        Arrays.sort(formats, new Comparator<Format>() {
            @Override
            public int compare(Format a, Format b) {
                return b.bitrate - a.bitrate;
            }
        });
        MediaFormat trackFormat = MediaFormat.createVideoFormat(null, formats[0].mimeType, MediaFormat.NO_VALUE,
                MediaFormat.NO_VALUE, durationUs(manifest), maxWidth, maxHeight, null).copyAsAdaptive(null);
        tracks.add(new ExposedTrack(trackFormat, adaptationSetIndex, null, formats));
    }

    @Override
    public void fixedTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex,
                           int representationIndex) {
        AdaptationSet set = manifest.getPeriod(periodIndex).adaptationSets.get(adaptationSetIndex);
        Format f = set.representations.get(representationIndex).format;
        long durationUs = durationUs(manifest);
        MediaFormat trackFormat;
        if (set.type == AdaptationSet.TYPE_VIDEO) {
            trackFormat = MediaFormat.createVideoFormat(f.id, f.mimeType, f.bitrate, MediaFormat.NO_VALUE,
                    durationUs, f.width, f.height, null);
        } else if (set.type == AdaptationSet.TYPE_AUDIO) {
            trackFormat = MediaFormat.createAudioFormat(f.id, f.mimeType, f.bitrate, MediaFormat.NO_VALUE,
                    durationUs, f.audioChannels, f.audioSamplingRate, null, f.language != null ? f.language : set.lang);
        } else {
            trackFormat = MediaFormat.createTextFormat(f.id, f.mimeType, f.bitrate, durationUs, f.language);
        }
        tracks.add(new ExposedTrack(trackFormat, adaptationSetIndex, f, null));
    }

    private static long durationUs(MediaPresentationDescription manifest) {
        return manifest.dynamic || manifest.duration == -1 ? C.UNKNOWN_TIME_US : manifest.duration * 1000;
    }

    private long periodDurationUs() {
        long durationUs = durationUs(manifest);
        return durationUs == C.UNKNOWN_TIME_US ? durationUs : durationUs - manifest.getPeriod(0).startMs * 1000;
    }

    private AdaptationSet adaptationSet() {
        return manifest.getPeriod(0).adaptationSets.get(enabledTrack.adaptationSetIndex);
    }

    private Representation representation(String id) {
        for (Representation r : adaptationSet().representations) {
            if (r.format.id != null && r.format.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    private DrmInitData drmInitData() {
        DrmInitData.Mapped drmInitData = null;
        for (ContentProtection cp : adaptationSet().contentProtections) {
            if (cp.uuid != null && cp.data != null) {
                if (drmInitData == null) {
                    drmInitData = new DrmInitData.Mapped();
                }
                drmInitData.put(cp.uuid, cp.data);
            }
        }
        return drmInitData;
    }

    private long liveEdgeUs() {
        long nowUs = elapsedRealtimeOffsetUs != 0 ? SystemClock.elapsedRealtime() * 1000 + elapsedRealtimeOffsetUs
                : System.currentTimeMillis() * 1000;
        return nowUs - (manifest.availabilityStartTime + manifest.getPeriod(0).startMs) * 1000;
    }

    /** First and last segment numbers that can be loaded now. */
    private int[] segmentRange(SegmentTemplate t) {
        long segmentUs = t.getSegmentDurationUs();
        if (manifest.dynamic) {
            long liveEdgeUs = liveEdgeUs();
            int first = t.startNumber;
            if (manifest.timeShiftBufferDepth != -1) {
                first = Math.max(first, t.startNumber
                        + (int) ((liveEdgeUs - manifest.timeShiftBufferDepth * 1000) / segmentUs));
            }
            return new int[] {first, t.startNumber + (int) (liveEdgeUs / segmentUs) - 1};
        }
        long periodUs = periodDurationUs();
        return new int[] {t.startNumber, periodUs == C.UNKNOWN_TIME_US ? Integer.MAX_VALUE
                : t.startNumber + (int) ((periodUs + segmentUs - 1) / segmentUs) - 1};
    }

    private void updateAvailableRange() {
        SegmentTemplate t = adaptationSet().representations.isEmpty() ? null
                : adaptationSet().representations.get(0).segmentTemplate;
        if (t == null || t.duration <= 0 || eventHandler == null || eventListener == null) {
            return;
        }
        int[] range = segmentRange(t);
        long segmentUs = t.getSegmentDurationUs();
        final long[] rangeUs = {(range[0] - t.startNumber) * segmentUs, manifest.dynamic
                ? (range[1] + 1 - t.startNumber) * segmentUs : periodDurationUs()};
        if (!Arrays.equals(rangeUs, availableRangeUs)) {
            availableRangeUs = rangeUs;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Always a static range here, even for a dynamic manifest, where ExoPlayer
                    // reports a DynamicTimeRange that moves with the clock.
                    eventListener.onAvailableRangeChanged(eventSourceId,
                            new TimeRange.StaticTimeRange(rangeUs[0], rangeUs[1]));
                }
            });
        }
    }

    private static String resolve(String base, String url) {
        try {
            return base == null ? url : new URI(base).resolve(url).toString();
        } catch (Exception e) {
            return url;
        }
    }
}
