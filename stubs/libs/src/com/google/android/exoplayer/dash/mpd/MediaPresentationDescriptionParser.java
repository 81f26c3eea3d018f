// Stands in for ExoPlayer v1's MediaPresentationDescriptionParser.
package com.google.android.exoplayer.dash.mpd;

import android.util.Base64;
import android.util.Xml;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.UriLoadable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a DASH MPD: its timing attributes, UTCTiming, and per period the adaptation sets with
 * their content protection, representations, SegmentTemplate and BaseURL (inherited downwards).
 */
public class MediaPresentationDescriptionParser implements UriLoadable.Parser<MediaPresentationDescription> {

    private static final Pattern DURATION = Pattern.compile(
            "^(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?([Zz]|([+-])(\\d\\d):?(\\d\\d))?");

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        byte[] raw = out.toByteArray();
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new ByteArrayInputStream(raw), null);
            if (xpp.nextTag() != XmlPullParser.START_TAG || !"MPD".equals(name(xpp))) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            return parseMpd(xpp, connectionUrl, raw);
        } catch (XmlPullParserException | RuntimeException e) {
            throw new ParserException(e);
        }
    }

    private MediaPresentationDescription parseMpd(XmlPullParser xpp, String connectionUrl, byte[] raw)
            throws XmlPullParserException, IOException {
        boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
        long availabilityStartTime = parseDateTime(xpp.getAttributeValue(null, "availabilityStartTime"));
        long duration = parseDuration(xpp.getAttributeValue(null, "mediaPresentationDuration"), -1);
        long minUpdatePeriod = parseDuration(xpp.getAttributeValue(null, "minimumUpdatePeriod"), -1);
        long timeShiftBufferDepth = parseDuration(xpp.getAttributeValue(null, "timeShiftBufferDepth"), -1);
        String baseUrl = connectionUrl;
        UtcTimingElement utcTiming = null;
        List<Period> periods = new ArrayList<>();
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            String name = name(xpp);
            if (name.equals("BaseURL")) {
                baseUrl = resolve(baseUrl, xpp.nextText());
            } else if (name.equals("UTCTiming")) {
                utcTiming = new UtcTimingElement(xpp.getAttributeValue(null, "schemeIdUri"),
                        xpp.getAttributeValue(null, "value"));
            } else if (name.equals("Period")) {
                periods.add(parsePeriod(xpp, baseUrl));
            }
        }
        return new MediaPresentationDescription(availabilityStartTime, duration, dynamic, minUpdatePeriod,
                timeShiftBufferDepth, utcTiming, periods, raw, connectionUrl);
    }

    private Period parsePeriod(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        long start = parseDuration(xpp.getAttributeValue(null, "start"), 0);
        SegmentTemplate template = null;
        List<AdaptationSet> sets = new ArrayList<>();
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            String name = name(xpp);
            if (name.equals("BaseURL")) {
                baseUrl = resolve(baseUrl, xpp.nextText());
            } else if (name.equals("SegmentTemplate")) {
                template = parseSegmentTemplate(xpp, null);
            } else if (name.equals("AdaptationSet")) {
                sets.add(parseAdaptationSet(xpp, baseUrl, template, sets.size()));
            }
        }
        return new Period(id, start, sets);
    }

    private AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, SegmentTemplate template,
                                             int index) throws XmlPullParserException, IOException {
        int id = parseInt(xpp.getAttributeValue(null, "id"), index);
        String mimeType = xpp.getAttributeValue(null, "mimeType");
        String contentType = xpp.getAttributeValue(null, "contentType");
        String lang = xpp.getAttributeValue(null, "lang");
        String codecs = xpp.getAttributeValue(null, "codecs");
        int width = parseInt(xpp.getAttributeValue(null, "width"), -1);
        int height = parseInt(xpp.getAttributeValue(null, "height"), -1);
        int sampleRate = parseInt(xpp.getAttributeValue(null, "audioSamplingRate"), -1);
        int channels = -1;
        List<ContentProtection> protections = new ArrayList<>();
        List<Representation> representations = new ArrayList<>();
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            String name = name(xpp);
            if (name.equals("BaseURL")) {
                baseUrl = resolve(baseUrl, xpp.nextText());
            } else if (name.equals("ContentProtection")) {
                protections.add(parseContentProtection(xpp, mimeType));
            } else if (name.equals("SegmentTemplate")) {
                template = parseSegmentTemplate(xpp, template);
            } else if (name.equals("AudioChannelConfiguration")) {
                channels = parseInt(xpp.getAttributeValue(null, "value"), -1);
            } else if (name.equals("Representation")) {
                String repBaseUrl = baseUrl;
                SegmentTemplate repTemplate = template;
                String repMime = attr(xpp, "mimeType", mimeType);
                String repId = xpp.getAttributeValue(null, "id");
                int bandwidth = parseInt(xpp.getAttributeValue(null, "bandwidth"), -1);
                int repWidth = parseInt(xpp.getAttributeValue(null, "width"), width);
                int repHeight = parseInt(xpp.getAttributeValue(null, "height"), height);
                int repSampleRate = parseInt(xpp.getAttributeValue(null, "audioSamplingRate"), sampleRate);
                String repCodecs = attr(xpp, "codecs", codecs);
                String repLang = attr(xpp, "lang", lang);
                int repChannels = channels;
                int repDepth = xpp.getDepth();
                while (nextChild(xpp, repDepth)) {
                    String child = name(xpp);
                    if (child.equals("BaseURL")) {
                        repBaseUrl = resolve(repBaseUrl, xpp.nextText());
                    } else if (child.equals("SegmentTemplate")) {
                        repTemplate = parseSegmentTemplate(xpp, repTemplate);
                    } else if (child.equals("ContentProtection")) {
                        protections.add(parseContentProtection(xpp, repMime));
                    } else if (child.equals("AudioChannelConfiguration")) {
                        repChannels = parseInt(xpp.getAttributeValue(null, "value"), -1);
                    }
                }
                if (mimeType == null) {
                    mimeType = repMime;
                }
                representations.add(new Representation(new Format(repId, repMime, repWidth, repHeight,
                        repChannels, repSampleRate, bandwidth, repLang, repCodecs), repBaseUrl, repTemplate));
            }
        }
        return new AdaptationSet(id, contentType(contentType != null ? contentType : mimeType), lang,
                representations, protections);
    }

    private ContentProtection parseContentProtection(XmlPullParser xpp, String mimeType)
            throws XmlPullParserException, IOException {
        String scheme = xpp.getAttributeValue(null, "schemeIdUri");
        UUID uuid = null;
        if (scheme != null && scheme.toLowerCase().startsWith("urn:uuid:")) {
            uuid = UUID.fromString(scheme.substring("urn:uuid:".length()));
        }
        byte[] pssh = null;
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            if (name(xpp).equals("pssh")) {
                pssh = Base64.decode(xpp.nextText().trim(), Base64.DEFAULT);
            }
        }
        DrmInitData.SchemeInitData data = uuid == null ? null : new DrmInitData.SchemeInitData(
                mimeType != null ? mimeType : "video/mp4", pssh != null ? pssh : new byte[0]);
        return new ContentProtection(scheme, uuid, data);
    }

    private SegmentTemplate parseSegmentTemplate(XmlPullParser xpp, SegmentTemplate parent) {
        long timescale = parseLong(xpp.getAttributeValue(null, "timescale"), parent != null ? parent.timescale : 1);
        long duration = parseLong(xpp.getAttributeValue(null, "duration"), parent != null ? parent.duration : -1);
        int startNumber = parseInt(xpp.getAttributeValue(null, "startNumber"), parent != null ? parent.startNumber : 1);
        return new SegmentTemplate(attr(xpp, "media", parent != null ? parent.media : null),
                attr(xpp, "initialization", parent != null ? parent.initialization : null),
                timescale, duration, startNumber);
    }

    private static int contentType(String type) {
        if (type == null) {
            return AdaptationSet.TYPE_UNKNOWN;
        }
        type = type.toLowerCase();
        if (type.startsWith("video")) {
            return AdaptationSet.TYPE_VIDEO;
        } else if (type.startsWith("audio")) {
            return AdaptationSet.TYPE_AUDIO;
        } else if (type.startsWith("text") || type.equals("application/ttml+xml")) {
            return AdaptationSet.TYPE_TEXT;
        }
        return AdaptationSet.TYPE_UNKNOWN;
    }

    /** Moves to the next child element of the element at depth; false at its end tag. */
    private static boolean nextChild(XmlPullParser xpp, int depth) throws XmlPullParserException, IOException {
        while (true) {
            int event = xpp.next();
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
                return false;
            }
            if (event == XmlPullParser.START_TAG && xpp.getDepth() == depth + 1) {
                return true;
            }
        }
    }

    private static String name(XmlPullParser xpp) {
        String name = xpp.getName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String attr(XmlPullParser xpp, String name, String defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value != null ? value : defaultValue;
    }

    private static int parseInt(String value, int defaultValue) {
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    private static long parseLong(String value, long defaultValue) {
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    private static String resolve(String base, String url) {
        url = url.trim();
        if (base == null) {
            return url;
        }
        try {
            return new URI(base).resolve(url).toString();
        } catch (Exception e) {
            return url;
        }
    }

    /** xs:duration to milliseconds. */
    static long parseDuration(String value, long defaultValue) throws ParserException {
        if (value == null) {
            return defaultValue;
        }
        // ExoPlayer v1 reads a value this pattern rejects as decimal hours and truncates to whole
        // milliseconds; this stub throws instead and rounds.
        Matcher m = DURATION.matcher(value.trim());
        if (!m.matches()) {
            throw new ParserException("Bad duration: " + value);
        }
        double s = (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 31556908)
                + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 2629739)
                + (m.group(4) == null ? 0 : Long.parseLong(m.group(4)) * 86400)
                + (m.group(5) == null ? 0 : Long.parseLong(m.group(5)) * 3600)
                + (m.group(6) == null ? 0 : Long.parseLong(m.group(6)) * 60)
                + (m.group(7) == null ? 0 : Double.parseDouble(m.group(7)));
        long ms = Math.round(s * 1000);
        return m.group(1) != null ? -ms : ms;
    }

    /** xs:dateTime to epoch milliseconds, -1 when absent. */
    static long parseDateTime(String value) throws ParserException {
        if (value == null) {
            return -1;
        }
        Matcher m = DATE_TIME.matcher(value.trim());
        if (!m.matches()) {
            throw new ParserException("Bad date/time: " + value);
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long ms = c.getTimeInMillis();
        if (m.group(7) != null) {
            ms += Math.round(Double.parseDouble(m.group(7)) * 1000);
        }
        if (m.group(9) != null) {
            long offsetMs = (Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11))) * 60000L;
            ms -= m.group(9).equals("+") ? offsetMs : -offsetMs;
        }
        return ms;
    }
}
