package backend;

import com.google.gson.JsonObject;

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
        JsonObject report = Accounts.report(b, r);
        int id = Integer.parseInt(b.newId());
        report.addProperty("id", id);
        report.addProperty("kind", kind);
        b.list("sja").add(report);
        return Backend.json("ret", "ok", "id", id);
    }
}
