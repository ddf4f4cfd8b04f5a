package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stand-in's paths for SHA plans and documents. Files are named in the store (an enclosure's
 * "filename", a plan's "pdf_file") and handed out as addresses of the files this server holds.
 */
class Documents {

    static void register(Backend b) {
        b.on("getDocumentList", r -> {
            Accounts.account(b, r);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject d : Backend.newestFirst(b.list("documents"), "update_date")) {
                if (contains(d, "title", r.param("title")) && contains(d, "content", r.param("content"))
                        && same(d, "category", r.param("category"))
                        && same(d, "document_type", r.param("document_type"))) {
                    found.add(d);
                }
            }
            return Backend.ok(withFiles(b, Backend.page(found, r.param("page"), null)));
        });
        b.on("getDocument", r -> {
            Accounts.account(b, r);
            JsonArray one = new JsonArray();
            one.add(Backend.byId(b.list("documents"), r.param("id")).deepCopy());
            return Backend.ok(withFiles(b, one));
        });
        b.on("setDocumentRead", r -> {
            Accounts.account(b, r);
            Backend.byId(b.list("documents"), r.param("id")).addProperty("has_read", "yes");
            return Backend.ok(new JsonArray());
        });
        b.on("getSHAList", r -> {
            Accounts.account(b, r);
            return Backend.ok(Backend.page(Backend.newestFirst(b.list("sha"), "sha_date"), r.param("page"), null));
        });
        b.on("getSHA", r -> {
            Accounts.account(b, r);
            JsonObject sha = Backend.byId(b.list("sha"), r.param("id")).deepCopy();
            sha.addProperty("pdf", b.fileUrl(sha.get("pdf_file").getAsString()));
            JsonArray one = new JsonArray();
            one.add(sha);
            return Backend.ok(one);
        });
    }

    /** Whether the item's text holds the wanted text (any case); an empty wish matches all. */
    private static boolean contains(JsonObject item, String key, String wanted) {
        if (wanted == null || wanted.isEmpty()) {
            return true;
        }
        return item.has(key) && item.get(key).getAsString().toLowerCase(Locale.ROOT)
                .contains(wanted.toLowerCase(Locale.ROOT));
    }

    private static boolean same(JsonObject item, String key, String wanted) {
        return wanted == null || wanted.isEmpty() || (item.has(key) && item.get(key).getAsString().equals(wanted));
    }

    /** The documents with each enclosure's download address (picpath) added. */
    private static JsonArray withFiles(Backend b, JsonArray documents) {
        for (JsonElement e : documents) {
            JsonObject d = e.getAsJsonObject();
            if (d.has("enclosures")) {
                for (JsonElement f : d.getAsJsonArray("enclosures")) {
                    f.getAsJsonObject().addProperty("picpath",
                            b.fileUrl(f.getAsJsonObject().get("filename").getAsString()));
                }
            }
        }
        return documents;
    }
}
