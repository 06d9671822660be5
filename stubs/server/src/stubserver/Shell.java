package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Shell area: the ads configuration (the same list the app bundles as res/raw/ads_config.json)
 * and the app configuration with the privacy-policy timestamp the consent check compares.
 */
public class Shell implements StubServer.Handlers {
    /** The handler of the server's current state (tests reach it here). */
    public static volatile Shell current;

    /** Time of the last privacy-policy change; a test changes it to make the app ask for consent again. */
    public long policyTimestamp = 1500000000000L;
    public boolean fbFriendPermission;
    /** The ads list the server answers; null: the one the app bundles. A test changes it to see the app take the server's. */
    public String adsConfig;

    @Override
    public void register(StubServer s) {
        current = this;
        s.on("GET", "/feeds-1.0/ads/getAllAds", call -> call.send(new JsonParser().parse(adsConfig != null ? adsConfig : new String(
                Files.readAllBytes(Paths.get("src/main/res/raw/ads_config.json")), StandardCharsets.UTF_8)).getAsJsonObject()));
        s.on("GET", "/andor-feeds-1.0/home/config", call -> {
            JsonObject body = new JsonObject();
            body.addProperty("lastUpdatedTimestamp", policyTimestamp);
            body.addProperty("fbFriendPermission", fbFriendPermission);
            call.ok(body);
        });
    }
}
