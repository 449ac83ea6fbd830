package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A stand-in for the fleet-tracking web service, written from the app's own calls (the real one commands
 * tracking devices). An HTTPS server on 127.0.0.1 that answers from a seed data file and keeps what it is sent.
 * Sessions are PHPSESSID cookies set by POST /login.php. Other areas add endpoints with {@link #route}.
 */
public final class StandInServer {

    /** A logged-in user: the session id, the user's seed object and the seed object of the user's client. */
    public static final class Session {
        public final String id;
        public final JsonObject user;
        public final JsonObject client;

        Session(String id, JsonObject user, JsonObject client) {
            this.id = id;
            this.user = user;
            this.client = client;
        }
    }

    /** Answers one "METHOD /path"; query and form hold the decoded parameters. */
    public interface Handler {
        MockResponse handle(Session s, RecordedRequest r, Map<String, String> query, Map<String, String> form);
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Every certificate of this JVM's stand-ins, so each new trust store still trusts the earlier servers. */
    private static final Map<String, java.security.cert.X509Certificate> TRUSTED = new LinkedHashMap<>();

    private final JsonObject data;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixRoutes = new HashMap<>();
    private final Set<String> openRoutes = new HashSet<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandInServer(JsonObject data) {
        this.data = data;
        route("POST", "/login.php", (s, r, q, f) -> login(f));
        openRoutes.add("POST /login.php");
        CoreEndpoints.register(this);
        JobEndpoints.register(this);
        TripEndpoints.register(this);
        BackgroundEndpoints.register(this);
        AlertEndpoints.register(this);
        PlaceEndpoints.register(this);
        PoiEndpoints.register(this);
        DriverEndpoints.register(this);
        SettingsEndpoints.register(this);
        AssetEndpoints.register(this);
        AssetProfileEndpoints.register(this);
        FormEndpoints.register(this);
    }

    public static StandInServer start(File seedJson) throws IOException {
        return start(new String(Files.readAllBytes(seedJson.toPath()), StandardCharsets.UTF_8));
    }

    public static StandInServer start(String seedJsonText) throws IOException {
        StandInServer s = new StandInServer(JsonParser.parseString(seedJsonText).getAsJsonObject());
        s.listen();
        return s;
    }

    /** "127.0.0.1:port", the form the app stores a server in. */
    public String hostAndPort() {
        return "127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** Forgets every session: the next call of each client gets a 401 and must log in again. */
    public void expireSessions() {
        sessions.clear();
    }

    /** The live data (seed plus what was sent), e.g. for a test to check what the server kept. */
    public JsonObject data() {
        return data;
    }

    /** The client of the given code, or null. */
    public JsonObject client(String code) {
        for (JsonElement c : array(data, "clients")) {
            if (code.equals(str(c.getAsJsonObject(), "code"))) return c.getAsJsonObject();
        }
        return null;
    }

    /** Adds an endpoint that needs a session; path without query, e.g. route("GET", "/ajax/x.php", h). */
    public void route(String method, String path, Handler h) {
        routes.put(method + " " + path, h);
    }

    /** Adds an endpoint (needing a session) for every path that starts with prefix, e.g. "/images/x/picture_". */
    public void routePrefix(String method, String prefix, Handler h) {
        prefixRoutes.put(method + " " + prefix, h);
    }

    /** Adds an endpoint that needs no session. */
    public void openRoute(String method, String path, Handler h) {
        route(method, path, h);
        openRoutes.add(method + " " + path);
    }

    // ---- answers ----

    /** 200 {"success":true,"errorMsg":"","data":data}. */
    public static MockResponse ok(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("errorMsg", "");
        o.add("data", GSON.toJsonTree(data));
        return json(200, o);
    }

    /** code {"success":false,"errorMsg":message,"data":null}. */
    public static MockResponse fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("errorMsg", message);
        o.add("data", null);
        return json(code, o);
    }

    public static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }

    // ---- data helpers ----

    /** The array member of o, created empty when missing. */
    public static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** The object member of o, created empty when missing. */
    public static JsonObject object(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** One more than the highest "id" in items (1 for none): the id of a new item. */
    public static long nextId(JsonArray items) {
        long max = 0;
        for (JsonElement e : items) {
            JsonElement id = e.getAsJsonObject().get("id");
            if (id != null && !id.isJsonNull()) max = Math.max(max, id.getAsLong());
        }
        return max + 1;
    }

    // ---- sessions ----

    private MockResponse login(Map<String, String> form) {
        for (JsonElement ce : array(data, "clients")) {
            JsonObject client = ce.getAsJsonObject();
            for (JsonElement ue : array(client, "users")) {
                JsonObject user = ue.getAsJsonObject();
                boolean byPassword = form.containsKey("password")
                        && str(client, "code").equals(form.get("client"))
                        && str(user, "username").equals(form.get("username"))
                        && str(user, "password").equals(form.get("password"));
                boolean byToken = form.containsKey("token") && form.containsKey("refresh_token")
                        && array(user, "tokens").contains(GSON.toJsonTree(form.get("token")));
                if (byPassword || byToken) {
                    String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                    sessions.put(id, new Session(id, user, client));
                    return ok(null).addHeader("Set-Cookie", "PHPSESSID=" + id + "; Path=/");
                }
            }
        }
        return fail(401, "invalid credentials");
    }

    private Session session(RecordedRequest r) {
        String cookies = r.getHeader("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
        }
        return null;
    }

    // ---- transport ----

    private synchronized MockResponse dispatch(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String key = r.getMethod() + " " + url.encodedPath();
        Handler h = routes.get(key);
        for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
            if (h == null && key.startsWith(e.getKey())) h = e.getValue();
        }
        if (h == null) return fail(404, "no such endpoint: " + key);
        Session s = session(r);
        if (s == null && !openRoutes.contains(key)) return fail(401, "auth error");
        Map<String, String> query = new LinkedHashMap<>();
        for (String name : url.queryParameterNames()) query.put(name, url.queryParameter(name));
        Map<String, String> form = new LinkedHashMap<>();
        String type = r.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : r.getBody().clone().readUtf8().split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                form.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        try {
            return h.handle(s, r, query, form);
        } catch (RuntimeException e) {
            return fail(500, String.valueOf(e));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private void listen() throws IOException {
        HeldCertificate cert = new HeldCertificate.Builder()
                .commonName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        server.useHttps(serverCerts.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StandInServer.this.dispatch(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        trust(cert);
    }

    /** Writes a new PKCS12 trust store with all stand-in certificates and points the JVM's default trust at it. */
    private static synchronized void trust(HeldCertificate cert) throws IOException {
        TRUSTED.put("standin" + TRUSTED.size(), cert.certificate());
        char[] password = "standin".toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, password);
            for (Map.Entry<String, java.security.cert.X509Certificate> e : TRUSTED.entrySet()) {
                ks.setCertificateEntry(e.getKey(), e.getValue());
            }
            File file = File.createTempFile("standin-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                ks.store(out, password);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
