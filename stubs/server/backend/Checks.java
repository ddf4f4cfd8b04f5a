package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The stand-in's paths for check-in and check-out. The store's "checks" holds each user's
 * checks in the order made, {"subuid", "check": {id, status, name, ..., construction_site,
 * builder, project_reference}, "inouts": [{id, check_in, check_out, inout_status}]}, the stints
 * newest first; times are epoch milliseconds as strings. A check's status is "in" while one of
 * its stints has no check-out, else "out" (or "out_auto" as the store says).
 */
class Checks {

    static void register(Backend b) {
        b.on("getCheckList", r -> Backend.ok(list(b, r)));
        b.on("uploadCheck", r -> Backend.ok(upload(b, r)));
        b.on("deleteCheck", r -> Backend.ok(delete(b, r)));
    }

    /** The user's checks with their stints, as CheckList objects. */
    private static JsonArray list(Backend b, Backend.Request r) throws Backend.Refused {
        String subuid = Accounts.user(b, r).get("subuid").getAsString();
        JsonArray out = new JsonArray();
        for (JsonElement e : b.list("checks")) {
            JsonObject held = e.getAsJsonObject();
            if (subuid.equals(held.get("subuid").getAsString())) {
                out.add(Backend.json("check", held.get("check"), "inouts", held.get("inouts")));
            }
        }
        return out;
    }

    private static JsonObject find(Backend b, String subuid, String checkId) throws Backend.Refused {
        for (JsonElement e : b.list("checks")) {
            JsonObject held = e.getAsJsonObject();
            if (subuid.equals(held.get("subuid").getAsString())
                    && checkId.equals(held.getAsJsonObject("check").get("id").getAsString())) {
                return held;
            }
        }
        throw new Backend.Refused(404, "no check " + checkId);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * Creates the check when it has no id; checks in when the stint has no check-in time, else
     * checks the stint out.
     */
    private static JsonObject upload(Backend b, Backend.Request r) throws Backend.Refused {
        String subuid = Accounts.user(b, r).get("subuid").getAsString();
        JsonObject check = JsonParser.parseString(r.param("check")).getAsJsonObject();
        JsonObject inout = JsonParser.parseString(r.param("inout")).getAsJsonObject();
        String now = String.valueOf(System.currentTimeMillis());
        JsonObject held;
        if (text(check, "id").isEmpty()) {
            JsonObject stored = new JsonObject();
            for (String key : new String[] {"name", "birthdate", "cardnumber", "employer",
                    "organization_number", "construction_site", "builder", "project_reference"}) {
                stored.addProperty(key, text(check, key));
            }
            stored.addProperty("id", b.newId());
            stored.addProperty("status", "out");
            held = Backend.json("subuid", subuid, "check", stored, "inouts", new JsonArray());
            b.list("checks").add(held);
        } else {
            held = find(b, subuid, text(check, "id"));
        }
        JsonObject stored = held.getAsJsonObject("check");
        JsonArray inouts = held.getAsJsonArray("inouts");
        JsonObject stint = null;
        if (text(inout, "check_in").isEmpty()) {
            if ("in".equals(text(stored, "status"))) {
                throw new Backend.Refused(409, "already checked in");
            }
            stint = Backend.json("id", b.newId(), "check_in", now, "check_out", null, "inout_status", "");
            JsonArray newestFirst = new JsonArray();
            newestFirst.add(stint);
            newestFirst.addAll(inouts);
            held.add("inouts", newestFirst);
            stored.addProperty("status", "in");
        } else {
            for (JsonElement e : inouts) {
                if (text(e.getAsJsonObject(), "id").equals(text(inout, "id"))) {
                    stint = e.getAsJsonObject();
                }
            }
            if (stint == null || !text(stint, "check_out").isEmpty()) {
                throw new Backend.Refused(409, "no open stint " + text(inout, "id"));
            }
            stint.addProperty("check_out", now);
            stored.addProperty("status", "out");
        }
        return Backend.json("ret", "ok", "id", stored.get("id"), "inout_id", stint.get("id"),
                "check_in", stint.get("check_in"), "check_out", stint.get("check_out"));
    }

    /** Removes one stint of the check; the check is "in" again only while a stint stays open. */
    private static JsonObject delete(Backend b, Backend.Request r) throws Backend.Refused {
        JsonObject held = find(b, Accounts.user(b, r).get("subuid").getAsString(), r.param("check_id"));
        JsonArray inouts = held.getAsJsonArray("inouts");
        JsonElement gone = null;
        String status = "out";
        for (JsonElement e : inouts) {
            if (text(e.getAsJsonObject(), "id").equals(r.param("inout_id"))) {
                gone = e;
            } else if (text(e.getAsJsonObject(), "check_out").isEmpty()) {
                status = "in";
            }
        }
        if (gone == null) {
            throw new Backend.Refused(404, "no stint " + r.param("inout_id"));
        }
        inouts.remove(gone);
        held.getAsJsonObject("check").addProperty("status", status);
        return Backend.json("ret", "ok", "id", r.param("check_id"), "inout_id", r.param("inout_id"));
    }
}
