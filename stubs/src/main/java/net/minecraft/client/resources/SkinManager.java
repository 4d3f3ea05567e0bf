package net.minecraft.client.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Services;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the game's SkinManager: a profile's skin and cape, read from its textures property
 * (fetched from the session server when the profile lacks it), downloaded from the texture server
 * and registered as textures. Until then the default skin for the id stands in. A lookup is kept per
 * textures property, so a changed one is read anew; a profile without one is fetched at each lookup.
 */
public class SkinManager {
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final Map<String, CompletableFuture<PlayerSkin>> lookups = new ConcurrentHashMap<>();
    private final Services services;

    public SkinManager(Services services) {
        this.services = services;
    }

    /**
     * This stub ignores requireSecure and builds every skin as secure; the game checks the
     * signature on the textures property and can refuse unsigned textures.
     */
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        PlayerSkin fallback = DefaultPlayerSkin.get(profile.id());
        Supplier<CompletableFuture<PlayerSkin>> load = () -> CompletableFuture.supplyAsync(() -> load(profile, fallback), Util.backgroundExecutor());
        CompletableFuture<PlayerSkin> future = profile.properties().containsKey("textures")
                ? lookups.computeIfAbsent(profile.properties().get("textures").value(), textures -> load.get()) : load.get();
        return () -> future.getNow(fallback);
    }

    private PlayerSkin load(GameProfile profile, PlayerSkin fallback) {
        try {
            GameProfile full = profile.properties().containsKey("textures") ? profile
                    : services.profileResolver().fetchById(profile.id()).orElse(null);
            if (full == null || !full.properties().containsKey("textures")) return fallback;
            JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(
                    full.properties().get("textures").value()), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
            ClientAsset.Texture body = fallback.body();
            PlayerModelType model = fallback.model();
            if (textures.has("SKIN")) {
                JsonObject skin = textures.getAsJsonObject("SKIN");
                body = download(skin.get("url").getAsString(), "skins/");
                boolean slim = skin.has("metadata") && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
                model = slim ? PlayerModelType.SLIM : PlayerModelType.WIDE;
            }
            ClientAsset.Texture cape = textures.has("CAPE") ? download(textures.getAsJsonObject("CAPE").get("url").getAsString(), "capes/") : null;
            // The elytra is always null here; the game also reads an ELYTRA entry from the
            // textures.
            return new PlayerSkin(body == null ? fallback.body() : body, cape, null, model, true);
        } catch (Exception e) {
            return fallback;
        }
    }

    @Nullable
    private ClientAsset.Texture download(String url, String folder) throws Exception {
        String hash = url.substring(url.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        HttpResponse<byte[]> res = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() != 200) return null;
        NativeImage image = NativeImage.read(res.body());
        Identifier id = Identifier.withDefaultNamespace(folder + hash);
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image)));
        return new ClientAsset.ResourceTexture(id, id);
    }
}
