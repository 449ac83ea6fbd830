package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.nextId;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: places
 * (ajax/namedPlaces.php) and POI groups (ajax/namedPlaceGroups.php), by "cmd". A client's seed "places" hold
 * the places with the keys of ReferencePoint.getReferencePointFromApi, "placeGroups" the groups {id, name,
 * color, deactivated}. A deleted group stays as deactivated, so a sync with changed_since (ms) learns of it.
 */
final class PlaceEndpoints {

    private PlaceEndpoints() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/ajax/namedPlaces.php", (s, r, q, f) -> getPlaces(s, q));
        server.route("POST", "/ajax/namedPlaces.php", (s, r, q, f) -> postPlace(s, q, f));
        server.route("GET", "/ajax/namedPlaceGroups.php", (s, r, q, f) -> "list".equals(q.get("cmd"))
                ? ok(groupList(s, q.get("changed_since"))) : fail(400, "unknown cmd: " + q.get("cmd")));
        server.route("POST", "/ajax/namedPlaceGroups.php", (s, r, q, f) -> postGroup(s, q, f));
    }

    /** The "crpt" preference: {groupId: {n, c, pc}} of the active groups. */
    static JsonObject poiGroupPrefs(JsonObject client) {
        JsonObject crpt = new JsonObject();
        for (JsonElement g : groupList(client, null)) {
            JsonObject group = g.getAsJsonObject();
            if (group.get("deactivated").getAsInt() != 0) continue;
            JsonObject o = new JsonObject();
            o.add("n", group.get("name"));
            o.add("c", group.get("color"));
            o.add("pc", group.get("place_cnt"));
            crpt.add(str(group, "id"), o);
        }
        return crpt;
    }

    private static MockResponse getPlaces(StandInServer.Session s, Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        switch (cmd) {
            case "search": {
                String hint = q.getOrDefault("hint", "").trim().toLowerCase(Locale.ROOT);
                return ok(places(s, p -> String.valueOf(str(p, "name")).toLowerCase(Locale.ROOT).contains(hint)));
            }
            case "get": {
                JsonObject place = find(array(s.client, "places"), q.get("id"));
                return place == null ? fail(404, "no such place") : ok(place);
            }
            case "list":
                return ok(places(s, p -> same(p, "group_id", q.get("group_id"))));
            case "area": {
                double minX = num(q, "min_x"), minY = num(q, "min_y"), maxX = num(q, "max_x"), maxY = num(q, "max_y");
                return ok(places(s, p -> {
                    double x = p.get("x").getAsDouble(), y = p.get("y").getAsDouble();
                    return x >= minX && x <= maxX && y >= minY && y <= maxY;
                }));
            }
            default:
                return fail(400, "unknown cmd: " + cmd);
        }
    }

    private static MockResponse postPlace(StandInServer.Session s, Map<String, String> q, Map<String, String> f) {
        String cmd = q.getOrDefault("cmd", "");
        JsonArray places = array(s.client, "places");
        switch (cmd) {
            case "create": {
                JsonObject p = new JsonObject();
                p.addProperty("id", nextId(places));
                p.addProperty("name", f.get("name"));
                p.addProperty("type", (int) num(f, "type"));
                p.addProperty("x", num(f, "x"));
                p.addProperty("y", num(f, "y"));
                p.addProperty("radius", (int) Math.round(num(f, "radius")));
                p.addProperty("use_as_address", (int) num(f, "use_as_address"));
                p.addProperty("contact", f.getOrDefault("contact", ""));
                p.addProperty("corners", f.getOrDefault("corners", ""));
                p.add("group_id", groupId(f));
                p.add("custom_fields", new JsonObject());
                places.add(p);
                return ok(p);
            }
            case "update": {
                JsonObject p = find(places, f.get("id"));
                if (p == null) return fail(404, "no such place");
                if (f.containsKey("name")) p.addProperty("name", f.get("name"));
                if (f.containsKey("contact")) p.addProperty("contact", f.get("contact"));
                if (f.containsKey("use_as_address")) p.addProperty("use_as_address", (int) num(f, "use_as_address"));
                if (f.containsKey("group_id")) p.add("group_id", groupId(f));
                return ok(null);
            }
            case "delete": {
                JsonObject p = find(places, f.get("id"));
                if (p == null) return fail(404, "no such place");
                places.remove(p);
                return ok(null);
            }
            default:
                return fail(400, "unknown cmd: " + cmd);
        }
    }

    private static MockResponse postGroup(StandInServer.Session s, Map<String, String> q, Map<String, String> f) {
        String cmd = q.getOrDefault("cmd", "");
        JsonArray groups = array(s.client, "placeGroups");
        long now = System.currentTimeMillis();
        switch (cmd) {
            case "create": {
                JsonObject g = new JsonObject();
                g.addProperty("id", nextId(groups));
                g.addProperty("name", f.get("name"));
                g.addProperty("color", f.getOrDefault("color", "#000000"));
                g.addProperty("deactivated", 0);
                g.addProperty("changed", now);
                groups.add(g);
                JsonObject answer = new JsonObject();
                answer.add("id", g.get("id"));
                answer.add("name", g.get("name"));
                answer.add("color", g.get("color"));
                return ok(answer);
            }
            case "update":
            case "delete": {
                JsonObject g = find(groups, f.get("id"));
                if (g == null || g.get("deactivated").getAsInt() != 0) return fail(404, "no such group");
                if (cmd.equals("delete")) {
                    g.addProperty("deactivated", 1);
                } else {
                    if (f.containsKey("name")) g.addProperty("name", f.get("name"));
                    if (f.containsKey("color")) g.addProperty("color", f.get("color"));
                }
                g.addProperty("changed", now);
                return ok(null);
            }
            default:
                return fail(400, "unknown cmd: " + cmd);
        }
    }

    private static JsonArray groupList(StandInServer.Session s, String changedSince) {
        return groupList(s.client, changedSince);
    }

    /** The groups {id, name, color, place_cnt, deactivated}, only those changed since changedSince (ms) if given. */
    private static JsonArray groupList(JsonObject client, String changedSince) {
        long since = changedSince == null || changedSince.isEmpty() ? -1 : Long.parseLong(changedSince);
        JsonArray out = new JsonArray();
        for (JsonElement e : array(client, "placeGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (since >= 0 && (!g.has("changed") || g.get("changed").getAsLong() < since)) continue;
            int count = 0;
            for (JsonElement p : array(client, "places")) {
                if (same(p.getAsJsonObject(), "group_id", str(g, "id"))) count++;
            }
            JsonObject o = new JsonObject();
            o.add("id", g.get("id"));
            o.add("name", g.get("name"));
            o.add("color", g.get("color"));
            o.addProperty("place_cnt", count);
            o.addProperty("deactivated", g.has("deactivated") ? g.get("deactivated").getAsInt() : 0);
            out.add(o);
        }
        return out;
    }

    private static JsonArray places(StandInServer.Session s, Predicate<JsonObject> match) {
        JsonArray out = new JsonArray();
        for (JsonElement p : array(s.client, "places")) {
            if (match.test(p.getAsJsonObject())) out.add(p);
        }
        return out;
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (same(e.getAsJsonObject(), "id", id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean same(JsonObject o, String key, String value) {
        return value != null && o.has(key) && !o.get(key).isJsonNull() && value.equals(o.get(key).getAsString());
    }

    /** group_id of the form; none or negative is no group (null). */
    private static JsonElement groupId(Map<String, String> f) {
        String v = f.get("group_id");
        if (v == null || v.isEmpty() || Long.parseLong(v) < 0) return JsonNull.INSTANCE;
        return StandInServer.GSON.toJsonTree(Long.parseLong(v));
    }

    private static double num(Map<String, String> m, String key) {
        String v = m.get(key);
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
    }
}
