package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.object;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the drivers
 * (GET api/drivers), their vehicles and profile edits (POST ajax/drivers.php, by "cmd") and their photos
 * (GET /images/attribs/driver/picture_<id>). A client's seed "drivers" hold id, fn, ln, l, le ("yyyy-MM-dd"
 * or null), m, p (picture id), e, ib, deactivated; a driver's vehicle is the asset whose "drv" is the driver.
 * Pictures (base64 JPEGs) are kept in the client's "pictures" by id; the users' photos share them.
 */
final class DriverEndpoints {

    private static final String PICTURE_PATH = "/images/attribs/driver/picture_";

    private DriverEndpoints() {
    }

    static void register(StandInServer server) {
        for (JsonElement c : array(server.data(), "clients")) syncDriverNames(c.getAsJsonObject());
        server.route("GET", "/api/drivers", (s, r, q, f) -> ok(drivers(s.client)));
        server.route("POST", "/ajax/drivers.php", (s, r, q, f) -> post(s, q, f));
        server.routePrefix("GET", PICTURE_PATH, (s, r, q, f) -> picture(s.client, r, PICTURE_PATH));
    }

    private static JsonArray drivers(JsonObject client) {
        JsonArray list = new JsonArray();
        for (JsonElement e : array(client, "drivers")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject vehicle = assetOf(client, d.get("id").getAsLong());
            JsonObject o = new JsonObject();
            o.add("i", d.get("id"));
            for (String key : new String[]{"fn", "ln", "l", "m", "p", "e", "ib"}) o.add(key, orNull(d, key));
            String le = str(d, "le");
            if (le == null) o.addProperty("le", false);
            else o.addProperty("le", LocalDate.parse(le).atStartOfDay(ZoneOffset.UTC).toEpochSecond());
            o.add("vi", vehicle == null ? JsonNull.INSTANCE : vehicle.get("id"));
            o.add("vd", vehicle == null ? JsonNull.INSTANCE : vehicle.get("desc"));
            o.addProperty("deactivated", d.has("deactivated") ? d.get("deactivated").getAsInt() : 0);
            list.add(o);
        }
        return list;
    }

    private static MockResponse post(StandInServer.Session s, Map<String, String> q, Map<String, String> f) {
        switch (q.getOrDefault("cmd", "")) {
            case "assign": {
                JsonObject asset = byId(array(s.client, "assets"), f.get("vehId"));
                JsonObject driver = byId(array(s.client, "drivers"), f.get("drvId"));
                if (asset == null || driver == null) return fail(400, "unknown vehicle or driver");
                JsonObject previous = assetOf(s.client, driver.get("id").getAsLong());
                if (previous != null) previous.add("drv", JsonNull.INSTANCE);
                asset.add("drv", driver.get("id"));
                return ok(null);
            }
            case "unassign": {
                JsonObject asset = byId(array(s.client, "assets"), f.get("vehId"));
                if (asset == null) return fail(400, "unknown vehicle");
                asset.add("drv", JsonNull.INSTANCE);
                return ok(null);
            }
            case "update":
                return update(s.client, byId(array(s.client, "drivers"), q.get("id")), f);
            default:
                return fail(400, "unknown cmd");
        }
    }

    /** Either the profile fields (fn, ln, m, l, le as "yyyy-MM-dd") or a new "picture". */
    private static MockResponse update(JsonObject client, JsonObject driver, Map<String, String> f) {
        if (driver == null) return fail(400, "unknown driver");
        if (f.containsKey("picture")) {
            String id = storePicture(client, f.get("picture"));
            if (id == null) return fail(400, "picture is not base64");
            driver.addProperty("p", id);
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.addProperty("errorMsg", "");
            answer.addProperty("imageID", id);
            return StandInServer.json(200, answer);
        }
        String le = f.get("le");
        if (isBlank(f.get("fn")) || isBlank(f.get("ln"))) return fail(400, "fn and ln are required");
        try {
            if (le != null && !le.isEmpty()) LocalDate.parse(le);
        } catch (DateTimeParseException e) {
            return fail(400, "le is not yyyy-MM-dd");
        }
        for (String key : new String[]{"fn", "ln", "m", "l"}) {
            if (f.containsKey(key)) driver.addProperty(key, f.get(key));
        }
        if (le != null) driver.addProperty("le", le.isEmpty() ? null : le);
        syncDriverNames(client);
        return ok(null);
    }

    /** The client's prefs "drvs" name every driver as "fn ln". */
    private static void syncDriverNames(JsonObject client) {
        if (!client.has("drivers")) return;
        JsonObject names = new JsonObject();
        for (JsonElement e : array(client, "drivers")) {
            JsonObject d = e.getAsJsonObject();
            names.addProperty(d.get("id").getAsString(), str(d, "fn") + " " + str(d, "ln"));
        }
        object(client, "prefs").add("drvs", names);
    }

    // ---- pictures, shared with the users' photos ----

    /** Keeps a base64 JPEG under a new picture id, returned; null when the text is not base64. */
    static String storePicture(JsonObject client, String base64) {
        try {
            if (base64 == null || Base64.getMimeDecoder().decode(base64).length == 0) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        JsonObject pictures = object(client, "pictures");
        long max = 0;
        for (String key : pictures.keySet()) max = Math.max(max, Long.parseLong(key));
        String id = String.valueOf(max + 1);
        pictures.addProperty(id, base64);
        return id;
    }

    /** The JPEG whose id follows prefix in the request's path (a thumbnail is the same picture). */
    static MockResponse picture(JsonObject client, RecordedRequest r, String prefix) {
        String id = r.getRequestUrl().encodedPath().substring(prefix.length());
        String base64 = str(object(client, "pictures"), id);
        if (base64 == null) return fail(404, "no such picture");
        return new MockResponse().setHeader("Content-Type", "image/jpeg")
                .setBody(new Buffer().write(Base64.getMimeDecoder().decode(base64)));
    }

    // ---- helpers ----

    /** The asset whose driver this is, or null. */
    private static JsonObject assetOf(JsonObject client, long driverId) {
        for (JsonElement e : array(client, "assets")) {
            JsonElement drv = e.getAsJsonObject().get("drv");
            if (drv != null && !drv.isJsonNull() && drv.getAsLong() == driverId) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject byId(JsonArray items, String id) {
        if (id == null) return null;
        for (JsonElement e : items) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonElement orNull(JsonObject o, String key) {
        return o.has(key) ? o.get(key) : JsonNull.INSTANCE;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
