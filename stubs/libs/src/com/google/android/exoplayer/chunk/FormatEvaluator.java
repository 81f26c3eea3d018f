// Stands in for ExoPlayer v1's chunk.FormatEvaluator.
package com.google.android.exoplayer.chunk;

import java.util.List;

/**
 * Lacks ExoPlayer's Fixed, Random and Adaptive evaluator classes.
 */
public interface FormatEvaluator {

    void enable();

    void disable();

    /** Picks the format of the next chunk into evaluation.format. */
    void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
                  Evaluation evaluation);

    final class Evaluation {
        public int queueSize;
        public int trigger = Chunk.TRIGGER_INITIAL;
        public Format format;
    }
}
