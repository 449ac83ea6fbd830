package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static standin.StandInServer.array;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the version
 * check, the user's preferences (ajax/prefs.php), the fleet status (ajax/fsupdate.php) and the server logo.
 */
final class CoreEndpoints {

    /** A 1x1 transparent GIF. */
    private static final byte[] LOGO = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    private CoreEndpoints() {
    }

    static void register(StandInServer server) {
        settleAssetDates(server.data());
        server.openRoute("GET", "/ajax/app/version.php", (s, r, q, f) ->
                ok(server.data().has("versionRequirement") ? str(server.data(), "versionRequirement") : ""));
        server.openRoute("GET", "/images/logo.gif", (s, r, q, f) ->
                new MockResponse().setHeader("Content-Type", "image/gif").setBody(new Buffer().write(LOGO)));
        server.route("GET", "/ajax/prefs.php", (s, r, q, f) -> ok(preferences(s)));
        server.route("GET", "/ajax/fsupdate.php", (s, r, q, f) -> ok(array(s.client, "assets")));
    }

    /**
     * The client's "prefs" with the user's own "prefs" laid over them, and uid, cid, un, ufn from the session
     * (the keys of ApiPreferences).
     */
    static JsonObject preferences(StandInServer.Session s) {
        JsonObject p = s.client.has("prefs") ? s.client.getAsJsonObject("prefs").deepCopy() : new JsonObject();
        if (s.user.has("prefs")) {
            for (Map.Entry<String, JsonElement> e : s.user.getAsJsonObject("prefs").entrySet()) {
                p.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        p.add("uid", s.user.get("id"));
        p.add("cid", s.client.get("id"));
        p.addProperty("un", str(s.user, "username"));
        p.addProperty("ufn", str(s.user, "fullName"));
        if (s.client.has("placeGroups")) p.add("crpt", PlaceEndpoints.poiGroupPrefs(s.client));
        return p;
    }

    /** An asset seeded with "secondsAgo" instead of "date" gets its date (epoch seconds, as a string) at start. */
    private static void settleAssetDates(JsonObject data) {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement c : array(data, "clients")) {
            for (JsonElement a : array(c.getAsJsonObject(), "assets")) {
                JsonObject asset = a.getAsJsonObject();
                if (asset.has("secondsAgo")) {
                    asset.addProperty("date", String.valueOf(now - asset.remove("secondsAgo").getAsLong()));
                }
            }
        }
    }
}
