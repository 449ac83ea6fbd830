package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.nextId;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the client's
 * users and their photos (ajax/app/users.php, ajax/users.php, /images/attribs/user/picture_<id>), the
 * cellphones and their tags that messages go to (ajax/cellphones.php, ajax/cellphonetags.php), the text
 * messages (ajax/sms.php, kept in the client's "smsMessages") and support tickets (ajax/tickets.php, kept in
 * the client's "tickets"). A seed user's photo is its "pictureId" in the client's "pictures".
 */
final class SettingsEndpoints {

    private static final String PICTURE_PATH = "/images/attribs/user/picture_";
    private static final String[] USER_KEYS = {"first_name", "last_name", "username", "email", "mobile", "phone"};

    private SettingsEndpoints() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/ajax/app/users.php", (s, r, q, f) ->
                "get".equals(q.get("cmd")) ? ok(users(server, s.client)) : fail(400, "unknown cmd"));
        server.route("POST", "/ajax/users.php", (s, r, q, f) ->
                "update".equals(q.get("cmd")) ? updateUser(s.client, q, f) : fail(400, "unknown cmd"));
        server.routePrefix("GET", PICTURE_PATH, (s, r, q, f) -> DriverEndpoints.picture(s.client, r, PICTURE_PATH));
        server.route("GET", "/ajax/cellphones.php", (s, r, q, f) ->
                "list".equals(q.get("cmd")) ? ok(array(s.client, "cellphones")) : fail(400, "unknown cmd"));
        server.route("GET", "/ajax/cellphonetags.php", (s, r, q, f) ->
                "list".equals(q.get("cmd")) ? ok(cellphoneTags(s.client)) : fail(400, "unknown cmd"));
        server.route("GET", "/ajax/sms.php", (s, r, q, f) ->
                "send".equals(q.get("cmd")) ? sendSms(s, q) : fail(400, "unknown cmd"));
        server.route("POST", "/ajax/tickets.php", (s, r, q, f) ->
                "create".equals(q.get("cmd")) ? createTicket(s, f) : fail(400, "unknown cmd"));
    }

    /** The client's users with the keys of the app's User/ApiUser; picture_url is a full address or null. */
    private static JsonArray users(StandInServer server, JsonObject client) {
        JsonArray list = new JsonArray();
        for (JsonElement e : array(client, "users")) {
            JsonObject u = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("id", u.get("id"));
            o.add("client_id", client.get("id"));
            for (String key : USER_KEYS) o.addProperty(key, u.has(key) ? str(u, key) : "");
            o.addProperty("name", str(u, "fullName"));
            String picture = str(u, "pictureId");
            o.addProperty("picture_url", picture == null ? null : "https://" + server.hostAndPort() + PICTURE_PATH + picture);
            o.add("group_ids", u.has("group_ids") ? u.get("group_ids") : new JsonArray());
            list.add(o);
        }
        return list;
    }

    private static MockResponse updateUser(JsonObject client, Map<String, String> q, Map<String, String> f) {
        JsonObject user = DriverEndpoints.byId(array(client, "users"), q.get("id"));
        if (user == null) return fail(400, "unknown user");
        String id = DriverEndpoints.storePicture(client, f.get("picture"));
        if (id == null) return fail(400, "picture is not base64");
        user.addProperty("pictureId", id);
        return ok(null);
    }

    /** The seed tags (id, name, color) with their cellphones, found from the cellphones' "tags". */
    private static JsonArray cellphoneTags(JsonObject client) {
        JsonArray list = new JsonArray();
        for (JsonElement e : array(client, "cellphoneTags")) {
            JsonObject tag = e.getAsJsonObject().deepCopy();
            JsonArray phones = new JsonArray();
            for (JsonElement c : array(client, "cellphones")) {
                if (array(c.getAsJsonObject(), "tags").contains(tag.get("id"))) phones.add(c.getAsJsonObject().get("id"));
            }
            tag.addProperty("cellphone_cnt", phones.size());
            tag.add("cellphones", phones);
            list.add(tag);
        }
        return list;
    }

    /** cellphone_ids: cellphone ids and tag ids as "g-<id>", comma-separated; message at most 160 characters. */
    private static MockResponse sendSms(StandInServer.Session s, Map<String, String> q) {
        String ids = q.getOrDefault("cellphone_ids", "");
        String message = q.get("message");
        if (ids.isEmpty() || message == null || message.isEmpty() || message.length() > 160) {
            return fail(400, "cellphone_ids and a message of 1 to 160 characters are required");
        }
        JsonArray sentTo = new JsonArray();
        Set<JsonElement> phones = new LinkedHashSet<>();
        for (String id : ids.split(",")) {
            if (id.startsWith("g-")) {
                JsonObject tag = DriverEndpoints.byId(array(s.client, "cellphoneTags"), id.substring(2));
                if (tag == null) return fail(400, "unknown cellphone tag " + id);
                for (JsonElement c : array(s.client, "cellphones")) {
                    if (array(c.getAsJsonObject(), "tags").contains(tag.get("id"))) phones.add(c.getAsJsonObject().get("id"));
                }
            } else {
                JsonObject phone = DriverEndpoints.byId(array(s.client, "cellphones"), id);
                if (phone == null) return fail(400, "unknown cellphone " + id);
                phones.add(phone.get("id"));
            }
            sentTo.add(id);
        }
        JsonArray messages = array(s.client, "smsMessages");
        JsonObject sms = new JsonObject();
        sms.addProperty("id", nextId(messages));
        sms.add("user_id", s.user.get("id"));
        sms.add("cellphone_ids", sentTo);
        JsonArray resolved = new JsonArray();
        phones.forEach(resolved::add);
        sms.add("cellphones", resolved);
        sms.addProperty("message", message);
        sms.addProperty("date", System.currentTimeMillis() / 1000);
        messages.add(sms);
        return ok(null);
    }

    /** vehicle_id (absent for a report about the system), text, image1 and image2 (base64 JPEGs, optional). */
    private static MockResponse createTicket(StandInServer.Session s, Map<String, String> f) {
        String vehicle = f.get("vehicle_id");
        if (vehicle != null && DriverEndpoints.byId(array(s.client, "assets"), vehicle) == null) {
            return fail(400, "unknown vehicle");
        }
        if (f.get("text") == null || f.get("text").trim().isEmpty()) return fail(400, "text is required");
        JsonArray tickets = array(s.client, "tickets");
        JsonObject ticket = new JsonObject();
        ticket.addProperty("id", nextId(tickets));
        ticket.add("user_id", s.user.get("id"));
        ticket.addProperty("vehicle_id", vehicle == null ? null : Long.valueOf(vehicle));
        ticket.addProperty("text", f.get("text"));
        ticket.addProperty("image1", f.get("image1"));
        ticket.addProperty("image2", f.get("image2"));
        ticket.addProperty("date", System.currentTimeMillis() / 1000);
        tickets.add(ticket);
        return ok(null);
    }
}
