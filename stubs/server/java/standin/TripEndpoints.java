package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: trips and stops
 * (GET ajax/trips.php, by "cmd"). A client's seed "trips" hold the trips with their points; a trip seeded
 * with "startAgo" (seconds before the server starts) gets its dates then, and its points theirs from their
 * "offset" in the trip. A point with "sd" (how long the asset stood there) is a stop; "placeId" names the
 * place it stood at.
 */
final class TripEndpoints {

    private static final String[] TRIP_KEYS = {"id", "vid", "did", "sd", "sp", "ed", "ep", "d", "du", "fc", "tt"};
    private static final String[] POINT_KEYS = {"id", "y", "x", "p", "d", "s", "h", "nae", "sd", "r", "reason_label"};

    private TripEndpoints() {
    }

    static void register(StandInServer server) {
        settleTripDates(server.data());
        server.route("GET", "/ajax/trips.php", (s, r, q, f) -> trips(s, q));
    }

    private static MockResponse trips(StandInServer.Session s, Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        int count = q.containsKey("pLen") ? Integer.parseInt(q.get("pLen")) : Integer.MAX_VALUE;
        switch (cmd) {
            case "list":
                return ok(tripList(s, t -> same(t, "vid", q.get("vid")), count));
            case "driverList":
                return ok(tripList(s, t -> same(t, "did", q.get("did")), count));
            case "stops":
                return ok(stops(s, (t, p) -> same(t, "vid", q.get("vid")), count));
            case "placeStops":
                return ok(stops(s, (t, p) -> same(p, "placeId", q.get("id")), count));
            case "get":
                for (JsonElement t : array(s.client, "trips")) {
                    if (same(t.getAsJsonObject(), "id", q.get("id"))) {
                        JsonArray points = new JsonArray();
                        for (JsonElement p : array(t.getAsJsonObject(), "points")) {
                            points.add(pick(p.getAsJsonObject(), POINT_KEYS));
                        }
                        return ok(points);
                    }
                }
                return fail(404, "no such trip");
            default:
                return fail(400, "unknown cmd: " + cmd);
        }
    }

    private static boolean same(JsonObject o, String key, String value) {
        return value != null && o.has(key) && !o.get(key).isJsonNull() && value.equals(o.get(key).getAsString());
    }

    /** The trips that match, newest first, at most count. */
    private static JsonArray tripList(StandInServer.Session s, Predicate<JsonObject> match, int count) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement t : array(s.client, "trips")) {
            if (match.test(t.getAsJsonObject())) found.add(t.getAsJsonObject());
        }
        found.sort(Comparator.comparingLong((JsonObject t) -> t.get("sd").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject t : found.subList(0, Math.min(count, found.size()))) out.add(pick(t, TRIP_KEYS));
        return out;
    }

    interface StopMatch {
        boolean test(JsonObject trip, JsonObject point);
    }

    /** The stops (points with "sd") that match, newest first, at most count, with the Stop keys. */
    private static JsonArray stops(StandInServer.Session s, StopMatch match, int count) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement te : array(s.client, "trips")) {
            JsonObject trip = te.getAsJsonObject();
            for (JsonElement pe : array(trip, "points")) {
                JsonObject point = pe.getAsJsonObject();
                if (!point.has("sd") || !match.test(trip, point)) continue;
                JsonObject stop = new JsonObject();
                stop.add("id", point.get("id"));
                stop.addProperty("vd", assetName(s, trip.get("vid").getAsString()));
                stop.add("vid", trip.get("vid"));
                stop.add("s", point.get("d"));
                stop.add("d", point.get("sd"));
                stop.add("p", point.get("p"));
                stop.add("spi", point.get("id"));
                stop.add("sti", trip.get("id"));
                found.add(stop);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject p) -> p.get("s").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject p : found.subList(0, Math.min(count, found.size()))) out.add(p);
        return out;
    }

    private static String assetName(StandInServer.Session s, String assetId) {
        for (JsonElement a : array(s.client, "assets")) {
            if (same(a.getAsJsonObject(), "id", assetId)) return str(a.getAsJsonObject(), "desc");
        }
        return null;
    }

    private static JsonObject pick(JsonObject o, String[] keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (o.has(key)) out.add(key, o.get(key));
        }
        return out;
    }

    /** "startAgo" becomes the trip's start and end (epoch seconds), "offset" each point's date. */
    private static void settleTripDates(JsonObject data) {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement c : array(data, "clients")) {
            for (JsonElement te : array(c.getAsJsonObject(), "trips")) {
                JsonObject trip = te.getAsJsonObject();
                if (!trip.has("startAgo")) continue;
                long start = now - trip.remove("startAgo").getAsLong();
                trip.addProperty("sd", start);
                trip.addProperty("ed", start + trip.get("du").getAsLong());
                for (JsonElement pe : array(trip, "points")) {
                    JsonObject point = pe.getAsJsonObject();
                    if (point.has("offset")) point.addProperty("d", start + point.remove("offset").getAsLong());
                }
            }
        }
    }
}
