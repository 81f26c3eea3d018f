package pl.obvolor.player.utils;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.util.List;

/**
 * Picks a format from the bandwidth estimate, or from a fixed maxBitrate cap when one is given.
 * Buffer thresholds hold back quality rises and drops.
 */
public final class QualityChangingAdaptiveEvaluator implements FormatEvaluator {
  /**
   * The default maximum duration of buffered data required for a quality transition to be permitted.
   * Quality transitions are only permitted if the buffered data is less than this duration.
   */
  public static final int DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS = 25000;
  /**
   * The default minimum duration of buffered data required for a quality transition.Quality
   * transitions are only permitted if the buffered data is greater than this duration.
   */
  public static final int DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS = 10000;
  /**
   * The default minimum duration of buffered data required for a quality transition of a live
   * stream.
   */
  public static final int DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_FOR_LIVE_MS = 6000;
  /**
   * The default maximum duration of buffered data that must be retained after a quality transition
   * is discarded. Discards are only permitted if the buffered data is greater than this duration.
   */
  public static final int DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25000;
  /**
   * The default fraction of the available bandwidth to use when selecting a variant.
   */
  public static final float DEFAULT_BANDWIDTH_FRACTION = 0.75f;

  private final BandwidthMeter bandwidthMeter;
  private final long minDurationForQualityIncreaseUs;
  private final long maxDurationForQualityDecreaseUs;
  private final long minDurationToRetainAfterDiscardUs;
  private final float bandwidthFraction;
  private final Long maxBitrate;

  /**
   * Body is empty, so the log calls here only build strings.
   */
  private void log(String msg) {
  }

  /**
   * @param bandwidthMeter Provides an estimate of the currently available bandwidth.
   */
  public QualityChangingAdaptiveEvaluator(BandwidthMeter bandwidthMeter, int minDuration, Long maxBitrate) {
    this(bandwidthMeter, DEFAULT_MAX_INITIAL_BITRATE, minDuration, DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
        DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, DEFAULT_BANDWIDTH_FRACTION, maxBitrate);
  }

  public QualityChangingAdaptiveEvaluator(BandwidthMeter bandwidthMeter, Long maxBitrate) {
    this(bandwidthMeter, DEFAULT_MAX_INITIAL_BITRATE, DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS,
        DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
        DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, DEFAULT_BANDWIDTH_FRACTION, maxBitrate);
  }

  /**
   * Used in bits per second whenever the meter has no estimate yet.
   */
  private static int DEFAULT_MAX_INITIAL_BITRATE = 800000;

  /**
   * @param bandwidthMeter Provides an estimate of the currently available bandwidth.
   * @param maxInitialBitrate Not used; DEFAULT_MAX_INITIAL_BITRATE is assumed when
   *     bandwidthMeter cannot provide an estimate.
   * @param minDurationForQualityIncreaseMs The minimum duration of buffered data required for the
   *     selected variant to be considered for an increase in quality.
   * @param maxDurationForQualityDecreaseMs The maximum duration of buffered data required for the
   *     selected variant to be considered for a decrease in quality.
   * @param minDurationToRetainAfterDiscardMs When a variant switch of a longer duration than this
   *     value is requested, the evaluator may choose to discard buffered media for the quality
   *     transition. If the duration of the media that would be retained is greater than this value,
   *     then the variant switch will be performed.
   * @param bandwidthFraction The fraction of the available bandwidth that the evaluator should
   *     consider available for use. Setting to a value less than 1 is recommended to account for
   *     inaccuracies in the bandwidth estimator.
   */
  public QualityChangingAdaptiveEvaluator(BandwidthMeter bandwidthMeter, int maxInitialBitrate,
      int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
      int minDurationToRetainAfterDiscardMs, float bandwidthFraction, Long maxBitrate) {
    this.bandwidthMeter = bandwidthMeter;
    // Times are kept in microseconds. Multiplying by 1000L keeps the product long: 25000 ms
    // becomes 25,000,000 us.
    this.minDurationForQualityIncreaseUs = minDurationForQualityIncreaseMs * 1000L;
    this.maxDurationForQualityDecreaseUs = maxDurationForQualityDecreaseMs * 1000L;
    this.minDurationToRetainAfterDiscardUs = minDurationToRetainAfterDiscardMs * 1000L;
    this.bandwidthFraction = bandwidthFraction;
    this.maxBitrate = maxBitrate;
    log("created, maxBitrate=" + maxBitrate);
  }

