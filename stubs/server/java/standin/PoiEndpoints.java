package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.nextId;
import static standin.StandInServer.object;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the POI API the
 * POI library and the POI download use (api/pois, api/poi, api/poi/custom-fields-schema, api/address). It works on
 * the same client data as PlaceEndpoints: "places" (keys of ReferencePoint.getReferencePointFromApi) and
 * "placeGroups"; "poiCustomFieldsSchema" is the client's schema of custom fields. A place's "changed" is when it
 * was last created or edited here (epoch seconds); places without one count as changed when the server started.
 */
final class PoiEndpoints {

    private static final String POI_PATH = "/api/poi/";
    private static final String ADDRESS_PATH = "/api/address/";

    private PoiEndpoints() {
    }

    static void register(StandInServer server) {
        long started = System.currentTimeMillis() / 1000;
        server.route("GET", "/api/pois", (s, r, q, f) -> ok(pois(s.client, q, started)));
        server.route("GET", "/api/poi/custom-fields-schema", (s, r, q, f) -> ok(object(s.client, "poiCustomFieldsSchema")));
        server.routePrefix("GET", POI_PATH, (s, r, q, f) -> {
            JsonObject place = find(s.client, idOf(r, POI_PATH));
            return place == null ? fail(404, "no such poi") : ok(singlePoi(place));
        });
        server.route("POST", "/api/poi", (s, r, q, f) -> {
            JsonArray places = array(s.client, "places");
            JsonObject place = new JsonObject();
            place.addProperty("id", nextId(places));
            write(place, f);
            places.add(place);
            return ok(apiPoi(place, started));
        });
        server.routePrefix("PUT", POI_PATH, (s, r, q, f) -> {
            JsonObject place = find(s.client, idOf(r, POI_PATH));
            if (place == null) return fail(404, "no such poi");
            write(place, f);
            return ok(apiPoi(place, started));
        });
        server.routePrefix("GET", ADDRESS_PATH, (s, r, q, f) -> {
            String[] latLng = idOf(r, ADDRESS_PATH).split("/");
            if (latLng.length != 2) return fail(400, "expected /api/address/{latitude}/{longitude}");
            return ok(address(s.client, Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        });
    }

    /**
     * One page (page_size, page_num from 0) of the places in the keys of ApiPoi; with changed_since (seconds)
     * only those changed since then, deactivated ones included, else only the active ones.
     */
    private static JsonArray pois(JsonObject client, Map<String, String> q, long started) {
        int pageSize = Integer.parseInt(q.getOrDefault("page_size", "1000"));
        int page = Integer.parseInt(q.getOrDefault("page_num", "0"));
        String since = q.get("changed_since");
        JsonArray matching = new JsonArray();
        for (JsonElement e : array(client, "places")) {
            JsonObject place = e.getAsJsonObject();
            if (since == null ? deactivated(place) : changed(place, started) < Long.parseLong(since)) continue;
            matching.add(apiPoi(place, started));
        }
        JsonArray out = new JsonArray();
        for (int i = page * pageSize; i < Math.min(matching.size(), (page + 1) * pageSize); i++) out.add(matching.get(i));
        return out;
    }

    /** A place in the keys of ApiPoi (and the long keys it was stored with). */
    private static JsonObject apiPoi(JsonObject place, long started) {
        JsonObject o = place.deepCopy();
        o.addProperty("is_round", corners(place).isEmpty() ? 1 : 0);
        o.addProperty("area", place.has("area") ? place.get("area").getAsDouble() : area(place));
        o.addProperty("deactivated", deactivated(place) ? 1 : 0);
        if (!o.has("remote_id")) o.add("remote_id", JsonNull.INSTANCE);
        o.addProperty("useAsAddress", num(place, "use_as_address") != 0);
        o.addProperty("changed", changed(place, started));
        if (!o.has("group_id") || o.get("group_id").isJsonNull()) o.addProperty("group_id", 0);
        return o;
    }

    /** A place in the keys of the POI library's Poi, for api/poi/{id}, next to the ApiPoi keys. */
    private static JsonObject singlePoi(JsonObject place) {
        JsonObject o = apiPoi(place, 0);
        o.addProperty("localId", 0);
        o.add("serverId", place.get("id"));
        o.add("latitude", place.get("y"));
        o.add("longitude", place.get("x"));
        o.addProperty("isRound", corners(place).isEmpty());
        o.add("localGroupId", JsonNull.INSTANCE);
        o.add("serverGroupId", place.has("group_id") ? place.get("group_id") : JsonNull.INSTANCE);
        o.add("remoteId", o.get("remote_id"));
        JsonObject fields = new JsonObject();
        if (place.has("custom_fields") && place.get("custom_fields").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : place.getAsJsonObject("custom_fields").entrySet()) {
                fields.addProperty(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        o.add("customFields", fields);
        return o;
    }

    /** Stores the form of POST/PUT api/poi (ReferencePoint.values) into the place. */
    private static void write(JsonObject place, Map<String, String> f) {
        if (f.containsKey("name")) place.addProperty("name", f.get("name"));
        if (f.containsKey("type")) place.addProperty("type", Integer.parseInt(f.get("type")));
        if (f.containsKey("x")) place.addProperty("x", Double.parseDouble(f.get("x")));
        if (f.containsKey("y")) place.addProperty("y", Double.parseDouble(f.get("y")));
        if (f.containsKey("radius")) place.addProperty("radius", (int) Math.round(Double.parseDouble(f.get("radius"))));
        if (f.containsKey("use_as_address")) {
            String v = f.get("use_as_address");
            place.addProperty("use_as_address", "true".equalsIgnoreCase(v) || "1".equals(v) ? 1 : 0);
        }
        place.addProperty("contact", f.getOrDefault("contact", ""));
        place.addProperty("corners", f.getOrDefault("corners", ""));
        String group = f.get("group_id");
        if (group == null || group.isEmpty() || Long.parseLong(group) < 0) place.add("group_id", JsonNull.INSTANCE);
        else place.addProperty("group_id", Long.parseLong(group));
        if (f.containsKey("custom_fields")) {
            place.add("custom_fields", com.google.gson.JsonParser.parseString(f.get("custom_fields")));
        } else if (!place.has("custom_fields")) {
            place.add("custom_fields", new JsonObject());
        }
        place.addProperty("changed", System.currentTimeMillis() / 1000);
    }

    /**
     * The address of a point: the name of the nearest place within 500 m that is used as an address, else the
     * "place" of the nearest asset within 500 m, else the coordinates.
     */
    private static String address(JsonObject client, double lat, double lng) {
        String best = null;
        double bestDistance = 500;
        for (JsonElement e : array(client, "places")) {
            JsonObject p = e.getAsJsonObject();
            if (deactivated(p) || num(p, "use_as_address") == 0) continue;
            double d = metres(lat, lng, p.get("y").getAsDouble(), p.get("x").getAsDouble());
            if (d <= bestDistance) {
                bestDistance = d;
                best = str(p, "name");
            }
        }
        if (best == null) {
            for (JsonElement e : array(client, "assets")) {
                JsonObject a = e.getAsJsonObject();
                if (!a.has("lat") || str(a, "place") == null) continue;
                double d = metres(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble());
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = str(a, "place");
                }
            }
        }
        return best != null ? best : String.format(Locale.ROOT, "%.5f, %.5f", lat, lng);
    }

    /** Square metres: a circle's, or the polygon's of its corners ("lon lat,lon lat,…"). */
    private static double area(JsonObject place) {
        String corners = corners(place);
        if (corners.isEmpty()) return Math.PI * num(place, "radius") * num(place, "radius");
        String[] pairs = corners.split(",");
        double lat0 = Double.parseDouble(pairs[0].trim().split(" +")[1]);
        double sum = 0;
        for (int i = 0; i < pairs.length; i++) {
            String[] a = pairs[i].trim().split(" +");
            String[] b = pairs[(i + 1) % pairs.length].trim().split(" +");
            double ax = Math.toRadians(Double.parseDouble(a[0])) * Math.cos(Math.toRadians(lat0)) * 6371000;
            double ay = Math.toRadians(Double.parseDouble(a[1])) * 6371000;
            double bx = Math.toRadians(Double.parseDouble(b[0])) * Math.cos(Math.toRadians(lat0)) * 6371000;
            double by = Math.toRadians(Double.parseDouble(b[1])) * 6371000;
            sum += ax * by - bx * ay;
        }
        return Math.abs(sum) / 2;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
    }

    /** When the place last changed, in seconds (a value in milliseconds is converted). */
    private static long changed(JsonObject place, long started) {
        if (!place.has("changed") || place.get("changed").isJsonNull()) return started;
        long changed = place.get("changed").getAsLong();
        return changed > 100_000_000_000L ? changed / 1000 : changed;
    }

    private static boolean deactivated(JsonObject place) {
        return num(place, "deactivated") != 0;
    }

    private static String corners(JsonObject place) {
        String c = str(place, "corners");
        return c == null ? "" : c.trim();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return 0;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        return e.getAsDouble();
    }

    /** The path after the prefix, e.g. the id of /api/poi/{id}. */
    private static String idOf(RecordedRequest r, String prefix) {
        return r.getRequestUrl().encodedPath().substring(prefix.length());
    }

    private static JsonObject find(JsonObject client, String id) {
        for (JsonElement e : array(client, "places")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("id") && id.equals(p.get("id").getAsString())) return p;
        }
        return null;
    }
}
