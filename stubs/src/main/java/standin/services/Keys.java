package standin.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Stand-in for the signing keys of the outside servers: Mojang's session server (it signs the
 * textures property), Mojang's services (they sign each profile public key) and the web service's
 * notary (it opens sealed requests and signs its vouches). RSA 2048, made once and kept in the
 * work folder so that proofs a client cached stay valid across restarts.
 */
final class Keys {
    final KeyPair session;
    final KeyPair services;
    final KeyPair notary;

    private Keys(KeyPair session, KeyPair services, KeyPair notary) {
        this.session = session;
        this.services = services;
        this.notary = notary;
    }

    static Keys load(Path file) throws Exception {
        JsonObject saved = Files.isRegularFile(file)
                ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        JsonObject out = new JsonObject();
        Keys keys = new Keys(pair(saved, out, "session"), pair(saved, out, "services"), pair(saved, out, "notary"));
        if (!out.equals(saved)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        }
        return keys;
    }

    private static KeyPair pair(JsonObject saved, JsonObject out, String name) throws Exception {
        Base64.Encoder b64 = Base64.getEncoder();
        KeyPair pair;
        if (saved.has(name)) {
            JsonObject held = saved.getAsJsonObject(name);
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            pair = new KeyPair(
                    rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(held.get("public").getAsString()))),
                    rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(held.get("private").getAsString()))));
        } else {
            pair = fresh();
        }
        JsonObject held = new JsonObject();
        held.addProperty("public", b64.encodeToString(pair.getPublic().getEncoded()));
        held.addProperty("private", b64.encodeToString(pair.getPrivate().getEncoded()));
        out.add(name, held);
        return pair;
    }

    static KeyPair fresh() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /** False for a bad signature, and for one that is not even well formed. */
    static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] sig) {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    static PublicKey publicKey(byte[] der) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }
}
