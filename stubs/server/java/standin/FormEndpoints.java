package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.json;
import static standin.StandInServer.nextId;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the forms
 * (ajax/surveys.php). cmd=list gives the client's form definitions (seed "forms"; "changed" is the epoch second
 * of a definition's last change, for changed_since), cmd=submit keeps a completed form (client's
 * "completedForms") and answers one picture locator per picture it holds, cmd=picture keeps the picture sent for
 * a locator (client's "formPictures").
 */
final class FormEndpoints {

    private FormEndpoints() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/ajax/surveys.php", (s, r, q, f) ->
                "list".equals(q.get("cmd")) ? list(s.client, q) : fail(400, "unknown cmd"));
        server.route("POST", "/ajax/surveys.php", (s, r, q, f) -> {
            if ("submit".equals(q.get("cmd"))) return submit(s, f);
            if ("picture".equals(q.get("cmd"))) return picture(s.client, f);
            return fail(400, "unknown cmd");
        });
    }

    /** {success, errorMsg, availableFormIds, availableSurveyIds, data: [definition]}; deactivated forms are left out. */
    private static MockResponse list(JsonObject client, Map<String, String> q) {
        long changedSince = q.containsKey("changed_since") ? Long.parseLong(q.get("changed_since")) : 0;
        JsonArray ids = new JsonArray();
        JsonArray data = new JsonArray();
        for (JsonElement e : array(client, "forms")) {
            JsonObject form = e.getAsJsonObject();
            if (form.has("deactivated") && form.get("deactivated").getAsInt() != 0) continue;
            ids.add(form.get("id"));
            long changed = form.has("changed") ? form.get("changed").getAsLong() : 0;
            if (changedSince <= 0 || changed >= changedSince) {
                JsonObject copy = form.deepCopy();
                copy.remove("changed");
                data.add(copy);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("errorMsg", "");
        o.add("availableFormIds", ids);
        o.add("availableSurveyIds", ids.deepCopy());
        o.add("data", data);
        return json(200, o);
    }

    /** Keeps the form; answers {success, errorMsg, pictureResponseLocators: [{id, question_id, repetition, index}]}. */
    private static MockResponse submit(StandInServer.Session s, Map<String, String> f) {
        if (!f.containsKey("id") || !f.containsKey("responses")) return fail(400, "id and responses are required");
        JsonObject responses;
        try {
            responses = JsonParser.parseString(f.get("responses")).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            return fail(400, "responses is not a JSON object");
        }
        long formId = Long.parseLong(f.get("id"));
        if (!knownForm(s.client, formId)) return fail(404, "no such form: " + formId);
        JsonArray completed = array(s.client, "completedForms");
        JsonObject stored = new JsonObject();
        stored.addProperty("id", nextId(completed));
        stored.addProperty("form_id", formId);
        if (f.containsKey("vehicle_id")) stored.addProperty("vehicle_id", Long.parseLong(f.get("vehicle_id")));
        stored.add("user_id", s.user.get("id"));
        stored.addProperty("received", System.currentTimeMillis() / 1000);
        stored.add("responses", responses);
        completed.add(stored);

        JsonArray pictures = array(s.client, "formPictures");
        JsonArray locators = new JsonArray();
        JsonElement stack = responses.get("responseStack");
        if (stack != null && stack.isJsonArray()) {
            for (JsonElement re : stack.getAsJsonArray()) {
                JsonObject response = re.getAsJsonObject();
                int count = pictureCount(response);
                for (int index = 0; index < count; index++) {
                    JsonObject locator = new JsonObject();
                    locator.addProperty("id", nextId(pictures));
                    locator.add("question_id", response.get("id"));
                    locator.addProperty("repetition", response.has("repetition") ? response.get("repetition").getAsInt() : 0);
                    locator.addProperty("index", index);
                    locators.add(locator.deepCopy());
                    locator.addProperty("completed_form_id", stored.get("id").getAsLong());
                    locator.add("picture", null);
                    pictures.add(locator);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("errorMsg", "");
        o.add("pictureResponseLocators", locators);
        return json(200, o);
    }

    /** Keeps the base64 picture of a locator; {success, errorMsg}. */
    private static MockResponse picture(JsonObject client, Map<String, String> f) {
        String picture = f.get("picture");
        if (!f.containsKey("id") || picture == null || picture.trim().isEmpty()) {
            return fail(400, "id and picture are required");
        }
        long id = Long.parseLong(f.get("id"));
        for (JsonElement e : array(client, "formPictures")) {
            JsonObject locator = e.getAsJsonObject();
            if (locator.get("id").getAsLong() == id) {
                locator.addProperty("picture", picture.replaceAll("\\s", ""));
                if (f.containsKey("survey_id")) locator.addProperty("form_id", Long.parseLong(f.get("survey_id")));
                return ok(null);
            }
        }
        return fail(404, "no such picture: " + id);
    }

    /**
     * The pictures a response holds: for photos the entries of its JSON map or list of pictures, one for a
     * signature, and one for a damage with photos.
     */
    private static int pictureCount(JsonObject response) {
        String type = str(response, "type");
        String value = str(response, "response");
        if (type == null || value == null || value.isEmpty()) return 0;
        switch (type) {
            case "takepicture":
                try {
                    JsonElement parsed = JsonParser.parseString(value);
                    if (parsed.isJsonObject()) return parsed.getAsJsonObject().size();
                    if (parsed.isJsonArray()) return parsed.getAsJsonArray().size();
                } catch (JsonSyntaxException e) {
                    // a plain path: one picture
                }
                return 1;
            case "signature":
                return 1;
            case "vehicle_damage":
                String photos = str(response, "photosInfo");
                return photos == null || photos.isEmpty() || "[]".equals(photos) ? 0 : 1;
            default:
                return 0;
        }
    }

    private static boolean knownForm(JsonObject client, long formId) {
        for (JsonElement e : array(client, "forms")) {
            if (e.getAsJsonObject().get("id").getAsLong() == formId) return true;
        }
        return false;
    }
}
