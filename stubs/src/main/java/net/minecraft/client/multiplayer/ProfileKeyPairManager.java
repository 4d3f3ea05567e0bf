package net.minecraft.client.multiplayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.User;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;

/**
 * Stand-in for the game's ProfileKeyPairManager: fetches the account's chat-signing key pair from
 * Mojang's services (player/certificates, with the access token), as the game does.
 */
public class ProfileKeyPairManager {
    private static final String CERTIFICATES = "https://api.minecraftservices.com/player/certificates";
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final User user;
    private CompletableFuture<Optional<ProfileKeyPair>> keyPair;

    public ProfileKeyPairManager(User user) {
        this.user = user;
    }

    public synchronized CompletableFuture<Optional<ProfileKeyPair>> prepareKeyPair() {
        // The pair is kept only in memory and is fetched again once refreshedAfter has passed or a
        // fetch gave nothing; the game also caches it on disk.
        if (keyPair == null || keyPair.isDone() && keyPair.join().map(k -> Instant.now().isAfter(k.refreshedAfter())).orElse(true)) {
            keyPair = CompletableFuture.supplyAsync(this::fetch, Util.backgroundExecutor());
        }
        return keyPair;
    }

    private Optional<ProfileKeyPair> fetch() {
        try {
            HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(CERTIFICATES))
                    .timeout(Duration.ofSeconds(8)).header("Authorization", "Bearer " + user.getAccessToken())
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) return Optional.empty();
            JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
            JsonObject pair = json.getAsJsonObject("keyPair");
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(pem(pair.get("privateKey").getAsString())));
            PublicKey publicKey = rsa.generatePublic(new X509EncodedKeySpec(pem(pair.get("publicKey").getAsString())));
            Instant expires = Instant.parse(json.get("expiresAt").getAsString());
            byte[] signature = Base64.getDecoder().decode(json.get("publicKeySignatureV2").getAsString());
            return Optional.of(new ProfileKeyPair(privateKey, new ProfilePublicKey(
                    new ProfilePublicKey.Data(expires, publicKey, signature)), Instant.parse(json.get("refreshedAfter").getAsString())));
        } catch (Exception e) {
            // Every failure (network, status or parse) gives empty and nothing is logged, unlike
            // the game, which logs it.
            return Optional.empty();
        }
    }

    private static byte[] pem(String text) {
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }
}
