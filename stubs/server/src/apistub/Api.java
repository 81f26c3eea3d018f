// Stand-in for the operator's REST API server: the JSON endpoints the app's ApiConnector calls.
package apistub;

import static apistub.ApiStubServer.arr;
import static apistub.ApiStubServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import apistub.ApiStubServer.ApiError;
import apistub.ApiStubServer.Reply;
import apistub.ApiStubServer.Req;
import apistub.State.Account;
import apistub.State.Channel;
import apistub.State.Device;
import apistub.State.Prog;
import apistub.State.Recording;
import apistub.State.Reminder;
import apistub.State.Stb;

class Api {
    private static final long DAY = 86_400_000L;
    private static final Locale PL = new Locale("pl");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}");
    private final State s;
    private final ApiStubServer srv;

    Api(State s, ApiStubServer srv) {
        this.s = s;
        this.srv = srv;
    }

    void register() {
        srv.route("GET", "/info", true, false, this::info);
        srv.route("POST", "/subscriber/login", true, false, this::login);
        srv.route("POST", "/contact/create", true, false, this::contact);
        srv.route("POST", "/subscriber/logout", true, true, this::logout);
        srv.route("GET", "/subscriber/detail", true, true, r -> Reply.json(subscriber(r, false)));
        srv.route("PUT", "/subscriber/httpsession", true, true, this::pingHttp);
        srv.route("POST", "/subscriber/agreement", true, true, this::agreements);
        srv.route("PUT", "/subscriber/hide/unavailable", true, true, this::hideUnavailable);
        srv.route("GET", "/product/live/category/list", true, true, this::categories);
        srv.route("GET", "/product/live/list", true, true, this::liveList);
        srv.route("GET", "/product/live/(\\d+)", true, true, this::liveDetails);
        srv.route("GET", "/product/live/(\\d+)/recommendation", true, true, this::liveRecommendations);
        srv.route("GET", "/product/live/epg/list", true, true, this::epgList);
        srv.route("GET", "/product/live/epg/search", true, true, this::search);
        srv.route("GET", "/product/live/epg/check", true, true, this::checkProgramme);
        srv.route("GET", "/product/live/epg/(\\d+)", true, true, r -> Reply.json(programme(r, prog(r.pathInt(1)))));
        srv.route("GET", "/product/live/epg/(\\d+)/recommendation", true, true, this::programmeRecommendations);
        srv.route("GET", "/product/(\\d+)/player/configuration", true, true, this::playerConfiguration);
        srv.route("PUT", "/product/videosession/([0-9a-f]+)", true, true, this::pingVideo);
        srv.route("DELETE", "/product/videosession/([0-9a-f]+)", true, true, r -> ok(s.videoSessions.remove(videoSession(r).id)));
        srv.route("GET", "/subscriber/bookmark", true, true, this::favourites);
        srv.route("POST", "/subscriber/bookmark", true, true, this::addFavourite);
        srv.route("DELETE", "/subscriber/bookmark", true, true, this::deleteFavourite);
        srv.route("GET", "/subscriber/device/list", true, true, r -> Reply.json(devices(r, r.account.devices.keySet())));
        srv.route("PUT", "/subscriber/device", true, true, this::renameDevice);
        srv.route("DELETE", "/subscriber/device", true, true, this::removeDevice);
        srv.route("PUT", "/subscriber/device/toggle", true, true, this::toggleDevice);
        srv.route("GET", "/subscriber/device/assigned/(\\d+)", true, true,
                r -> Reply.json(devices(r, State.assigned(r.account, channel(r.pathInt(1)).id))));
        srv.route("DELETE", "/subscriber/device/assigned/(\\d+)", true, true, this::unassignDevice);
        srv.route("GET", "/stb/list", true, true, this::stbs);
        srv.route("GET", "/stb/(\\d+)/recording/list", true, true, this::recordings);
        srv.route("POST", "/stb/recording/(\\d+)", true, true, this::addRecording);
        srv.route("DELETE", "/stb/recording/(\\d+)", true, true, this::removeRecording);
        srv.route("POST", "/subscriber/adult/enable", true, true, this::enableAdultLock);
        srv.route("POST", "/subscriber/adult/pin", true, true, this::adultPin);
        srv.route("GET", "/subscriber/notification/reminder/list", true, true, this::reminders);
        srv.route("POST", "/subscriber/notification/reminder/(\\d+)", true, true, this::addReminder);
        srv.route("DELETE", "/subscriber/notification/reminder/(\\d+)", true, true, this::deleteReminder);
        srv.route("GET", "/subscriber/reminder/(\\d+)", true, true, r -> Reply.json(reminder(r, reminderOf(r))));
    }

    // ---- helpers ----

    static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static Reply ok(Object ignored) {
        return Reply.json(obj("status", "OK"));
    }

    static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }

    Channel channel(int id) {
        Channel c = s.channels.get(id);
        if (c == null) throw new ApiError(404, "LIVE_NOT_FOUND");
        return c;
    }

    Prog prog(int id) {
        Prog p = s.programme(id);
        if (p == null) throw new ApiError(404, "LIVE_EPG_PROGRAMME_NOT_FOUND");
        return p;
    }

    static boolean paid(Account a, Channel c) {
        return a.packets.contains(c.packet);
    }

    static JsonObject covers(String base, String path) {
        JsonArray a = arr(Arrays.asList(obj("mainUrl", base + "img/" + path + ".png", "miniUrl", base + "img/" + path + "-mini.png")));
        return obj("mobile", a, "pc", a);
    }

    JsonObject category(String slug) {
        State.Category c = s.categories.get(slug);
        return obj("id", c.id, "name", c.name, "slug", c.slug);
    }

    static JsonObject status(Account a, Channel c, boolean favourite) {
        return obj("favourite", favourite, "paid", paid(a, c), "bookmark", 0, "available", paid(a, c));
    }

    JsonObject live(Req r, Channel c, List<Prog> programmes) {
        String base = r.base(), img = "live/" + c.id + "/";
        JsonObject o = obj("id", c.id, "title", c.title, "type", "LIVE", "active", true, "hd", c.hd,
                "catchupAvailable", c.catchup, "recordingEnabled", c.recording && !r.account.stbs.isEmpty(),
                "timeshiftDuration", c.timeshift ? 7200 : 0, "categories", arr(Arrays.asList(category(c.category))),
                "images", covers(base, img + "poster"), "logos", covers(base, img + "logo"),
                "screenshots", covers(base, img + "screen"), "slides", covers(base, img + "slide"),
                "status", status(r.account, c, r.account.favourites.containsKey(c.id)), "shareUrl", base + "share/live/" + c.id);
        if (programmes != null) {
            JsonArray a = new JsonArray();
            for (Prog p : programmes) a.add(programme(r, p));
            o.add("epgProgrammes", a);
        }
        return o;
    }

    JsonObject programme(Req r, Prog p) {
        String base = r.base(), img = "epg/" + p.id() + "/";
        JsonObject live = obj("id", p.ch.id, "title", p.ch.title, "logo", base + "img/live/" + p.ch.id + "/logo.png",
                "recordingEnabled", p.ch.recording);
        return obj("id", p.id(), "title", p.slot.title, "type", "LIVE_EPG_PROGRAMME", "program", true, "active", true,
                "since", date(p.since), "till", date(p.till), "duration", (p.till - p.since) / 1000,
                "description", p.slot.description, "rating", p.slot.rating > 0 ? p.slot.rating : null,
                "genres", arr(Arrays.asList(obj("name", p.slot.genre))), "categories", arr(Arrays.asList(category(p.ch.category))),
                "live", live, "liveId", p.ch.id, "catchupAvailable", catchup(p, now()),
                "images", covers(base, img + "image"), "screenshots", covers(base, img + "screen"),
                "status", status(r.account, p.ch, false), "shareUrl", base + "share/epg/" + p.id());
    }

    boolean catchup(Prog p, long now) {
        return p.ch.catchup && p.since < now && p.since > now - s.seedInt("catchupDays") * DAY;
    }

    List<Channel> channels(Req r, List<String> slugs) {
        List<Channel> out = new ArrayList<>();
        for (Channel c : s.channels.values()) {
            if ((slugs.isEmpty() || slugs.contains(c.category)) && (!r.account.hideUnavailable || paid(r.account, c))) out.add(c);
        }
        return out;
    }

    static JsonObject epgs(JsonArray lives) {
        return obj("now", date(now()), "lives", lives);
    }

    static List<Prog> single(Prog p) {
        List<Prog> l = new ArrayList<>();
        if (p != null) l.add(p);
        return l;
    }

    static <T> List<T> page(List<T> l, long first, long max) {
        int from = (int) Math.min(Math.max(0, first), l.size());
        return l.subList(from, (int) Math.min(l.size(), from + Math.max(0, max)));
    }

    JsonArray devices(Req r, Iterable<String> uids) {
        JsonArray a = new JsonArray();
        for (String uid : uids) {
            Device d = r.account.devices.get(uid);
            if (d != null) {
                a.add(obj("id", d.id, "platform", d.platform, "uid", d.uid, "agent", d.agent, "agentVersion", d.agentVersion,
                        "maker", d.maker, "name", d.name, "os", d.os, "osVersion", d.osVersion, "createdAt", date(d.createdAt),
                        "lastLoggedAt", date(d.lastLoggedAt), "active", d.uid.equals(r.session.deviceUid)));
            }
        }
        return a;
    }

    static boolean deviceLimitReached(Account a, String uid) {
        return !a.devices.containsKey(uid) && a.devices.size() >= a.maxDevices;
    }

    // ---- subscriber ----

    Reply info(Req r) {
        String contact = State.str(s.seed, "contactUrl");
        return Reply.json(obj("contactUrl", blank(contact) ? null : contact, "serverTimestamp", now(), "version", s.seed.get("apiVersion")));
    }

    JsonObject subscriber(Req r, boolean withToken) {
        Account a = r.account;
        JsonArray roles = new JsonArray(), agreements = new JsonArray(), limits = new JsonArray(), packets = new JsonArray();
        for (String role : a.roles) roles.add(obj("name", role));
        for (String p : a.packets) packets.add(obj("title", p));
        boolean missing = false;
        for (JsonElement e : s.seed.getAsJsonArray("agreements")) {
            JsonObject ag = e.getAsJsonObject().deepCopy();
            Boolean v = a.agreements.get(ag.get("id").getAsInt());
            ag.addProperty("value", v != null && v);
            missing |= ag.get("obligatory").getAsBoolean() && (v == null || !v);
            agreements.add(ag);
        }
        if (deviceLimitReached(a, r.session.deviceUid)) {
            limits.add(obj("name", "DEVICE_LIMIT_EXCEEDED", "message", "Osiągnięto limit " + a.maxDevices
                    + " urządzeń. Usuń jedno z nich, aby korzystać z usługi na tym urządzeniu."));
        }
        Device d = a.devices.get(r.session.deviceUid);
        JsonObject status = obj("missingAgreements", missing, "deviceExists", d != null && d.name != null,
                "agreements", agreements, "limits", limits);
        return obj("id", a.id, "email", a.email, "firstName", a.firstName, "lastName", a.lastName, "createdAt", date(a.createdAt),
                "login", a.login, "msisdn", a.msisdn, "token", withToken ? r.session.token : null, "roles", roles, "status", status,
                "recordingEnabled", !a.stbs.isEmpty(), "packets", packets, "parentalControlEnabled", a.parentalControlEnabled,
                "hideUnavailable", a.hideUnavailable, "notificationTopics", arr(Arrays.asList("all", "android", "subscriber-" + a.id)));
    }

    static void required(List<String> errors, JsonObject b, String field, String code) {
        if (blank(State.str(b, field))) errors.addAll(Arrays.asList(field, code));
    }

    Reply login(Req r) {
        JsonObject b = r.json();
        List<String> errors = new ArrayList<>();
        required(errors, b, "login", "LOGIN_IS_REQUIRED");
        required(errors, b, "password", "PASSWORD_IS_REQUIRED");
        required(errors, b, "uid", "UID_IS_REQUIRED");
        if (!errors.isEmpty()) throw new ApiError(400, "VALIDATION_ERROR", errors.toArray(new String[0]));
        Account a = s.account(State.str(b, "login").trim());
        if (a == null) throw new ApiError(400, "NOT_AUTHORIZED", "login", "SUBSCRIBER_NOT_FOUND");
        if (!a.password.equals(State.str(b, "password"))) throw new ApiError(400, "NOT_AUTHORIZED", "password", "WRONG_PASSWORD");
        State.Session ses = new State.Session();
        ses.token = UUID.randomUUID().toString().replace("-", "") + Integer.toHexString(s.nextId());
        ses.accountId = a.id;
        ses.deviceUid = State.str(b, "uid");
        ses.deviceInfo = r.ex.getRequestHeaders().getFirst("API-DeviceInfo");
        ses.createdAt = ses.lastPing = now();
        s.sessions.put(ses.token, ses);
        Device d = a.devices.get(ses.deviceUid);
        if (d == null && !deviceLimitReached(a, ses.deviceUid)) {
            d = s.newDevice(ses.deviceUid, State.str(b, "agent"), State.str(b, "os"), State.str(b, "osVersion"), State.str(b, "maker"));
            a.devices.put(d.uid, d);
        }
        if (d != null) d.lastLoggedAt = now();
        r.session = ses;
        r.account = a;
        return Reply.json(subscriber(r, true));
    }

    Reply logout(Req r) {
        s.sessions.remove(r.session.token);
        s.videoSessions.values().removeIf(v -> v.accountId == r.account.id && v.deviceUid.equals(r.session.deviceUid));
        return Reply.json(new JsonPrimitive("OK"));
    }

    Reply pingHttp(Req r) {
        r.session.lastPing = now();
        return Reply.json(obj("now", r.session.lastPing, "till", r.session.lastPing + s.seedInt("httpSessionSeconds") * 1000L));
    }

    Reply agreements(Req r) {
        JsonElement list = r.json().get("agreements");
        if (list == null || !list.isJsonArray()) throw new ApiError(400, "VALIDATION_ERROR", "agreements", "AGREEMENTS_ARE_REQUIRED");
        Map<Integer, Boolean> values = new LinkedHashMap<>();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject ag = e.getAsJsonObject();
            values.put(ag.get("id").getAsInt(), ag.has("value") && ag.get("value").getAsBoolean());
        }
        Map<Integer, Boolean> accepted = new LinkedHashMap<>();
        for (JsonElement e : s.seed.getAsJsonArray("agreements")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            Boolean v = values.get(id);
            if (v == null) continue;
            if (e.getAsJsonObject().get("obligatory").getAsBoolean() && !v) {
                throw new ApiError(400, "CAN_NOT_CHANGE_OBLIGATORY_AGREEMENT", "agreements", "AGREEMENT_" + id);
            }
            accepted.put(id, v);
        }
        r.account.agreements.putAll(accepted);
        return ok(null);
    }

    Reply hideUnavailable(Req r) {
        String hide = r.q("hide");
        if (!"true".equals(hide) && !"false".equals(hide)) throw new ApiError(400, "VALIDATION_ERROR", "hide", "NOT_A_BOOLEAN");
        r.account.hideUnavailable = Boolean.parseBoolean(hide);
        return ok(null);
    }

    Reply contact(Req r) {
        JsonObject b = r.json();
        List<String> errors = new ArrayList<>();
        required(errors, b, "senderEmail", "EMAIL_IS_REQUIRED");
        if (errors.isEmpty() && !EMAIL.matcher(State.str(b, "senderEmail").trim()).matches()) {
            errors.addAll(Arrays.asList("senderEmail", "EMAIL_IS_NOT_VALID"));
        }
        required(errors, b, "title", "TITLE_IS_REQUIRED");
        required(errors, b, "content", "CONTENT_IS_REQUIRED");
        if (!errors.isEmpty()) throw new ApiError(400, "VALIDATION_ERROR", errors.toArray(new String[0]));
        String token = r.ex.getRequestHeaders().getFirst("API-Authentication");
        State.Session ses = token == null ? null : s.sessions.get(token);
        JsonObject m = b.deepCopy();
        m.add("id", new JsonPrimitive(s.nextId()));
        m.addProperty("createdAt", date(now()));
        if (ses != null) m.addProperty("subscriberId", ses.accountId);
        s.contactMessages.add(m);
        return Reply.json(obj("id", m.get("id")));
    }

    // ---- lives and EPG ----

    Reply categories(Req r) {
        JsonArray a = new JsonArray();
        for (State.Category c : s.categories.values()) {
            JsonObject o = category(c.slug);
            o.addProperty("adult", false);
            o.add("images", covers(r.base(), "category/" + c.id + "/image"));
            a.add(o);
        }
        return Reply.json(a);
    }

    Reply liveList(Req r) {
        long now = now();
        boolean current = !"false".equals(r.q("current"));
        JsonArray lives = new JsonArray();
        for (Channel c : page(channels(r, r.qs("category[]")), r.qLong("firstResult", 0), r.qLong("maxResults", 100))) {
            lives.add(live(r, c, current ? single(s.current(c, now)) : null));
        }
        return Reply.json(epgs(lives));
    }

    Reply liveDetails(Req r) {
        Channel c = channel(r.pathInt(1));
        long now = now();
        return Reply.json(obj("now", date(now), "live", live(r, c, page(s.airings(c, now, now + DAY), 0, 6))));
    }

    Reply liveRecommendations(Req r) {
        Channel c = channel(r.pathInt(1));
        long now = now(), max = r.qLong("maxResults", 50);
        JsonArray a = new JsonArray();
        for (int pass = 0; pass < 2; pass++) {
            for (Channel o : s.channels.values()) {
                if (o != c && a.size() < max && (pass == 0) == o.category.equals(c.category)) a.add(live(r, o, single(s.current(o, now))));
            }
        }
        return Reply.json(a);
    }

    Reply epgList(Req r) {
        long since = r.qLong("since", now()), till = r.qLong("till", since);
        if (till < since || till - since > 8 * DAY) throw new ApiError(400, "VALIDATION_ERROR", "till", "INVALID_RANGE");
        List<Channel> chans = r.q("liveId") != null ? Arrays.asList(channel((int) r.qLong("liveId", 0))) : channels(r, r.qs("category[]"));
        JsonArray lives = new JsonArray();
        for (Channel c : chans) lives.add(live(r, c, s.airings(c, since, till)));
        return Reply.json(epgs(lives));
    }

    Reply search(Req r) {
        if (blank(r.q("keyword"))) throw new ApiError(400, "VALIDATION_ERROR", "keyword", "KEYWORD_IS_REQUIRED");
        String kw = r.q("keyword").trim().toLowerCase(PL);
        long now = now();
        List<Prog> found = new ArrayList<>();
        for (Channel c : s.channels.values()) {
            for (Prog p : s.airings(c, now - s.seedInt("catchupDays") * DAY, now + 7 * DAY)) {
                if ((p.slot.title + " " + p.slot.description + " " + p.slot.genre).toLowerCase(PL).contains(kw)) found.add(p);
            }
        }
        long first = Math.max(0, r.qLong("firstResult", 0)), max = Math.max(0, r.qLong("maxResults", 20));
        JsonArray items = new JsonArray();
        for (Prog p : page(s.sorted(found), first, max)) items.add(programme(r, p));
        JsonObject meta = obj("firstResult", first, "maxResults", max, "totalCount", found.size());
        return Reply.json(obj("now", date(now), "epgs", obj("items", items, "meta", meta)));
    }

    boolean blocked(Account a, Prog p) {
        return a.parentalControlEnabled && p != null && s.adult(p);
    }

    Reply checkProgramme(Req r) {
        Prog p = prog((int) r.qLong("epgProgrammeId", -1));
        if (blocked(r.account, p)) throw new ApiError(401, "LIVE_EPG_PROGRAMME_IS_BLOCKED_BY_PARENTAL_CONTROL");
        return Reply.json(obj("epgProgrammeId", p.id(), "blocked", false));
    }

    Reply programmeRecommendations(Req r) {
        int id = r.pathInt(1);
        long now = now();
        Prog base = s.programme(id);
        List<Prog> out = new ArrayList<>();
        for (Channel c : base == null ? Arrays.asList(channel(id)) : s.channels.values()) {
            for (Prog p : s.airings(c, now, now + DAY)) {
                if (base == null || p.slot.genre.equals(base.slot.genre) && !p.slot.title.equals(base.slot.title)) out.add(p);
            }
        }
        JsonArray a = new JsonArray();
        for (Prog p : page(s.sorted(out), 0, 10)) a.add(programme(r, p));
        return Reply.json(a);
    }

    // ---- playback ----

    Reply playerConfiguration(Req r) {
        Account a = r.account;
        int id = r.pathInt(1);
        String type = r.q("type"), uid = r.session.deviceUid;
        long now = now();
        Prog p;
        if ("LIVE".equals(type)) {
            p = s.current(channel(id), now);
        } else if ("CATCHUP".equals(type)) {
            p = prog(id);
            if (!catchup(p, now)) throw new ApiError(400, "LIVE_EPG_PROGRAMME_IS_NOT_AVAILABLE");
        } else if ("RECORDING".equals(type)) {
            Recording rec = s.recording(a, id);
            if (rec == null) throw new ApiError(404, "RECORDING_NOT_FOUND");
            p = prog(rec.programmeId);
            if (p.till > now) throw new ApiError(400, "LIVE_EPG_PROGRAMME_IS_NOT_AVAILABLE");
        } else {
            throw new ApiError(400, "UNSUPPORTED_CLIENT", "type", "UNSUPPORTED_TYPE");
        }
        Channel c = "LIVE".equals(type) ? channel(id) : p.ch;
        if (!a.devices.containsKey(uid)) throw new ApiError(400, "DEVICE_NOT_EXISTS");
        if (!paid(a, c)) throw new ApiError(400, "ITEM_NOT_PAID");
        if (blocked(a, p)) throw new ApiError(400, "LIVE_EPG_PROGRAMME_IS_BLOCKED_BY_PARENTAL_CONTROL");
        if (c.deviceLimit > 0) {
            Set<String> assigned = State.assigned(a, c.id);
            if (!assigned.contains(uid) && assigned.size() >= c.deviceLimit) throw new ApiError(400, "DEVICE_LIMIT_EXCEEDED");
            assigned.add(uid);
        }
        s.videoSessions.values().removeIf(v -> v.till + 60_000L < now || (v.accountId == a.id && v.deviceUid.equals(uid)));
        if (s.videoSessions.values().stream().filter(v -> v.accountId == a.id).count() >= a.maxStreams) {
            throw new ApiError(400, "SESSION_LIMIT_EXCEEDED");
        }
        State.VideoSession vs = new State.VideoSession();
        vs.id = UUID.randomUUID().toString().replace("-", "");
        vs.accountId = a.id;
        vs.deviceUid = uid;
        vs.productId = id;
        vs.type = type;
        vs.till = now + s.seedInt("videoSessionSeconds") * 1000L;
        s.videoSessions.put(vs.id, vs);
        JsonObject timeshift = "LIVE".equals(type) && c.timeshift && p != null ? obj("startTime", p.since / 1000, "start", date(p.since),
                "stopTime", p.till / 1000, "stop", date(p.till)) : null;
        JsonObject tracking = obj("sessionId", vs.id, "url", r.base() + "tracking/", "contentId", id,
                "customerId", s.seedInt("customerId"), "subscriberId", a.id, "customData", obj("contentType", type, "channel", c.title));
        return Reply.json(obj("bookmark", 0, "videoSession", obj("videoSessionId", vs.id, "now", now, "till", vs.till),
                "timeshift", timeshift, "displayRating", p != null && p.slot.rating > 0 ? p.slot.rating : null, "tracking", tracking));
    }

    State.VideoSession videoSession(Req r) {
        State.VideoSession v = s.videoSessions.get(r.m.group(1));
        if (v == null || v.accountId != r.account.id) throw new ApiError(404, "VIDEO_SESSION_NOT_FOUND");
        return v;
    }

    Reply pingVideo(Req r) {
        State.VideoSession v = videoSession(r);
        long now = now();
        v.till = now + s.seedInt("videoSessionSeconds") * 1000L;
        return Reply.json(obj("now", now, "till", v.till));
    }

    // ---- favourites ----

    Reply favourites(Req r) {
        JsonArray items = new JsonArray();
        for (Map.Entry<Integer, Long> f : r.account.favourites.entrySet()) {
            Channel c = s.channels.get(f.getKey());
            items.add(obj("item", live(r, c, single(s.current(c, now()))), "createdAt", date(f.getValue()), "modifiedAt", date(f.getValue())));
        }
        return Reply.json(obj("id", r.account.id, "type", "FAVOURITE", "title", "Ulubione", "items", items));
    }

    Reply addFavourite(Req r) {
        JsonObject b = r.json();
        if (!b.has("itemId")) throw new ApiError(400, "VALIDATION_ERROR", "itemId", "ITEM_ID_IS_REQUIRED");
        Channel c = channel(b.get("itemId").getAsInt());
        if (!r.account.favourites.containsKey(c.id)) r.account.favourites.put(c.id, now());
        return ok(null);
    }

    Reply deleteFavourite(Req r) {
        if (r.account.favourites.remove((int) r.qLong("itemId", -1)) == null) throw new ApiError(404, "BOOKMARK_NOT_FOUND");
        return ok(null);
    }

    // ---- devices ----

    Reply renameDevice(Req r) {
        String name = State.str(r.json(), "name");
        if (blank(name)) throw new ApiError(400, "VALIDATION_ERROR", "name", "NAME_IS_REQUIRED");
        Device d = r.account.devices.get(r.session.deviceUid);
        if (d == null) {
            if (deviceLimitReached(r.account, r.session.deviceUid)) throw new ApiError(400, "DEVICE_LIMIT_EXCEEDED");
            r.account.devices.put(r.session.deviceUid, d = newDevice(r));
        }
        d.name = name.trim();
        return ok(null);
    }

    /** This session's device, described by the API-DeviceInfo header ("agent;os;osVersion;maker;"). */
    Device newDevice(Req r) {
        String[] i = Arrays.copyOf(r.session.deviceInfo == null ? new String[0] : r.session.deviceInfo.split(";"), 4);
        return s.newDevice(r.session.deviceUid, i[0], i[1], i[2], i[3]);
    }

    String dropDevice(Req r, String uid) {
        if (uid == null || !r.account.devices.containsKey(uid)) throw new ApiError(404, "DEVICE_NOT_EXISTS");
        if (uid.equals(r.session.deviceUid)) throw new ApiError(400, "UNABLE_TO_DELETE_ACTIVE_DEVICE");
        Account a = r.account;
        a.devices.remove(uid);
        for (Set<String> l : a.assigned.values()) l.remove(uid);
        s.sessions.values().removeIf(x -> x.accountId == a.id && x.deviceUid.equals(uid));
        s.videoSessions.values().removeIf(v -> v.accountId == a.id && v.deviceUid.equals(uid));
        return uid;
    }

    Reply removeDevice(Req r) {
        return ok(dropDevice(r, r.q("uid")));
    }

    Reply toggleDevice(Req r) {
        JsonObject b = r.json();
        dropDevice(r, State.str(b, "uidOfDeviceToDelete"));
        Device d = r.account.devices.get(r.session.deviceUid);
        if (d == null) r.account.devices.put(r.session.deviceUid, d = newDevice(r));
        String name = State.str(b, "nameOfNewDevice");
        if (!blank(name)) d.name = name.trim();
        else if (d.name == null) d.name = blank(d.maker) ? "Urządzenie" : d.maker + " " + d.agent;
        return ok(null);
    }

    Reply unassignDevice(Req r) {
        if (!State.assigned(r.account, channel(r.pathInt(1)).id).remove(r.q("uid"))) throw new ApiError(404, "DEVICE_NOT_EXISTS");
        return ok(null);
    }

    // ---- set-top boxes ----

    JsonObject recording(Req r, Recording rec) {
        Prog p = s.programme(rec.programmeId);
        return obj("id", rec.id, "pending", rec.pending, "epg", programme(r, p), "recordingName", p.slot.title,
                "serviceName", p.ch.title, "startTime", date(p.since));
    }

    Reply stbs(Req r) {
        JsonArray a = new JsonArray();
        for (Stb b : r.account.stbs) a.add(obj("id", b.id, "externalUid", b.externalUid));
        return Reply.json(a);
    }

    Reply recordings(Req r) {
        for (Stb b : r.account.stbs) {
            if (b.id != r.pathInt(1)) continue;
            JsonArray a = new JsonArray();
            for (Recording rec : b.recordings.values()) a.add(recording(r, rec));
            return Reply.json(a);
        }
        throw new ApiError(404, "STB_NOT_FOUND");
    }

    void checkRecorderPin(Req r) {
        if (!r.account.recorderPin.equals(r.q("pin"))) throw new ApiError(400, "STB_INVALID_PIN", "pin", "INVALID_PIN");
    }

    Reply addRecording(Req r) {
        Account a = r.account;
        if (a.stbs.isEmpty()) throw new ApiError(400, "STB_NOT_FOUND");
        Prog p = prog(r.pathInt(1));
        if (!p.ch.recording) throw new ApiError(400, "STB_RECORDING_NOT_ALLOWED");
        if (!paid(a, p.ch)) throw new ApiError(400, "ITEM_NOT_PAID");
        if (p.till <= now()) throw new ApiError(400, "LIVE_EPG_PROGRAMME_IS_NOT_AVAILABLE");
        checkRecorderPin(r);
        Stb box = a.stbs.get(0);
        int overlapping = 0;
        for (Recording rec : box.recordings.values()) {
            Prog o = s.programme(rec.programmeId);
            if (rec.programmeId == p.id()) throw new ApiError(400, "STB_RECORDING_ALREADY_EXISTS");
            if (o.since < p.till && o.till > p.since) overlapping++;
        }
        if (overlapping >= box.tuners) throw new ApiError(400, "STB_RECORDING_CONFLICTS");
        Recording rec = new Recording();
        rec.id = s.nextId();
        rec.programmeId = p.id();
        rec.createdAt = now();
        box.recordings.put(rec.id, rec);
        return Reply.json(recording(r, rec));
    }

    Reply removeRecording(Req r) {
        int id = r.pathInt(1);
        if (s.recording(r.account, id) == null) throw new ApiError(404, "RECORDING_NOT_FOUND");
        checkRecorderPin(r);
        for (Stb b : r.account.stbs) b.recordings.remove(id);
        return ok(null);
    }

    // ---- parental control ----

    Reply enableAdultLock(Req r) {
        if (r.account.parentalPin == null) throw new ApiError(400, "SUBSCRIBER_PIN_NOT_SET");
        r.account.parentalControlEnabled = true;
        return ok(null);
    }

    Reply adultPin(Req r) {
        if (!r.account.parentalPin.equals(State.str(r.json(), "pin"))) throw new ApiError(400, "SUBSCRIBER_INVALID_PIN", "pin", "INVALID_PIN");
        r.account.parentalControlEnabled = false;
        return ok(null);
    }

    // ---- reminders ----

    JsonObject reminder(Req r, Reminder rem) {
        Prog p = s.programme(rem.programmeId);
        return obj("id", rem.id, "type", "REMINDER", "createdAt", date(rem.createdAt), "notifyAt", date(p.since - 5 * 60_000L),
                "data", programme(r, p));
    }

    Reminder reminderOf(Req r) {
        Reminder rem = r.account.reminders.get(r.pathInt(1));
        if (rem == null) throw new ApiError(404, "REMINDER_NOT_FOUND");
        return rem;
    }

    Reply reminders(Req r) {
        r.account.reminders.values().removeIf(rem -> s.programme(rem.programmeId).till < now() - DAY);
        JsonArray a = new JsonArray();
        for (Reminder rem : r.account.reminders.values()) a.add(reminder(r, rem));
        return Reply.json(a);
    }

    Reply addReminder(Req r) {
        Prog p = prog(r.pathInt(1));
        if (p.since <= now()) throw new ApiError(400, "LIVE_EPG_PROGRAMME_ALREADY_STARTED");
        for (Reminder rem : r.account.reminders.values()) {
            if (rem.programmeId == p.id()) throw new ApiError(400, "REMINDER_ALREADY_EXISTS");
        }
        Reminder rem = new Reminder();
        rem.id = s.nextId();
        rem.programmeId = p.id();
        rem.createdAt = now();
        r.account.reminders.put(rem.id, rem);
        return Reply.json(reminder(r, rem));
    }

    Reply deleteReminder(Req r) {
        return ok(r.account.reminders.remove(reminderOf(r).id));
    }
}
