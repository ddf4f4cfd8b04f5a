package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The stand-in's paths for safe job analyses and QRAs: do=add_sja and do=add_qra store the posted
 * report (a JSON document with its subtasks) under "sja" and answer with its new id. The
 * signatures come afterwards through upload.php (Accounts) with report=sja and that id.
 */
class Sja {

    static void register(Backend b) {
        b.on("add_sja", r -> add(b, r, "sja"));
        b.on("add_qra", r -> add(b, r, "qra"));
    }

    /** Keeps the report with its kind and a new id; the answer ends with the id, as the app reads it. */
    private static Object add(Backend b, Backend.Request r, String kind) throws Backend.Refused {
        JsonElement posted;
        try {
            posted = JsonParser.parseString(r.body);
        } catch (RuntimeException e) {
            throw new Backend.Refused(400, "not a JSON report");
        }
        if (!posted.isJsonObject()) {
            throw new Backend.Refused(400, "not a JSON report");
        }
        JsonObject report = posted.getAsJsonObject();
        JsonElement uid = report.get("uid");
        if (uid == null || !uid.getAsString().equals(b.store.get("uid").getAsString())) {
            throw new Backend.Refused(403, "unknown account " + uid);
        }
        int id = Integer.parseInt(b.newId());
        report.addProperty("id", id);
        report.addProperty("kind", kind);
        b.list("sja").add(report);
        return Backend.json("ret", "ok", "id", id);
    }
}
