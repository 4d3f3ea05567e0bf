/*
 * Sends real HTTP requests to the public session server for joins and profile lookups.
 */
package com.mojang.authlib.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Stand-in for authlib's session service: joins and profile lookups at Mojang's session server. */
public class MinecraftSessionService {
    private static final String BASE = "https://sessionserver.mojang.com/session/minecraft/";
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** Tells the session server this account is joining the server with that id. */
    public void joinServer(UUID profileId, String accessToken, String serverId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", accessToken);
        body.addProperty("selectedProfile", profileId.toString().replace("-", ""));
        body.addProperty("serverId", serverId);
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(BASE + "join"))
                .timeout(Duration.ofSeconds(8)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // A refused join throws a plain Exception here, whereas authlib's session service throws
        // AuthenticationException.
        if (res.statusCode() / 100 != 2) throw new Exception("join refused: " + res.statusCode() + " " + res.body());
    }

    /** The profile with its signed textures, or null when there is none. */
    @Nullable
    public GameProfile fetchProfile(UUID id) throws Exception {
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(
                URI.create(BASE + "profile/" + id.toString().replace("-", "") + "?unsigned=false"))
                .timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) return null;
        JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
        Map<String, GameProfile.Property> properties = new HashMap<>();
        JsonArray list = json.has("properties") ? json.getAsJsonArray("properties") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject p = e.getAsJsonObject();
            properties.put(p.get("name").getAsString(), new GameProfile.Property(p.get("name").getAsString(),
                    p.get("value").getAsString(), p.has("signature") ? p.get("signature").getAsString() : null));
        }
        return new GameProfile(id, json.get("name").getAsString(), properties);
    }
}
