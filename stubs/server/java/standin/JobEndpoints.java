package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static standin.StandInServer.array;
import static standin.StandInServer.fail;
import static standin.StandInServer.json;
import static standin.StandInServer.nextId;
import static standin.StandInServer.object;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

/**
 * Part of the stand-in for the fleet-tracking web service, written from the app's own calls: the jobs
 * (api/jobs, api/job, kept in the client's "jobs"), their statuses, types and custom-field schema
 * (api/job/statuses, api/job/types, api/job/custom-fields-schema) and the products of the job items
 * (api/products). A seed job with "daysFromToday" gets its start_date (UTC) at start.
 */
final class JobEndpoints {

    /** The form fields of a job that the app sends as numbers, as lists of ids or as JSON. */
    private static final String[] NUMBER_KEYS = {"status", "assigned_user_id", "duration", "poi_id", "job_type_id"};
    private static final String[] ID_LIST_KEYS = {"assigned_user_ids", "form_ids"};
    private static final String[] JSON_KEYS = {"latestLocation", "custom_fields", "items"};

    private JobEndpoints() {
    }

    static void register(StandInServer server) {
        settleJobDates(server.data());
        server.route("GET", "/api/jobs", (s, r, q, f) -> ok(jobsOf(s, q)));
        server.route("GET", "/api/job", (s, r, q, f) -> {
            JsonObject job = byId(array(s.client, "jobs"), q.get("id"));
            return job == null ? fail(404, "no such job") : ok(job);
        });
        server.route("POST", "/api/job", (s, r, q, f) -> createJob(s, f));
        server.route("PUT", "/api/job", (s, r, q, f) -> updateJob(s, q, f));
        server.route("GET", "/api/job/statuses", (s, r, q, f) -> statuses(s.client));
        server.route("GET", "/api/job/types", (s, r, q, f) -> ok(array(s.client, "jobTypes")));
        server.route("GET", "/api/job/custom-fields-schema", (s, r, q, f) -> ok(object(s.client, "jobCustomFieldsSchema")));
        server.route("GET", "/api/products", (s, r, q, f) -> json(200, array(s.client, "products")));
    }

    /**
     * The jobs assigned to the session's user that start between from and to (epoch seconds), and those
     * without a date.
     */
    private static JsonArray jobsOf(StandInServer.Session s, Map<String, String> q) {
        long from = q.containsKey("from") ? Long.parseLong(q.get("from")) : Long.MIN_VALUE;
        long to = q.containsKey("to") ? Long.parseLong(q.get("to")) : Long.MAX_VALUE;
        JsonElement me = s.user.get("id");
        JsonArray list = new JsonArray();
        for (JsonElement e : array(s.client, "jobs")) {
            JsonObject job = e.getAsJsonObject();
            boolean mine = me.equals(job.get("assigned_user_id")) || array(job, "assigned_user_ids").contains(me);
            String day = str(job, "start_date");
            boolean inside = day == null || day.isEmpty() || within(day, from, to);
            if (mine && inside) list.add(job);
        }
        return list;
    }

    private static boolean within(String day, long from, long to) {
        long start = LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        return start + 86399 >= from && start <= to;
    }

    private static MockResponse createJob(StandInServer.Session s, Map<String, String> f) {
        if (field(f, "objective") == null) return fail(400, "objective is required");
        JsonArray jobs = array(s.client, "jobs");
        JsonObject job = new JsonObject();
        long id = nextId(jobs);
        job.addProperty("id", id);
        job.add("client_id", s.client.get("id"));
        job.add("created_by", s.user.get("id"));
        job.addProperty("status", 0);
        job.add("assigned_user_ids", new JsonArray());
        job.add("form_ids", new JsonArray());
        apply(job, f);
        jobs.add(job);
        return ok(idData(id));
    }

    private static MockResponse updateJob(StandInServer.Session s, Map<String, String> q, Map<String, String> f) {
        JsonObject job = byId(array(s.client, "jobs"), q.get("id"));
        if (job == null) return fail(404, "no such job");
        apply(job, f);
        return ok(idData(job.get("id").getAsLong()));
    }

    /** Writes the sent fields into the job with the types the app reads back; "null" clears a field. */
    private static void apply(JsonObject job, Map<String, String> f) {
        for (Map.Entry<String, String> e : f.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if ("null".equals(value)) {
                job.add(key, JsonNull.INSTANCE);
            } else if (contains(NUMBER_KEYS, key)) {
                job.addProperty(key, Long.parseLong(value));
            } else if (contains(ID_LIST_KEYS, key)) {
                JsonArray ids = new JsonArray();
                for (String id : value.split(",")) if (!id.trim().isEmpty()) ids.add(Long.parseLong(id.trim()));
                job.add(key, ids);
            } else if (contains(JSON_KEYS, key)) {
                job.add(key, JsonParser.parseString(value));
            } else {
                job.addProperty(key, value);
            }
        }
    }

    private static JsonObject idData(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    /** The client's statuses with the client's order of them and whether the preset ones are hidden. */
    private static MockResponse statuses(JsonObject client) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("errorMsg", "");
        o.add("data", array(client, "jobStatuses"));
        o.add("customOrder", array(client, "jobStatusesOrder"));
        o.addProperty("disablePresetJobStatuses",
                client.has("disablePresetJobStatuses") && client.get("disablePresetJobStatuses").getAsBoolean());
        return json(200, o);
    }

    private static JsonObject byId(JsonArray items, String id) {
        if (id == null) return null;
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && id.equals(o.get("id").getAsString())) return o;
        }
        return null;
    }

    private static String field(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null || v.isEmpty() ? null : v;
    }

    private static boolean contains(String[] keys, String key) {
        for (String k : keys) if (k.equals(key)) return true;
        return false;
    }

    private static void settleJobDates(JsonObject data) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (JsonElement c : array(data, "clients")) {
            for (JsonElement j : array(c.getAsJsonObject(), "jobs")) {
                JsonObject job = j.getAsJsonObject();
                if (job.has("daysFromToday")) {
                    LocalDate day = today.plusDays(job.remove("daysFromToday").getAsLong());
                    job.addProperty("start_date", day.format(DateTimeFormatter.ISO_LOCAL_DATE));
                }
            }
        }
    }
}
