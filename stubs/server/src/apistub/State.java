// Stand-in for the operator's REST API server: its in-memory state, filled from seed.json.
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {
    public final JsonObject seed;
    public final ZoneId zone;
    public final Map<String, Category> categories = new LinkedHashMap<>();
    public final Map<Integer, Channel> channels = new LinkedHashMap<>();
    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<String, VideoSession> videoSessions = new LinkedHashMap<>();
    public final List<JsonObject> contactMessages = new ArrayList<>();
    public final List<Map<String, String>> trackingInits = new ArrayList<>();
    public final List<Map<String, String>> trackingEvents = new ArrayList<>();
    public final List<String> requestLog = new ArrayList<>();
    private int nextId = 1000;

    public static class Category {
        public int id;
        public String name, slug;
    }

    public static class Slot {
        public LocalTime start;
        public String title, genre, description;
        public int rating;
    }

    /** Seed fields by name; the weekly schedule ("1-5": [[start, title, genre, description, rating?], ...]) is read apart. */
    public static class Channel {
        public int id, deviceLimit;
        public String title, category, packet;
        public boolean hd, catchup, recording, timeshift, drm, subtitles;
        @SuppressWarnings("unchecked")
        public transient List<Slot>[] week = new List[8];
    }

    /** One airing of a schedule slot. */
    public static class Prog {
        public final Channel ch;
        public final Slot slot;
        public final long since;
        public long till;

        Prog(Channel ch, Slot slot, long since) {
            this.ch = ch;
            this.slot = slot;
            this.since = since;
        }

        /** Channel id and start (in 5-minute steps) packed into one int, so ids decode back. */
        public int id() {
            return ch.id * 10_000_000 + (int) (since / 300_000L);
        }
    }

    public static class Device {
        public int id;
        public String uid, name, platform = "ANDROID", agent, agentVersion = "1.0", maker, os, osVersion;
        public long createdAt, lastLoggedAt;
    }

    public static class Stb {
        public int id, tuners;
        public String externalUid;
        public Map<Integer, Recording> recordings = new LinkedHashMap<>();
    }

    public static class Recording {
        public int id, programmeId;
        public long createdAt;
        /** Until the set-top box has taken the schedule (the server then pushes STB_RECORDING to the app). */
        public boolean pending = true;
    }

    public static class Reminder {
        public int id, programmeId;
        public long createdAt;
    }

    /** Seed fields by name; devices (with the lives each is assigned to) are read apart. */
    public static class Account {
        public int id, maxDevices, maxStreams;
        public String login, password, email, firstName, lastName, msisdn, parentalPin, recorderPin;
        public boolean parentalControlEnabled, hideUnavailable;
        public List<String> packets = new ArrayList<>(), roles = new ArrayList<>();
        public Map<Integer, Boolean> agreements = new LinkedHashMap<>();
        public List<Stb> stbs = new ArrayList<>();
        public transient long createdAt;
        public transient Map<String, Device> devices = new LinkedHashMap<>();
        /** live id -> uids of the devices assigned to it */
        public transient Map<Integer, Set<String>> assigned = new LinkedHashMap<>();
        public transient Map<Integer, Long> favourites = new LinkedHashMap<>();
        public transient Map<Integer, Reminder> reminders = new LinkedHashMap<>();
    }

    public static class Session {
        public String token, deviceUid, deviceInfo;
        public int accountId;
        public long createdAt, lastPing;
    }

    public static class VideoSession {
        public String id, type, deviceUid;
        public int accountId, productId;
        public long till;
    }

    State(Path seedFile) throws IOException {
        Gson gson = new Gson();
        seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        zone = ZoneId.of(seed.get("timeZone").getAsString());
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            Category c = gson.fromJson(e, Category.class);
            categories.put(c.slug, c);
        }
        for (JsonElement e : seed.getAsJsonArray("channels")) {
            Channel c = gson.fromJson(e, Channel.class);
            if (c.id < 1 || c.id > 213) throw new IllegalArgumentException("channel id out of range: " + c.id);
            for (Map.Entry<String, JsonElement> days : e.getAsJsonObject().getAsJsonObject("schedule").entrySet()) {
                String[] range = days.getKey().split("-");
                for (int d = Integer.parseInt(range[0]); d <= Integer.parseInt(range[range.length - 1]); d++) {
                    if (c.week[d] == null) c.week[d] = new ArrayList<>();
                    for (JsonElement se : days.getValue().getAsJsonArray()) {
                        JsonArray a = se.getAsJsonArray();
                        Slot slot = new Slot();
                        slot.start = LocalTime.parse(a.get(0).getAsString());
                        if (slot.start.getMinute() % 5 != 0) throw new IllegalArgumentException("slot not on 5 minutes: " + a);
                        slot.title = a.get(1).getAsString();
                        slot.genre = a.get(2).getAsString();
                        slot.description = a.get(3).getAsString();
                        slot.rating = a.size() > 4 ? a.get(4).getAsInt() : 0;
                        c.week[d].add(slot);
                    }
                }
            }
            for (int d = 1; d <= 7; d++) {
                if (c.week[d] == null || c.week[d].isEmpty()) throw new IllegalArgumentException("no slots on day " + d + " of " + c.title);
                c.week[d].sort((x, y) -> x.start.compareTo(y.start));
            }
            channels.put(c.id, c);
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            Account a = gson.fromJson(e, Account.class);
            a.createdAt = now - 400L * 86_400_000L;
            for (JsonElement de : e.getAsJsonObject().getAsJsonArray("devices")) {
                Device d = gson.fromJson(de, Device.class);
                d.id = nextId();
                d.createdAt = now - 30L * 86_400_000L;
                d.lastLoggedAt = now - 86_400_000L;
                a.devices.put(d.uid, d);
                if (de.getAsJsonObject().has("assigned")) {
                    for (JsonElement l : de.getAsJsonObject().getAsJsonArray("assigned")) assigned(a, l.getAsInt()).add(d.uid);
                }
            }
            accounts.put(a.id, a);
        }
    }

    static String str(JsonElement o, String name) {
        JsonElement e = o.getAsJsonObject().get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    synchronized int nextId() {
        return ++nextId;
    }

    Device newDevice(String uid, String agent, String os, String osVersion, String maker) {
        Device d = new Device();
        d.id = nextId();
        d.uid = uid;
        d.agent = agent;
        d.os = os;
        d.osVersion = osVersion;
        d.maker = maker;
        d.createdAt = d.lastLoggedAt = System.currentTimeMillis();
        return d;
    }

    static Set<String> assigned(Account a, int liveId) {
        Set<String> s = a.assigned.get(liveId);
        if (s == null) a.assigned.put(liveId, s = new LinkedHashSet<>());
        return s;
    }

    public Account account(String login) {
        for (Account a : accounts.values()) {
            if (a.login.equalsIgnoreCase(login) || a.email.equalsIgnoreCase(login)) return a;
        }
        return null;
    }

    public int seedInt(String name) {
        return seed.get(name).getAsInt();
    }

    // ---- schedule ----

    /** Airings of a channel overlapping [from, to]; from == to gives the one airing at that instant. */
    public List<Prog> airings(Channel ch, long from, long to) {
        List<Prog> all = new ArrayList<>();
        LocalDate last = Instant.ofEpochMilli(to).atZone(zone).toLocalDate().plusDays(1);
        for (LocalDate d = Instant.ofEpochMilli(from).atZone(zone).toLocalDate().minusDays(1); !d.isAfter(last); d = d.plusDays(1)) {
            for (Slot s : ch.week[d.getDayOfWeek().getValue()]) {
                all.add(new Prog(ch, s, d.atTime(s.start).atZone(zone).toInstant().toEpochMilli()));
            }
        }
        List<Prog> out = new ArrayList<>();
        for (int i = 0; i < all.size() - 1; i++) {
            Prog p = all.get(i);
            p.till = all.get(i + 1).since;
            if (p.till > p.since && p.since <= to && p.till > from) out.add(p);
        }
        return out;
    }

    public Prog current(Channel ch, long now) {
        List<Prog> l = airings(ch, now, now);
        return l.isEmpty() ? null : l.get(0);
    }

    public Prog programme(int id) {
        Channel ch = channels.get(id / 10_000_000);
        if (ch == null) return null;
        long since = (id % 10_000_000) * 300_000L;
        for (Prog p : airings(ch, since, since)) {
            if (p.since == since) return p;
        }
        return null;
    }

    public boolean adult(Prog p) {
        return p.slot.rating >= 18;
    }

    public Recording recording(Account a, int id) {
        for (Stb s : a.stbs) {
            if (s.recordings.containsKey(id)) return s.recordings.get(id);
        }
        return null;
    }

    public List<Prog> sorted(List<Prog> l) {
        Collections.sort(l, (x, y) -> x.since != y.since ? Long.compare(x.since, y.since) : Integer.compare(x.ch.id, y.ch.id));
        return l;
    }
}
