package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The stand-in's paths for quick reports: report/api/add stores a report with its fields under
 * "quickreports" and answers its new id; the files sent with it arrive through upload.php
 * (Accounts), noted there with the report's id.
 */
class QuickReports {

    static void register(Backend b) {
        b.on("add", r -> add(b, r));
    }

    /** Keeps the posted HrReport[...] fields of a report of a known type and hands out its id. */
    private static Object add(Backend b, Backend.Request r) throws Backend.Refused {
        JsonObject store = Accounts.account(b, r);
        String typeId = r.param("HrReport[type_id]");
        if (!knownType(store, typeId)) {
            throw new Backend.Refused(400, "unknown report type " + typeId);
        }
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, String> e : r.form.entrySet()) {
            String name = e.getKey();
            if (name.startsWith("HrReport[") && name.endsWith("]")) {
                fields.addProperty(name.substring(9, name.length() - 1), e.getValue());
            }
        }
        String id = b.newId();
        b.list("quickreports").add(Backend.json("id", id, "subuid", r.param("subuid"), "os", r.param("os"),
                "fields", fields));
        return Backend.json("ret", "ok", "code", "0", "id", id);
    }

    private static boolean knownType(JsonObject store, String typeId) {
        for (JsonElement type : store.getAsJsonArray("reportTypes")) {
            if (type.getAsJsonObject().get("id").getAsString().equals(typeId)) {
                return true;
            }
        }
        return false;
    }
}
