// Stands in for ExoPlayer v1's dash.DefaultDashTrackSelector.
package com.google.android.exoplayer.dash;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Video: one adaptive track over the set's representations (when more than one) and a fixed
 * track for each. Audio: a fixed track per representation.
 */
public final class DefaultDashTrackSelector implements DashTrackSelector {

    private final int adaptationSetType;
    private final Context context;
    private final boolean filterVideoRepresentations;
    private final boolean filterProtectedHdContent;

    public static DefaultDashTrackSelector newVideoInstance(Context context,
            boolean filterVideoRepresentations, boolean filterProtectedHdContent) {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_VIDEO, context, filterVideoRepresentations,
                filterProtectedHdContent);
    }

    public static DefaultDashTrackSelector newAudioInstance() {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_AUDIO, null, false, false);
    }

    private DefaultDashTrackSelector(int adaptationSetType, Context context,
            boolean filterVideoRepresentations, boolean filterProtectedHdContent) {
        this.adaptationSetType = adaptationSetType;
        this.context = context;
        this.filterVideoRepresentations = filterVideoRepresentations;
        this.filterProtectedHdContent = filterProtectedHdContent;
    }

    @Override
    public void selectTracks(MediaPresentationDescription manifest, int periodIndex, Output output) {
        List<AdaptationSet> sets = manifest.getPeriod(periodIndex).adaptationSets;
        for (int i = 0; i < sets.size(); i++) {
            AdaptationSet set = sets.get(i);
            if (set.type != adaptationSetType) {
                continue;
            }
            if (adaptationSetType != AdaptationSet.TYPE_VIDEO) {
                for (int j = 0; j < set.representations.size(); j++) {
                    output.fixedTrack(manifest, periodIndex, i, j);
                }
                continue;
            }
            int[] reps = selectVideo(set, filterProtectedHdContent && set.hasContentProtection());
            if (reps.length > 1) {
                output.adaptiveTrack(manifest, periodIndex, i, reps);
            }
            for (int rep : reps) {
                output.fixedTrack(manifest, periodIndex, i, rep);
            }
        }
    }

    /**
     * Drops HD when asked to, and (when filtering) sizes beyond the smallest one that fills the
     * display. Keeps all when nothing would remain.
     */
    private int[] selectVideo(AdaptationSet set, boolean filterHd) {
        long maxPixels = Long.MAX_VALUE;
        // ExoPlayer v1 also drops formats the device's decoders cannot play and fits the display
        // to each video's aspect ratio before comparing; this stub compares raw display sides and
        // checks no decoder.
        if (filterVideoRepresentations) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int longSide = Math.max(dm.widthPixels, dm.heightPixels);
            int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
            for (int j = 0; j < set.representations.size(); j++) {
                Format f = set.representations.get(j).format;
                if (Math.max(f.width, f.height) >= longSide || Math.min(f.width, f.height) >= shortSide) {
                    maxPixels = Math.min(maxPixels, (long) f.width * f.height);
                }
            }
        }
        List<Integer> kept = new ArrayList<>();
        for (int j = 0; j < set.representations.size(); j++) {
            Format f = set.representations.get(j).format;
            if ((long) f.width * f.height <= maxPixels && !(filterHd && (f.width > 1280 || f.height > 720))) {
                kept.add(j);
            }
        }
        int[] reps = new int[kept.isEmpty() ? set.representations.size() : kept.size()];
        for (int j = 0; j < reps.length; j++) {
            reps[j] = kept.isEmpty() ? j : kept.get(j);
        }
        return reps;
    }
}
