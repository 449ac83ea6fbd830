package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.nextId;
import static standin.StandInServer.object;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: one asset's
 * profile. Its status and edits (GET/POST ajax/vehicles.php: description, photo, status "vst", meters "vo" km and
 * "viot" seconds, "insurance_expiration" "yyyy-MM-dd"), its photo (GET /images/attribs/vehicle/picture_<id>,
 * kept with the drivers' pictures), its commands (GET ajax/commands.php, by "cmd"; GET ajax/cmdHist.php) and its
 * events (GET api/vehicle/<id>/location/history; GET ajax/app/tracker.php?cmd=getCustomEventReasons).
 * Seed, per client: "commands" (cmd_name, descr, icon), an asset's "cmds" (the names it takes),
 * "commandParams" (asset id -> command name -> [name, value, minv, maxv]), "commandHistory" (id, vehId, d, c,
 * u, and qAgo/sAgo seconds before the start, or q/s epoch seconds), "customEventReasons" (id, name,
 * description, icon_id, icon_color) and "assetEvents" (an asset's events besides its trips' points: vid,
 * secondsAgo, and the keys of an event). An event's reason id carries 1024 for a custom event.
 */
final class AssetProfileEndpoints {

    private static final String PICTURE_PATH = "/images/attribs/vehicle/picture_";
    private static final String EVENTS_PATH = "/api/vehicle/";
    /** A command's state in the history: waiting to be claimed by the tracker. */
    private static final int WAITING = -11;

    private AssetProfileEndpoints() {
    }

    static void register(StandInServer server) {
        settleDates(server.data());
        server.route("GET", "/ajax/vehicles.php", (s, r, q, f) -> "status".equals(q.get("cmd"))
                ? status(s.client, q.get("id")) : fail(400, "unknown cmd"));
        server.route("POST", "/ajax/vehicles.php", (s, r, q, f) -> "update".equals(q.get("cmd"))
                ? update(s.client, f) : fail(400, "unknown cmd"));
        server.routePrefix("GET", PICTURE_PATH, (s, r, q, f) -> DriverEndpoints.picture(s.client, r, PICTURE_PATH));
        server.route("GET", "/ajax/commands.php", (s, r, q, f) -> commands(s, q));
        server.route("GET", "/ajax/cmdHist.php", (s, r, q, f) -> ok(history(s.client, q.get("vehId"), q.get("pLen"))));
        server.routePrefix("GET", EVENTS_PATH, (s, r, q, f) -> events(s.client, r));
        server.route("GET", "/ajax/app/tracker.php", (s, r, q, f) -> "getCustomEventReasons".equals(q.get("cmd"))
                ? ok(array(s.client, "customEventReasons")) : fail(400, "unknown cmd"));
    }

    // ---- status and edits ----

    /** The keys of AssetStatus.getStatus: statId, stat, p, drv, con, vo, viot, insurance_expiration. */
    private static MockResponse status(JsonObject client, String id) {
        JsonObject asset = DriverEndpoints.byId(array(client, "assets"), id);
        if (asset == null) return fail(400, "unknown vehicle");
        JsonObject o = new JsonObject();
        long vst = asset.has("vst") && !asset.get("vst").isJsonNull() ? asset.get("vst").getAsLong() : 0;
        JsonObject vehicleStatus = DriverEndpoints.byId(array(client, "vehicleStatuses"), String.valueOf(vst));
        if (vehicleStatus != null) {
            o.addProperty("statId", vst);
            o.add("stat", vehicleStatus.get("name"));
        }
        o.addProperty("p", asset.has("p") && !asset.get("p").isJsonNull() ? str(asset, "p") : "");
        JsonObject driver = asset.has("drv") && !asset.get("drv").isJsonNull()
                ? DriverEndpoints.byId(array(client, "drivers"), str(asset, "drv")) : null;
        o.add("drv", driver == null ? JsonNull.INSTANCE : statusDriver(driver));
        o.addProperty("con", !asset.has("con") || asset.get("con").getAsBoolean());
        for (String key : new String[]{"vo", "viot", "insurance_expiration"}) {
            if (asset.has(key)) o.add(key, asset.get(key));
        }
        return ok(o);
    }

    /** A driver as the status carries it: "n" is "last, first". */
    private static JsonObject statusDriver(JsonObject d) {
        JsonObject o = new JsonObject();
        o.add("i", d.get("id"));
        o.addProperty("n", str(d, "ln") + ", " + str(d, "fn"));
        for (String key : new String[]{"m", "p", "l", "e", "ib"}) {
            if (d.has(key) && !d.get(key).isJsonNull()) o.add(key, d.get(key));
        }
        return o;
    }

    /** Form id plus any of desc, picture (base64 JPEG), vst, odo (km), horo (hours), insurance_expiration. */
    private static MockResponse update(JsonObject client, Map<String, String> f) {
        JsonObject asset = DriverEndpoints.byId(array(client, "assets"), f.get("id"));
        if (asset == null) return fail(400, "unknown vehicle");
        if (f.containsKey("vst")
                && DriverEndpoints.byId(array(client, "vehicleStatuses"), f.get("vst")) == null) {
            return fail(400, "unknown status");
        }
        Double odo = meter(f.get("odo"));
        Double horo = meter(f.get("horo"));
        if ((f.containsKey("odo") && odo == null) || (f.containsKey("horo") && horo == null)) {
            return fail(400, "a meter must be a number of zero or more");
        }
        String insurance = f.get("insurance_expiration");
        if (insurance != null) {
            try {
                LocalDate.parse(insurance);
            } catch (DateTimeParseException e) {
                return fail(400, "insurance_expiration is not yyyy-MM-dd");
            }
        }
        String pictureId = null;
        if (f.containsKey("picture")) {
            pictureId = DriverEndpoints.storePicture(client, f.get("picture"));
            if (pictureId == null) return fail(400, "picture is not base64");
            asset.addProperty("p", pictureId);
        }
        if (f.containsKey("desc")) asset.addProperty("desc", f.get("desc"));
        if (f.containsKey("vst")) asset.addProperty("vst", Long.parseLong(f.get("vst")));
        if (odo != null) asset.addProperty("vo", odo);
        if (horo != null) asset.addProperty("viot", horo * 3600);
        if (insurance != null) asset.addProperty("insurance_expiration", insurance);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("errorMsg", "");
        if (pictureId != null) answer.addProperty("imageID", pictureId);
        return StandInServer.json(200, answer);
    }

    private static Double meter(String value) {
        if (value == null) return null;
        try {
            double v = Double.parseDouble(value);
            return v >= 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- commands ----

    private static MockResponse commands(StandInServer.Session s, Map<String, String> q) {
        JsonObject asset = DriverEndpoints.byId(array(s.client, "assets"), q.get("vehId"));
        if (asset == null) return fail(400, "unknown vehicle");
        switch (q.getOrDefault("cmd", "")) {
            case "list": {
                JsonArray list = new JsonArray();
                for (JsonElement name : array(asset, "cmds")) {
                    JsonObject command = command(s.client, name.getAsString());
                    if (command != null) list.add(command);
                }
                return ok(list);
            }
            case "params":
                return ok(params(s.client, asset, q.get("name")));
            case "send":
                return send(s, asset, q);
            default:
                return fail(400, "unknown cmd");
        }
    }

    /**
     * Queues a command the asset takes; a parameter it has bounds for must lie within them and becomes its
     * value.
     */
    private static MockResponse send(StandInServer.Session s, JsonObject asset, Map<String, String> q) {
        String name = q.get("name");
        JsonObject command = command(s.client, name);
        if (command == null || !array(asset, "cmds").contains(new com.google.gson.JsonPrimitive(name))) {
            return fail(400, "the vehicle does not take this command");
        }
        JsonArray params = params(s.client, asset, name);
        for (JsonElement pe : params) {
            JsonObject param = pe.getAsJsonObject();
            String sent = q.get(str(param, "name"));
            if (sent == null || !param.has("minv")) continue;
            long value;
            try {
                value = Long.parseLong(sent);
            } catch (NumberFormatException e) {
                return fail(400, str(param, "name") + " is not a number");
            }
            if (value < param.get("minv").getAsLong() || value > param.get("maxv").getAsLong()) {
                return fail(400, str(param, "name") + " is out of range");
            }
        }
        for (JsonElement pe : params) {
            JsonObject param = pe.getAsJsonObject();
            String sent = q.get(str(param, "name"));
            if (sent != null && param.has("minv")) param.addProperty("value", Long.parseLong(sent));
        }
        JsonArray history = array(s.client, "commandHistory");
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId(history));
        entry.add("vehId", asset.get("id"));
        entry.add("d", command.get("descr"));
        entry.addProperty("c", WAITING);
        entry.addProperty("u", str(s.user, "fullName"));
        entry.addProperty("q", System.currentTimeMillis() / 1000);
        entry.addProperty("s", 0);
        history.add(entry);
        JsonObject data = new JsonObject();
        data.add("id", entry.get("id"));
        return ok(data);
    }

    private static JsonObject command(JsonObject client, String name) {
        for (JsonElement e : array(client, "commands")) {
            if (e.getAsJsonObject().get("cmd_name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The asset's parameters of one command (kept, so sent values show next time); empty when it has none. */
    private static JsonArray params(JsonObject client, JsonObject asset, String name) {
        return array(object(object(client, "commandParams"), asset.get("id").getAsString()), name == null ? "" : name);
    }

    /** The asset's commands, newest first, at most pLen, as {i, d, c, u, q, s}. */
    private static JsonArray history(JsonObject client, String vehId, String pLen) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement e : array(client, "commandHistory")) {
            if (e.getAsJsonObject().get("vehId").getAsString().equals(vehId)) entries.add(e.getAsJsonObject());
        }
        entries.sort((a, b) -> Long.compare(b.get("q").getAsLong(), a.get("q").getAsLong()));
        int limit = pLen == null ? entries.size() : Math.min(entries.size(), Integer.parseInt(pLen));
        JsonArray out = new JsonArray();
        for (JsonObject e : entries.subList(0, limit)) {
            JsonObject o = new JsonObject();
            o.add("i", e.get("id"));
            for (String key : new String[]{"d", "c", "u", "q", "s"}) o.add(key, e.get(key));
            out.add(o);
        }
        return out;
    }

    // ---- events ----

    /**
     * GET api/vehicle/<id>/location/history: the asset's events (its trips' points and its "assetEvents") up to
     * "up_to" (ISO date-time, UTC), newest first, one page. The app's path repeats the query keys, so the last
     * value of each counts.
     */
    private static MockResponse events(JsonObject client, RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String[] parts = url.encodedPath().substring(EVENTS_PATH.length()).split("/");
        if (parts.length != 3 || !"location".equals(parts[1]) || !"history".equals(parts[2])) {
            return fail(404, "no such endpoint");
        }
        String vid = parts[0];
        long upTo = Long.MAX_VALUE;
        String upToText = last(url, "up_to");
        if (upToText != null && !upToText.isEmpty()) {
            upTo = java.time.Instant.parse(upToText).getEpochSecond();
        }
        int pageSize = Integer.parseInt(orDefault(last(url, "page_size"), "50"));
        int pageNum = Integer.parseInt(orDefault(last(url, "page_num"), "0"));

        List<JsonObject> events = new ArrayList<>();
        for (JsonElement te : array(client, "trips")) {
            JsonObject trip = te.getAsJsonObject();
            if (!vid.equals(str(trip, "vid"))) continue;
            for (JsonElement pe : array(trip, "points")) {
                JsonObject p = pe.getAsJsonObject();
                JsonObject e = new JsonObject();
                e.add("id", p.get("id"));
                e.add("y", p.get("y"));
                e.add("x", p.get("x"));
                e.add("date", p.get("d"));
                e.add("speed", p.get("s"));
                e.add("trip_id", trip.get("id"));
                e.addProperty("place", orDefault(str(p, "p"), ""));
                e.add("heading", p.get("h"));
                e.addProperty("num_alert_events", p.has("nae") ? p.get("nae").getAsInt() : 0);
                e.addProperty("stopDuration", p.has("sd") ? p.get("sd").getAsLong() : 0);
                JsonObject reason = new JsonObject();
                reason.add("id", p.get("r"));
                reason.addProperty("label", orDefault(str(p, "reason_label"), ""));
                e.add("reason", reason);
                events.add(e);
            }
        }
        for (JsonElement ee : array(client, "assetEvents")) {
            if (vid.equals(str(ee.getAsJsonObject(), "vid"))) events.add(ee.getAsJsonObject());
        }
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject e : events) {
            if (e.has("date") && !e.get("date").isJsonNull() && e.get("date").getAsLong() <= upTo) shown.add(e);
        }
        shown.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = pageNum * pageSize; i < Math.min(shown.size(), (pageNum + 1) * pageSize); i++) {
            page.add(shown.get(i));
        }
        return ok(page);
    }

    private static String last(HttpUrl url, String name) {
        List<String> values = url.queryParameterValues(name);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    private static String orDefault(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /** "qAgo"/"sAgo" of the command history and "secondsAgo" of the events become epoch seconds at start. */
    private static void settleDates(JsonObject data) {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement c : array(data, "clients")) {
            for (JsonElement he : array(c.getAsJsonObject(), "commandHistory")) {
                JsonObject h = he.getAsJsonObject();
                if (h.has("qAgo")) h.addProperty("q", now - h.remove("qAgo").getAsLong());
                if (h.has("sAgo")) h.addProperty("s", now - h.remove("sAgo").getAsLong());
                if (!h.has("s")) h.addProperty("s", 0);
            }
            for (JsonElement ee : array(c.getAsJsonObject(), "assetEvents")) {
                JsonObject e = ee.getAsJsonObject();
                if (e.has("secondsAgo")) e.addProperty("date", now - e.remove("secondsAgo").getAsLong());
            }
        }
    }
}
