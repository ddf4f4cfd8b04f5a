package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's paths for timesheets: timeSheetAdd takes the sheet as a raw JSON body
 * {"uid", "hr_hash", "HrTimeSheet": {...}, "HrTimeSheetEntries": [...]}, keeps it under the
 * store's "timesheets" with a new id, and answers that id as a number. The signature comes
 * afterwards through upload.php (report "timesheet", sub_report "sign", the same id).
 */
class Timesheets {

    static void register(Backend b) {
        b.on("timeSheetAdd", r -> add(b, r));
    }

    private static Object add(Backend b, Backend.Request r) throws Backend.Refused {
        Accounts.account(b, r);
        JsonObject body = r.json();
        if (!body.has("HrTimeSheet") || !body.has("HrTimeSheetEntries")
                || body.getAsJsonArray("HrTimeSheetEntries").size() == 0) {
            throw new Backend.Refused(400, "a timesheet needs HrTimeSheet and its entries");
        }
        int id = Integer.parseInt(b.newId());
        JsonElement entries = body.get("HrTimeSheetEntries");
        b.list("timesheets").add(Backend.json("id", id, "uid", body.get("uid"),
                "sheet", body.get("HrTimeSheet"), "entries", entries));
        return Backend.json("ret", "ok", "code", "0", "id", id);
    }
}
