// Stands in for ExoPlayer v1's SegmentBase.SegmentTemplate (segments of fixed duration).
package com.google.android.exoplayer.dash.mpd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SegmentTemplate {

    private static final Pattern IDENTIFIER =
            Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time)(%0(\\d+)d)?\\$|\\$\\$");

    public final String media;
    public final String initialization;
    public final long timescale;
    public final long duration;
    public final int startNumber;

    public SegmentTemplate(String media, String initialization, long timescale, long duration, int startNumber) {
        this.media = media;
        this.initialization = initialization;
        this.timescale = timescale;
        this.duration = duration;
        this.startNumber = startNumber;
    }

    public long getSegmentDurationUs() {
        return duration * 1000000L / timescale;
    }

    /** Fills in a template's $RepresentationID$, $Number$, $Bandwidth$ and $Time$. */
    public String buildUri(String template, String representationId, int number, int bandwidth) {
        Matcher m = IDENTIFIER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(1) == null) {
                value = "$";
            } else if (m.group(1).equals("RepresentationID")) {
                value = representationId;
            } else {
                // ExoPlayer v1's URL template takes $Time$ as an argument; here it is derived as
                // (number - startNumber) * duration, so it is right only for segments of one fixed
                // duration.
                long v = m.group(1).equals("Number") ? number
                        : m.group(1).equals("Bandwidth") ? bandwidth : (number - startNumber) * duration;
                value = m.group(3) == null ? Long.toString(v) : String.format("%0" + m.group(3) + "d", v);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
