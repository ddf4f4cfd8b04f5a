package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's paths for broadcast messages and the push player id.
 */
class Broadcasts {

    static void register(Backend b) {
        b.on("getBroadcastingList", r -> {
            Accounts.account(b, r);
            return ok(page(newestFirst(b.list("broadcasts"), "date"), r.param("page"), r.param("pageSize")));
        });
        b.on("getBroadcasting", r -> {
            Accounts.account(b, r);
            JsonArray one = new JsonArray();
            one.add(byId(b.list("broadcasts"), r.param("id")));
            return ok(one);
        });
        b.on("setBroadcastingRead", r -> {
            Accounts.account(b, r);
            byId(b.list("broadcasts"), r.param("id")).addProperty("has_read", "yes");
            return ok(new JsonArray());
        });
        b.on("sendCustomerInfo", r -> {
            Accounts.account(b, r);
            if (r.param("player_id") == null || r.param("player_id").isEmpty()) {
                return Backend.json("ret", "error", "msg", "no player id");
            }
            // One record per player id: a second send for the same install replaces the first.
            JsonArray players = b.list("players");
            for (int i = players.size() - 1; i >= 0; i--) {
                if (r.param("player_id").equals(players.get(i).getAsJsonObject().get("player_id").getAsString())) {
                    players.remove(i);
                }
            }
            players.add(Backend.json("player_id", r.param("player_id"), "subuid", r.param("subuid"), "type",
                    r.param("type")));
            return ok(new JsonObject());
        });
    }

    static JsonObject ok(JsonElement data) {
        return Backend.json("ret", "ok", "code", "0", "data", data);
    }

    /** The item with this id; an unknown id is answered with an error. */
    static JsonObject byId(JsonArray items, String id) throws Backend.Refused {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Backend.Refused(404, "no item " + id);
    }

    /** The items sorted by a numeric or date text key, largest first. */
    static List<JsonObject> newestFirst(JsonArray items, String key) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : items) {
            sorted.add(e.getAsJsonObject());
        }
        sorted.sort((x, y) -> y.get(key).getAsString().compareTo(x.get(key).getAsString()));
        return sorted;
    }

    /** One page (counted from 0) of pageSize items, 20 when not given. */
    static JsonArray page(List<JsonObject> items, String page, String pageSize) {
        int size = pageSize == null ? 20 : Integer.parseInt(pageSize);
        int from = (page == null ? 0 : Integer.parseInt(page)) * size;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            out.add(items.get(i).deepCopy());
        }
        return out;
    }
}
