package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The stand-in's paths for broadcast messages and the push player id.
 */
class Broadcasts {

    static void register(Backend b) {
        b.on("getBroadcastingList", r -> {
            Accounts.account(b, r);
            return Backend.ok(Backend.page(Backend.newestFirst(b.list("broadcasts"), "date"), r.param("page"),
                    r.param("pageSize")));
        });
        b.on("getBroadcasting", r -> {
            Accounts.account(b, r);
            JsonArray one = new JsonArray();
            one.add(Backend.byId(b.list("broadcasts"), r.param("id")));
            return Backend.ok(one);
        });
        b.on("setBroadcastingRead", r -> {
            Accounts.account(b, r);
            Backend.byId(b.list("broadcasts"), r.param("id")).addProperty("has_read", "yes");
            return Backend.ok(new JsonArray());
        });
        b.on("sendCustomerInfo", r -> {
            Accounts.account(b, r);
            if (r.param("player_id") == null || r.param("player_id").isEmpty()) {
                return Backend.json("ret", "error", "msg", "no player id");
            }
            // One record per player id: a second send for the same install replaces the first.
            Backend.replace(b.list("players"), "player_id", Backend.json("player_id", r.param("player_id"),
                    "subuid", r.param("subuid"), "type", r.param("type")));
            return Backend.ok(new JsonObject());
        });
    }
}
