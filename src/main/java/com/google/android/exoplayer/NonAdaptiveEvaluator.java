/*
 * Chooses one video format on the first evaluation and keeps it for all later ones, because an
 * evaluation that already holds a format is returned untouched. Only the formats' bitrates and the
 * cap decide.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.util.List;

/**
 * Keeps one format for the whole stream: the highest bitrate not above maxBitrate (the lowest one
 * when none fits, the highest when there is no cap). The measured bandwidth is not used, so a
 * recording has a single quality.
 */
public class NonAdaptiveEvaluator implements FormatEvaluator {

    /**
     * Null, zero or negative means no cap.
     */
    private final Integer maxBitrate;

    /**
     * Only maxBitrate is stored.
     */
    public NonAdaptiveEvaluator(BandwidthMeter bandwidthMeter, Integer maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
                         Evaluation evaluation) {
        // A format chosen before stays, so the choice is made once per evaluation object.
        if (evaluation.format != null) {
            return;
        }
        long cap = maxBitrate == null || maxBitrate <= 0 ? Long.MAX_VALUE : maxBitrate;
        Format best = null;
        Format lowest = null;
        for (Format format : formats) {
            // Example: bitrates 500 000, 1 200 000 and 3 000 000 with a cap of 2 000 000 give 1
            // 200 000; with a cap of 300 000 none fits and the lowest, 500 000, is taken.
            if (format.bitrate <= cap && (best == null || format.bitrate > best.bitrate)) {
                best = format;
            }
            if (lowest == null || format.bitrate < lowest.bitrate) {
                lowest = format;
            }
        }
        // An empty formats array leaves the format null.
        evaluation.format = best != null ? best : lowest;
    }
}
