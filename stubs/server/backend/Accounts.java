package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's login, editor downloads (report types, IA types and categories, linked fields,
 * one field by id, mail receivers) and file upload.
 */
class Accounts {

    static void register(Backend b) {
        b.on("login", r -> login(b, r));
        b.on("readTypes", r -> account(b, r).get("reportTypes"));
        b.on("readIaCategories", r -> account(b, r).get("iaCategories"));
        b.on("readIaCategories2", r -> Backend.json("categories", account(b, r).get("iaCategories2")));
        b.on("readIaTypes", r -> {
            JsonArray types = new JsonArray();
            for (JsonElement category : account(b, r).getAsJsonArray("iaCategories")) {
                types.addAll(category.getAsJsonObject().getAsJsonArray("iaTypes"));
            }
            return types;
        });
        b.on("getLinkFields", r -> account(b, r).get("linkFields"));
        b.on("readField", r -> {
            JsonElement field = account(b, r).getAsJsonObject("fields").get(r.param("id"));
            if (field == null) {
                throw new Backend.Refused(404, "no field " + r.param("id"));
            }
            return field;
        });
        b.on("get_emails", r -> account(b, r).get("emails"));
        b.on("upload.php", r -> upload(b, r));
    }

    /** The store, once the request's uid is the account's. */
    static JsonObject account(Backend b, Backend.Request r) throws Backend.Refused {
        return account(b, r.param("uid"));
    }

    /** The posted JSON report, once its own "uid" is the account's. */
    static JsonObject report(Backend b, Backend.Request r) throws Backend.Refused {
        JsonObject report = r.json();
        account(b, report.has("uid") ? report.get("uid").getAsString() : null);
        return report;
    }

    private static JsonObject account(Backend b, String uid) throws Backend.Refused {
        if (uid == null || !uid.equals(b.store.get("uid").getAsString())) {
            throw new Backend.Refused(403, "unknown account " + uid);
        }
        return b.store;
    }

    /** The user of the request's account whose subuid it names. */
    static JsonObject user(Backend b, Backend.Request r) throws Backend.Refused {
        account(b, r);
        for (JsonElement e : b.list("users")) {
            if (e.getAsJsonObject().get("subuid").getAsString().equals(r.param("subuid"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Backend.Refused(403, "unknown user " + r.param("subuid"));
    }

    /** The user whose name and password hash match, or null. */
    static JsonObject user(Backend b, String name, String passwordMd5) {
        for (JsonElement e : b.list("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("username").getAsString().equalsIgnoreCase(name)
                    && user.get("password_md5").getAsString().equalsIgnoreCase(passwordMd5)) {
                return user;
            }
        }
        return null;
    }

    private static Object login(Backend b, Backend.Request r) {
        JsonObject user = user(b, r.param("app_user"), r.param("app_password"));
        if (user == null) {
            return Backend.json("ret", "error", "code", "1", "msg", "Wrong username or password");
        }
        return Backend.json("ret", "ok", "code", "0", "uid", b.store.get("uid").getAsString(),
                "subuid", user.get("subuid").getAsString(), "member", user.get("member"),
                "memberAttributes", user.get("memberAttributes"), "languages", b.store.get("languages"));
    }

    /** Keeps each uploaded file, readable again under files/NAME, and notes what it belongs to. */
    private static Object upload(Backend b, Backend.Request r) throws Backend.Refused {
        account(b, r);
        if (r.parts.isEmpty()) {
            throw new Backend.Refused(400, "no file");
        }
        JsonArray names = new JsonArray();
        for (Backend.Part part : r.parts) {
            b.files.put(part.filename, part.data);
            b.list("uploads").add(Backend.json("filename", part.filename, "size", part.data.length,
                    "id", r.param("id"), "report", r.param("report"), "sub_report", r.param("sub_report")));
            names.add(b.fileUrl(part.filename));
        }
        return Backend.json("ret", "ok", "code", "0", "url", names);
    }
}
