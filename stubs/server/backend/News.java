package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in's paths for news, photo galleries and info pages. News items and info pages are
 * held per country (the index of the app's country list); image fields name files in files/.
 */
class News {

    static void register(Backend b) {
        b.on("getEvents", r -> {
            Accounts.account(b, r);
            JsonArray out = new JsonArray();
            for (JsonObject item : ofCountry(b, "news", r, Comparator.comparingLong(
                    (JsonObject o) -> o.get("start_date").getAsLong()).reversed())) {
                out.add(Backend.json("id", item.get("id"), "start_date", item.get("start_date"),
                        "title", item.get("title"), "content", item.get("content"),
                        "photo_thumb", url(b, item, "photo_thumb"), "photo_device", url(b, item, "photo_device"),
                        "photo_original", url(b, item, "photo_original"),
                        "photogallery_id", item.get("photogallery_id")));
            }
            return Backend.ok(out);
        });
        b.on("getPhotogallery", r -> {
            Accounts.account(b, r);
            for (JsonElement e : b.list("news")) {
                JsonObject item = e.getAsJsonObject();
                if (item.has("photogallery_id") && item.get("photogallery_id").getAsString().equals(r.param("id"))) {
                    JsonArray out = new JsonArray();
                    for (JsonElement p : item.getAsJsonArray("photos")) {
                        JsonObject photo = p.getAsJsonObject();
                        out.add(Backend.json("id", photo.get("id"), "title", photo.get("title"),
                                "creation_date", photo.get("creation_date"), "device_url", url(b, photo, "device"),
                                "original_url", url(b, photo, "original")));
                    }
                    return Backend.ok(out);
                }
            }
            throw new Backend.Refused(404, "no photo gallery " + r.param("id"));
        });
        b.on("getInfopages", r -> {
            Accounts.account(b, r);
            JsonArray out = new JsonArray();
            for (JsonObject page : ofCountry(b, "infopages", r,
                    Comparator.comparingInt((JsonObject o) -> o.get("sort").getAsInt()))) {
                out.add(Backend.json("id", page.get("id"), "sort", page.get("sort"), "title", page.get("title"),
                        "content", page.get("content"), "photo_thumb", url(b, page, "photo_thumb"),
                        "photo_original", url(b, page, "photo_original")));
            }
            return Backend.ok(out);
        });
        b.on("trackNewsRead", r -> markRead(b, r, "news"));
        b.on("trackInfopageRead", r -> markRead(b, r, "infopages"));
    }

    /** The items of key for the request's country, sorted, at most "max" of them. */
    private static List<JsonObject> ofCountry(Backend b, String key, Backend.Request r, Comparator<JsonObject> order) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : b.list(key)) {
            if (e.getAsJsonObject().get("country").getAsString().equals(r.param("country"))) {
                items.add(e.getAsJsonObject());
            }
        }
        items.sort(order);
        int max = r.param("max") == null ? items.size() : Integer.parseInt(r.param("max"));
        return items.subList(0, Math.min(max, items.size()));
    }

    /** The address the server serves the named file at, or null when the field is empty. */
    private static String url(Backend b, JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? b.fileUrl(o.get(field).getAsString()) : null;
    }

    /** Notes that the request's user has read the item of key with the posted id. */
    private static Object markRead(Backend b, Backend.Request r, String key) throws Backend.Refused {
        String subuid = Accounts.user(b, r).get("subuid").getAsString();
        JsonObject item = Backend.byId(b.list(key), r.param("id"));
        if (!item.has("read_by")) {
            item.add("read_by", new JsonArray());
        }
        JsonArray readBy = item.getAsJsonArray("read_by");
        if (!readBy.contains(new com.google.gson.JsonPrimitive(subuid))) {
            readBy.add(subuid);
        }
        return Backend.ok(Backend.json("id", r.param("id"), "read_by", readBy.size()));
    }
}
