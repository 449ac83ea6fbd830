package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.json;
import static standin.StandInServer.object;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the alerts
 * (ajax/redflags.php, by "cmd"). A client's seed "alerts" hold them with the keys of Alert; an alert seeded with
 * "secondsAgo" gets its "cd" (epoch seconds) at start. "eventReceivers" maps an event id to who was notified.
 */
final class AlertEndpoints {

    private AlertEndpoints() {
    }

    static void register(StandInServer server) {
        settleAlertDates(server.data());
        server.route("GET", "/ajax/redflags.php", (s, r, q, f) -> get(s, q));
        server.route("POST", "/ajax/redflags.php", (s, r, q, f) ->
                "delete".equals(q.get("cmd")) ? delete(s, f) : fail(400, "unknown cmd: " + q.get("cmd")));
    }

    private static MockResponse get(StandInServer.Session s, Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        JsonArray alerts = array(s.client, "alerts");
        switch (cmd) {
            case "": {
                // The list with its checksum; "mdsum" (sic) is the checksum the app already has.
                String md5 = md5(StandInServer.GSON.toJson(alerts));
                if (md5.equals(q.get("mdsum"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("success", true);
                    o.addProperty("noChange", true);
                    o.addProperty("md5sum", md5);
                    return json(200, o);
                }
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                o.addProperty("errorMsg", "");
                o.addProperty("md5sum", md5);
                o.add("data", alerts);
                return json(200, o);
            }
            case "receivers": {
                JsonElement list = object(s.client, "eventReceivers").get(q.getOrDefault("eid", ""));
                return ok(list == null ? new JsonArray() : list);
            }
            case "tripPoint": {
                JsonArray out = new JsonArray();
                for (JsonElement a : alerts) {
                    if (q.getOrDefault("pid", "").equals(str(a.getAsJsonObject(), "pid"))) out.add(a);
                }
                return ok(out);
            }
            default:
                return fail(400, "unknown cmd: " + cmd);
        }
    }

    /** Removes the alerts of the comma-separated "ids"; answers the alerts left. */
    private static MockResponse delete(StandInServer.Session s, Map<String, String> f) {
        Set<String> ids = new HashSet<>(Arrays.asList(f.getOrDefault("ids", "").split(",")));
        JsonArray alerts = array(s.client, "alerts");
        for (int i = alerts.size() - 1; i >= 0; i--) {
            if (ids.contains(str(alerts.get(i).getAsJsonObject(), "id"))) alerts.remove(i);
        }
        return ok(alerts);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** "secondsAgo" becomes the alert's "cd" (epoch seconds). */
    private static void settleAlertDates(JsonObject data) {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement c : array(data, "clients")) {
            for (JsonElement a : array(c.getAsJsonObject(), "alerts")) {
                JsonObject alert = a.getAsJsonObject();
                if (alert.has("secondsAgo")) alert.addProperty("cd", now - alert.remove("secondsAgo").getAsLong());
            }
        }
    }
}
