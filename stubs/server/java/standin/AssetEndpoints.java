package standin;

import static standin.StandInServer.array;
import static standin.StandInServer.ok;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the statuses of
 * the assets tab, from the client's seed "vehicleStatuses" (id, name; an asset's "vst") and
 * "trackerUserStatuses" (id, name, color "#RRGGBB").
 */
final class AssetEndpoints {

    private AssetEndpoints() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/api/vehicles/status", (s, r, q, f) -> ok(array(s.client, "vehicleStatuses")));
        server.route("GET", "/api/tracker/user/status", (s, r, q, f) -> ok(array(s.client, "trackerUserStatuses")));
    }
}
