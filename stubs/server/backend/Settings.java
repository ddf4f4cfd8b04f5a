package backend;

import com.google.gson.JsonObject;

/**
 * The stand-in's paths for the profile, push registration and the about text.
 */
class Settings {

    static void register(Backend b) {
        b.on("sendProfile", r -> {
            JsonObject member = Accounts.user(b, r).getAsJsonObject("member");
            for (String key : new String[] { "first_name", "last_name", "your_email" }) {
                member.addProperty(key, r.param(key) == null ? "" : r.param(key));
            }
            return Backend.ok(member);
        });
        b.on("registerDevice", r -> {
            String subuid = Accounts.user(b, r).get("subuid").getAsString();
            String player = r.param("player_id") == null ? "" : r.param("player_id");
            JsonObject device = Backend.json("player_id", player, "subuid", subuid,
                    "country", r.param("country"), "language", r.param("language"));
            Backend.replace(settings(b).getAsJsonArray("devices"), "player_id", device);
            return Backend.ok(device);
        });
        b.on("getInfotext", r -> {
            Accounts.account(b, r);
            return Backend.ok(settings(b).get("infotext"));
        });
    }

    static JsonObject settings(Backend b) {
        return b.store.getAsJsonObject("settings");
    }
}
