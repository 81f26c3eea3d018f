// Stands in for ExoPlayer v1's text.TextTrackRenderer.
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the WebVTT file of the enabled track and hands the cues active at the playback position
 * to the {@link TextRenderer} on the given looper whenever they change.
 */
public final class TextTrackRenderer extends TrackRenderer {

    private static final Pattern TIMING = Pattern.compile(
            "((?:\\d+:)?\\d+:\\d+\\.\\d+)\\s+-->\\s+((?:\\d+:)?\\d+:\\d+\\.\\d+)");

    private final TextRenderer textRenderer;
    private final Handler textRendererHandler;
    private final List<long[]> cueTimes = new ArrayList<>();
    private final List<Cue> cues = new ArrayList<>();
    private List<Cue> activeCues = Collections.emptyList();

    public TextTrackRenderer(SampleSource[] sources, TextRenderer textRenderer, Looper textRendererLooper,
                             SubtitleParser... subtitleParsers) {
        super(sources);
        this.textRenderer = textRenderer;
        this.textRendererHandler = new Handler(textRendererLooper != null ? textRendererLooper : Looper.getMainLooper());
    }

    @Override
    protected void onSample(SampleHolder holder) {
        cueTimes.clear();
        cues.clear();
        byte[] bytes = new byte[holder.size];
        holder.data.flip();
        holder.data.get(bytes);
        String[] blocks = new String(bytes, Charset.forName("UTF-8")).replace("\r", "").split("\n\n+");
        for (String block : blocks) {
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMING.matcher(lines[i]);
                if (m.find()) {
                    StringBuilder text = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) {
                        text.append(j > i + 1 ? "\n" : "").append(lines[j]);
                    }
                    cueTimes.add(new long[] {parseTimeUs(m.group(1)), parseTimeUs(m.group(2))});
                    cues.add(new Cue(text.toString()));
                    break;
                }
            }
        }
    }

    @Override
    protected void onPositionChanged(long positionUs) {
        List<Cue> active = new ArrayList<>();
        for (int i = 0; i < cues.size(); i++) {
            if (cueTimes.get(i)[0] <= positionUs && positionUs < cueTimes.get(i)[1]) {
                active.add(cues.get(i));
            }
        }
        if (!active.equals(activeCues)) {
            showCues(active);
        }
    }

    @Override
    protected void onDisabled() {
        cues.clear();
        cueTimes.clear();
        showCues(Collections.<Cue>emptyList());
    }

    private void showCues(final List<Cue> cues) {
        activeCues = cues;
        textRendererHandler.post(new Runnable() {
            @Override
            public void run() {
                textRenderer.onCues(cues);
            }
        });
    }

    private static long parseTimeUs(String time) {
        String[] parts = time.split(":");
        double seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return (long) (seconds * 1000000);
    }
}
