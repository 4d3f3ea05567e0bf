/*
 * Gets a signed note from a configured notary server saying this account is playing, and keeps it
 * for four minutes per profile. vouch() first tries the cache. If that misses, it needs a notary
 * URL and key, runs a session handshake, seals the resulting server hash and a digest of the sync
 * secret, and posts them with the user name to the notary's /vouch path. A 200 reply that has
 * value and signature is stored in three volatile fields, which clear() resets. Every failure
 * returns null instead of throwing.
 */
package me.zalvivo.capesmod.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.config.CapesConfig;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * The client's half of the notary: after a Mojang session handshake, the notary vouches that this
 * account is playing. The request is sealed with the notary's public key.
 */
public final class MojangNotary {
    private MojangNotary() {}

    /** How long a vouch is reused before a new one is requested. */
    private static final long REUSE_MS = 4 * 60_000L;
    /**
     * Connects within five seconds; each request also gets its own ten-second limit when it is
     * built.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private static volatile JsonObject cached;
    private static volatile String cachedFor = "";
    private static volatile long cachedUntil;

    /**
     * The vouch for this account, reused while fresh, or null — the notary is not set up, refused
     * the request, answered without a note, or could not be reached.
     */
    @Nullable
    public static JsonObject vouch() {
        String profile = MojangSession.profileId();
        JsonObject known = cached;
        // A hit needs the same profile and an unexpired time: a note stored at time t is reused
        // until t + 240000 ms.
        if (known != null && profile.equals(cachedFor) && System.currentTimeMillis() < cachedUntil) return known;
        String base = CapesConfig.getNotaryUrl().trim();
        if (base.isBlank() || CapesConfig.getNotaryKey().isBlank()) return null;
        // Only one trailing slash is removed, so appending "/vouch" does not give a double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        try {
            String name = Minecraft.getInstance().getUser().getName();
            if (name == null || name.isBlank()) return null;
            String serverHash = MojangSession.handshake();
            // Without a handshake there is nothing to vouch for, and the cache is left untouched.
            if (serverHash == null) return null;

            JsonObject inner = new JsonObject();
            inner.addProperty("serverId", serverHash);
            // Only the SHA-256 hex digest of the sync secret is sent, and only inside the sealed
            // part.
            inner.addProperty("holder", CapeSyncHttp.sha256Hex(CapesConfig.getSyncSecret().getBytes(StandardCharsets.UTF_8)));

            JsonObject request = new JsonObject();
            request.addProperty("username", name);
            // The user name travels in the clear, while serverId and holder can be read only with
            // the notary's private key.
            request.addProperty("sealed", seal(inner.toString()));

            HttpResponse<String> answer = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/vouch"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "CapesMod/1.0 (+fabric)")
                    .POST(HttpRequest.BodyPublishers.ofString(request.toString(), StandardCharsets.UTF_8))
                    .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (answer.statusCode() != 200) {
                CapesLog.warn("The notary would not vouch for this account ({}): {}", answer.statusCode(), answer.body());
                return null;
            }
            // A reply that is not a JSON object throws here and ends up in the catch below as
            // null.
            JsonObject note = JsonParser.parseString(answer.body()).getAsJsonObject();
            if (!note.has("value") || !note.has("signature")) {
                CapesLog.warn("The notary answered without a note");
                return null;
            }
            cached = note;
            cachedFor = profile;
            cachedUntil = System.currentTimeMillis() + REUSE_MS;
            CapesLog.info("The notary vouched for this account");
            return note;
        } catch (Exception e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            CapesLog.warn("Could not reach the notary: {}", e.toString());
            return null;
        }
    }

    /** Encrypt to the notary's public key (RSA-OAEP with SHA-256). */
    private static String seal(String plain) throws Exception {
        // The configured key must be Base64 X.509 DER. A malformed key throws, and vouch() turns
        // that into null.
        byte[] der = Base64.getDecoder().decode(CapesConfig.getNotaryKey());
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(der));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Once cached is null, the next vouch() always misses and asks the notary again.
     */
    public static void clear() { cached = null; cachedFor = ""; cachedUntil = 0L; }
}
