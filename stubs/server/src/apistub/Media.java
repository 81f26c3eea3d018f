// Stand-in for the operator's media side: playlists, DASH manifests and segments, subtitles, DRM
// licences, player tracking beacons and images.
package apistub;

import static apistub.ApiStubServer.arr;
import static apistub.ApiStubServer.obj;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import apistub.ApiStubServer.ApiError;
import apistub.ApiStubServer.Reply;
import apistub.ApiStubServer.Req;
import apistub.State.Prog;

class Media {
    static final long LIVE_START = Instant.parse("2024-01-01T00:00:00Z").toEpochMilli();
    static final long SEGMENT_MS = 2000, TIMESHIFT_MS = 2 * 3600_000L;
    static final String[][] REPRESENTATIONS = {
            {"v1", "800000", "640", "360", "avc1.4d401e"},
            {"v2", "2500000", "1280", "720", "avc1.4d401f"}};
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1,
            0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};
    private static final String STREAM = "/stream/(LIVE|CATCHUP|RECORDING)/(\\d+)/";
    private final State s;
    private final ApiStubServer srv;

    Media(State s, ApiStubServer srv) {
        this.s = s;
        this.srv = srv;
    }

    void register() {
        srv.route("GET", "/product/(\\d+)/playlist", true, false, this::playlist);
        srv.route("GET", STREAM + "manifest\\.mpd", false, false, this::manifest);
        srv.route("GET", STREAM + "(v1|v2|a1)/(init\\.mp4|\\d+\\.m4s)", false, false, this::segment);
        srv.route("GET", STREAM + "subtitles/pol\\.vtt", false, false, this::subtitles);
        srv.route("POST", "/drm/widevine", false, false, this::licence);
        srv.route("GET", "/tracking/(init|events)\\.gif", false, false, this::beacon);
        srv.route("GET", "/img/([a-z]+/\\d+/[a-z]+(-mini)?)\\.png", false, false, this::image);
    }

    State.VideoSession videoSession(Req r, String type, int id) {
        State.VideoSession v = s.videoSessions.get(r.q("videoSessionId") == null ? "" : r.q("videoSessionId"));
        if (v == null || v.productId != id || !v.type.equals(type)) throw new ApiError(403, "VIDEO_SESSION_NOT_FOUND");
        return v;
    }

    /** The programme a catch-up or recording stream plays; null for a live channel. */
    Prog programme(String type, int id) {
        if ("LIVE".equals(type)) {
            if (!s.channels.containsKey(id)) throw new ApiError(404, "LIVE_NOT_FOUND");
            return null;
        }
        int programmeId = id;
        if ("RECORDING".equals(type)) {
            State.Recording rec = null;
            for (State.Account a : s.accounts.values()) {
                if (rec == null) rec = s.recording(a, id);
            }
            if (rec == null) throw new ApiError(404, "RECORDING_NOT_FOUND");
            programmeId = rec.programmeId;
        }
        Prog p = s.programme(programmeId);
        if (p == null) throw new ApiError(404, "LIVE_EPG_PROGRAMME_NOT_FOUND");
        return p;
    }

    Reply playlist(Req r) {
        int id = r.pathInt(1);
        String type = r.q("type");
        State.VideoSession v = videoSession(r, type, id);
        Prog p = programme(type, id);
        State.Channel ch = p != null ? p.ch : s.channels.get(id);
        String stream = r.base() + "stream/" + type + "/" + id + "/";
        JsonObject src = obj("src", stream + "manifest.mpd?videoSessionId=" + v.id, "width", 1280, "height", 720, "bitrate", 2500000);
        JsonObject drm = obj("WIDEVINE", ch.drm ? r.base() + "drm/widevine?videoSessionId=" + v.id : null, "PLAYREADY", null);
        List<JsonObject> subs = new ArrayList<>();
        if (ch.subtitles) subs.add(obj("language", "pol", "label", "Polski", "url", stream + "subtitles/pol.vtt"));
        return Reply.json(obj("sources", obj("DASH", arr(Arrays.asList(src))), "drm", drm, "subtitles", arr(subs)));
    }

    static String iso(long ms) {
        return Instant.ofEpochMilli(ms - ms % 1000).toString();
    }

    Reply manifest(Req r) {
        String type = r.m.group(1);
        int id = r.pathInt(2);
        videoSession(r, type, id);
        Prog p = programme(type, id);
        long maxBitrate = r.qLong("maxBitrate", Long.MAX_VALUE);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"");
        if (p == null) {
            x.append(" type=\"dynamic\" availabilityStartTime=\"").append(iso(LIVE_START)).append("\" publishTime=\"")
                    .append(iso(System.currentTimeMillis())).append("\" timeShiftBufferDepth=\"PT2H\" minimumUpdatePeriod=\"PT10S\"");
        } else {
            x.append(" type=\"static\" mediaPresentationDuration=\"PT").append((p.till - p.since) / 1000).append("S\"");
        }
        x.append(" minBufferTime=\"PT4S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n<Period id=\"0\" start=\"PT0S\">\n");
        String template = "<SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_MS + "\" startNumber=\"1\""
                + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>\n";
        x.append("<AdaptationSet mimeType=\"video/mp4\">\n").append(template);
        if ((p != null ? p.ch : s.channels.get(id)).drm) {
            x.append("<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"/>\n");
        }
        for (String[] v : REPRESENTATIONS) {
            if (Long.parseLong(v[1]) > maxBitrate && v != REPRESENTATIONS[0]) continue;
            x.append("<Representation id=\"").append(v[0]).append("\" bandwidth=\"").append(v[1]).append("\" width=\"").append(v[2])
                    .append("\" height=\"").append(v[3]).append("\" codecs=\"").append(v[4]).append("\"/>\n");
        }
        x.append("</AdaptationSet>\n<AdaptationSet mimeType=\"audio/mp4\" lang=\"pol\">\n").append(template)
                .append("<Representation id=\"a1\" bandwidth=\"128000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\"/>\n")
                .append("</AdaptationSet>\n</Period>\n</MPD>\n");
        return new Reply(200, "application/dash+xml", x.toString().getBytes(StandardCharsets.UTF_8));
    }

    Reply segment(Req r) throws Exception {
        Prog p = programme(r.m.group(1), r.pathInt(2));
        String name = r.m.group(4);
        int size = name.startsWith("init") ? 128 : r.m.group(3).startsWith("a") ? 512 : 2048;
        if (!name.startsWith("init")) {
            long n = Long.parseLong(name.substring(0, name.indexOf('.')));
            long now = System.currentTimeMillis();
            boolean ok = p == null
                    ? n >= 1 && LIVE_START + n * SEGMENT_MS <= now + SEGMENT_MS && LIVE_START + n * SEGMENT_MS >= now - TIMESHIFT_MS
                    : n >= 1 && (n - 1) * SEGMENT_MS < p.till - p.since;
            if (!ok) throw new ApiError(404, "SEGMENT_NOT_AVAILABLE");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Segment bodies here are SHA-256 digests of the path and a counter, concatenated up to
        // 128, 512 or 2048 bytes. They are not ISO BMFF boxes, so in this stub a DASH player gets
        // bytes it cannot decode, unlike a real media server.
        for (int i = 0; out.size() < size; i++) out.write(md.digest((r.path + "#" + i).getBytes(StandardCharsets.UTF_8)));
        return new Reply(200, name.startsWith("init") ? "video/mp4" : "video/iso.segment", out.toByteArray());
    }

    Reply subtitles(Req r) {
        String type = r.m.group(1);
        Prog p = programme(type, r.pathInt(2));
        if (p == null) p = s.current(s.channels.get(r.pathInt(2)), System.currentTimeMillis());
        String vtt = "WEBVTT\n\n00:00:00.000 --> 00:00:05.000\n" + p.slot.title + "\n\n00:00:05.000 --> 00:00:10.000\n"
                + p.slot.description + "\n";
        return new Reply(200, "text/vtt; charset=utf-8", vtt.getBytes(StandardCharsets.UTF_8));
    }

    Reply licence(Req r) throws Exception {
        State.VideoSession v = s.videoSessions.get(r.q("videoSessionId") == null ? "" : r.q("videoSessionId"));
        if (v == null) throw new ApiError(403, "LICENSE_SERVER_ERROR");
        if (r.body.length == 0) throw new ApiError(400, "LICENSE_SERVER_ERROR");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(v.id.getBytes(StandardCharsets.UTF_8));
        // The licence here is the SHA-256 of the session id followed by the request body, not a
        // Widevine licence message, so a real content decryption module would reject it.
        return new Reply(200, "application/octet-stream", md.digest(r.body));
    }

    Reply beacon(Req r) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.query.entrySet()) params.put(e.getKey(), e.getValue().get(0));
        if ("init".equals(r.m.group(1))) {
            if (params.get("sessionId") == null) throw new ApiError(400, "VALIDATION_ERROR", "sessionId", "IS_REQUIRED");
            s.trackingInits.add(params);
        } else {
            String events = params.remove("events");
            if (events != null) {
                for (String ev : events.split(";")) {
                    if (ev.isEmpty()) continue;
                    String[] f = ev.split(",", -1);
                    Map<String, String> e = new LinkedHashMap<>(params);
                    e.put("type", f[0]);
                    e.put("sessionOffset", f.length > 1 ? f[1] : "");
                    e.put("trackOffset", f.length > 2 ? f[2] : "");
                    e.put("bitrate", f.length > 3 ? f[3] : "");
                    s.trackingEvents.add(e);
                }
            }
        }
        return new Reply(200, "image/gif", GIF);
    }

    Reply image(Req r) throws Exception {
        String name = r.m.group(1);
        boolean mini = name.endsWith("-mini");
        int w = mini ? 80 : 160, h = mini ? 45 : 90, hash = name.replace("-mini", "").hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int shade = (x + y) * 64 / (w + h);
                // Images in this stub are flat colour gradients computed from the name's hash, not
                // real artwork, and the same name always gives the same picture.
                img.setRGB(x, y, (hash & 0x7f7f7f) + (shade << 16) + (shade << 8) + shade);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
