package backend;

import com.google.gson.JsonObject;

/**
 * The stand-in's paths for inspections and audits, versions 1 and 2.
 */
class Inspections {

    static void register(Backend b) {
        b.on("add_ia", r -> add(b, r, 1));
        b.on("iaAdd", r -> add(b, r, 2));
    }

    /**
     * Stores the posted report (a JSON document with its checkpoints) under "inspections" with a
     * new id. The app cuts the id out of the text after the last ':', so it comes last, unquoted.
     */
    private static Object add(Backend b, Backend.Request r, int version) throws Backend.Refused {
        JsonObject report = Accounts.report(b, r);
        int id = Integer.parseInt(b.newId());
        report.addProperty("version", version);
        report.addProperty("id", id);
        b.list("inspections").add(report);
        return Backend.json("ret", "ok", "code", "0", "id", id);
    }
}
