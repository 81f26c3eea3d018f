// Stand-in for the operator's REST API server (the app's ApiConnector endpoints, playlists, stream
// manifests and segments, tracking beacons and images), on the JDK's HTTP server, state in memory.
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    static final class Route {
        final String method;
        final Pattern pattern;
        final boolean api, auth;
        final Handler handler;

        Route(String method, String regex, boolean api, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.api = api;
            this.auth = auth;
            this.handler = handler;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement e) {
            return json(200, e);
        }
    }

    /** An error reply in the body the app's ApiException parses: code plus per-field codes. */
    static final class ApiError extends RuntimeException {
        final Reply reply;

        ApiError(int status, String code, String... fieldCodes) {
            super(code);
            JsonArray errors = new JsonArray();
            for (int i = 0; i + 1 < fieldCodes.length; i += 2) errors.add(obj("field", fieldCodes[i], "code", fieldCodes[i + 1]));
            reply = Reply.json(status, obj("code", code, "errors", errors));
        }
    }

    static final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] body;
        Matcher m;
        State.Session session;
        State.Account account;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = dec(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : dec(pair.substring(eq + 1));
                    if (!query.containsKey(k)) query.put(k, new ArrayList<>());
                    query.get(k).add(v);
                }
            }
            body = readAll(ex.getRequestBody());
        }

        String q(String name) {
            List<String> l = query.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        List<String> qs(String name) {
            List<String> l = query.get(name);
            return l == null ? Collections.<String>emptyList() : l;
        }

        long qLong(String name, long def) {
            try {
                return q(name) == null ? def : Long.parseLong(q(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "VALIDATION_ERROR", name, "NOT_A_NUMBER");
            }
        }

        int pathInt(int group) {
            return Integer.parseInt(m.group(group));
        }

        JsonObject json() {
            try {
                JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "MALFORMED_REQUEST");
            }
        }

        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            return "http://" + host + "/";
        }

        static String dec(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }
    }

    private final State state;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();

    static {
        // answers go out at once, not held back by Nagle's algorithm against the client's delayed ACK (40 ms a request)
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private ApiStubServer(State state, int port) throws IOException {
        this.state = state;
        // Only the loopback address is bound, so unlike the operator's server, this stub can be
        // reached only from the same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        new Api(state, this).register();
        new Media(state, this).register();
    }

    void route(String method, String regex, boolean api, boolean auth, Handler h) {
        routes.add(new Route(method, regex, api, auth, h));
    }

    public static ApiStubServer start(int port) {
        return start(port, findSeed());
    }

    public static ApiStubServer start(int port, Path seed) {
        try {
            ApiStubServer s = new ApiStubServer(new State(seed), port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("api stub failed to start: " + e, e);
        }
    }

    /** seed.json beside src/, searched upwards from where the classes were loaded, else under the working dir. */
    static Path findSeed() {
        try {
            File f = new File(ApiStubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; f != null; f = f.getParentFile()) {
                for (String c : new String[]{"seed.json", "stubs/server/seed.json"}) {
                    if (new File(f, c).isFile()) return new File(f, c).toPath();
                }
            }
        } catch (Exception ignored) {
            // fall back to the working dir
        }
        Path p = Paths.get("stubs", "server", "seed.json");
        return Files.isRegularFile(p) ? p : Paths.get("seed.json");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public State state() {
        return state;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (state) {
                if (state.requestLog.size() >= 10_000) state.requestLog.remove(0);
                state.requestLog.add(r.method + " " + r.path);
                reply = dispatch(r);
            }
        } catch (ApiError e) {
            reply = e.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = new ApiError(500, "GENERIC_ERROR").reply;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            r.m = m;
            if (route.api && !"ANDROID".equals(r.q("platform"))) throw new ApiError(400, "UNSUPPORTED_CLIENT");
            if (route.auth) {
                String token = r.ex.getRequestHeaders().getFirst("API-Authentication");
                r.session = token == null ? null : state.sessions.get(token);
                if (r.session == null) throw new ApiError(401, "NOT_AUTHORIZED");
                r.account = state.accounts.get(r.session.accountId);
            }
            return route.handler.handle(r);
        }
        throw pathKnown ? new ApiError(405, "METHOD_NOT_ALLOWED") : new ApiError(404, "NOT_FOUND");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A JSON object from name/value pairs; values are JSON elements, numbers, booleans, strings or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object i : items) a.add(el(i));
        return a;
    }

    static JsonElement el(Object v) {
        return v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE
                : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                : new JsonPrimitive(v.toString());
    }

    public static void main(String[] args) {
        ApiStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening on " + s.baseUrl());
    }
}
