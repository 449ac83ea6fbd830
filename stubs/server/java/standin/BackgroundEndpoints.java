package standin;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the vehicle tags
 * that VehicleTagsDownloadWorker downloads after login (ajax/app/vehicleTags.php?cmd=get), from the client's
 * "vehicleTags" in the seed data.
 */
final class BackgroundEndpoints {

    private BackgroundEndpoints() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/ajax/app/vehicleTags.php", (s, r, q, f) ->
                "get".equals(q.get("cmd")) ? ok(array(s.client, "vehicleTags")) : fail(400, "unknown cmd"));
    }
}