  @Override
  public void enable() {
    // Do nothing.
  }

  @Override
  public void disable() {
    // Do nothing.
  }

  @Override
  public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
      Evaluation evaluation) {
    // Get the current buffer size in microseconds.
    long bufferedDurationUs = queue.isEmpty() ? 0
        : (queue.get(queue.size() - 1).endTimeUs - playbackPositionUs);
    // Select the ideal format for the current bandwidth conditions.
    Format current = evaluation.format;
    // Example: a 2,000,000 bps estimate at 0.75 gives 1,500,000, and the first format at or below
    // that is chosen.
    Format ideal = determineIdealFormat(formats, bandwidthMeter.getBitrateEstimate());
    // Both flags are false when no format has been chosen yet, so the first evaluation takes the
    // ideal format directly.
    boolean isHigher = ideal != null && current != null && ideal.bitrate > current.bitrate;
    boolean isLower = ideal != null && current != null && ideal.bitrate < current.bitrate;

    log("ideal=" + (ideal == null ? "NULL" : (ideal.bitrate / 1000)) + ", current=" + (current == null ? "NULL" : (current.bitrate/1000)) + ", isHigher=" + isHigher + ", isLower=" + isLower);
    log("bufferedDurationUs=" + (bufferedDurationUs / 1000) +", minDurationForQualityIncreaseUs=" + (minDurationForQualityIncreaseUs /1000));

    if (isHigher) {
      if (bufferedDurationUs >= minDurationForQualityIncreaseUs) {

        // Buffered media is only discarded when at least minDurationToRetainAfterDiscardUs would
        // remain. The loop starts at 1, so the first queued chunk is never dropped. Only chunks
        // below 720 lines, below 1280 wide, and below the ideal in both bitrate and height
        // qualify.
        if (bufferedDurationUs >= minDurationToRetainAfterDiscardUs) {
          log("case 2");
          // We're not able to switch instantly. Assume the minimum length of queue to retain after
          // the switch is desired. Estimate the switch point as late as possible, to avoid
          // discarding media that's already buffered.
          for (int i = 1; i < queue.size(); i++) {
            MediaChunk thisChunk = queue.get(i);
            long durationBeforeThisSegmentUs = thisChunk.startTimeUs - playbackPositionUs;
            if (durationBeforeThisSegmentUs >= minDurationToRetainAfterDiscardUs
                && (thisChunk.format.bitrate < ideal.bitrate && thisChunk.format.height < ideal.height && thisChunk.format.height < 720 && thisChunk.format.width < 1280)) {
              // This is the first segment we encounter that gives us our minimum duration
              // before the playhead, so discard from here.
              evaluation.queueSize = i;
              break;
            }
          }
        }
      } else {
        log("case 1");
        ideal = current;
      }
    } else if (isLower && current != null && bufferedDurationUs >= maxDurationForQualityDecreaseUs) {
      log("case 3");
      ideal = current;
    } else {
      log("case 4");
    }

    // Compares references, so a different Format instance still counts as a change.
    if (current != null && ideal != current) {
      // Adaptive trigger.
      evaluation.trigger = 3;
    }
    evaluation.format = ideal;
    log("ideal=" + (ideal == null ? "NULL" : (ideal.bitrate / 1000)) + ", current=" + (current == null ? "NULL" : (current.bitrate/1000)));
  }

  /**
   * Assumes formats are ordered from highest to lowest bitrate: the first one that fits is taken,
   * and the last is the fallback. An empty array throws here.
   */
  private Format determineIdealFormat(Format[] formats, long bitrateEstimate) {
    long effectiveBitrate = bitrateEstimate == BandwidthMeter.NO_ESTIMATE
        ? DEFAULT_MAX_INITIAL_BITRATE : (long) (bitrateEstimate * bandwidthFraction);
    // A set maxBitrate replaces the estimate outright, whether it is higher or lower than the
    // measured bandwidth.
    if(maxBitrate != null) {
      effectiveBitrate = maxBitrate;
    }
    log("effectiveBitrate=" + effectiveBitrate/1000);
    for (int i = 0; i < formats.length; i++) {
      Format format = formats[i];
      if (format.bitrate <= effectiveBitrate) {
        return format;
      }
    }
    // We didn't manage to calculate a suitable format. Return the lowest quality format.
    return formats[formats.length - 1];
  }
}
