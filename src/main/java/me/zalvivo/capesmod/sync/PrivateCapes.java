package me.zalvivo.capesmod.sync;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.zalvivo.capesmod.config.CapesConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Private capes. Each entry of the map sits under a slot derived from the
 * sync secret's fingerprint and the cape id, and is encrypted with a key
 * derived from the same fingerprint, so only the owner can find and open it.
 */
public final class PrivateCapes {

    public static final int FREE_LIMIT = 3;
    public static final int DONOR_LIMIT = 250;

    private PrivateCapes() {}

    /** The most private capes one save may hold, 250 for donors, 3 otherwise. */
    public static int limit() {
        // Read on each call, so a change in donor status applies at once.
        return CapesConfig.isDonor() ? DONOR_LIMIT : FREE_LIMIT;
    }

    /** Cached per secret so the hashing runs once rather than per lookup. */
    private static String fingerprint = "";
    private static String fingerprintOf = "";

    private static String fingerprint() {
        String secret = CapesConfig.getSyncSecret();
        // The fingerprint is recomputed only when the secret changes. While the secret is still
        // the empty string it stays empty, so open finds nothing.
        if (!secret.equals(fingerprintOf)) {
            fingerprintOf = secret;
            fingerprint = hex(sha256(secret));
        }
        return fingerprint;
    }

    /* ---------------------------------------------- resolving ------ */

    /** Opens one cape of the map with the current sync secret. */
    @Nullable
    public static String open(String id, JsonObject slots) {
        return open(fingerprint(), id, slots);
    }

    /** Same, with the fingerprint given. Null when the entry is missing or cannot be decrypted. */
    @Nullable
    public static String open(String fingerprint, String id, JsonObject slots) {
        if (slots == null || fingerprint.isEmpty()) return null;
        // The slot name is the first 12 hex digits of SHA-256 over the fingerprint and the
        // lowercased id, so the case of an id does not matter.
        String entry = hex(sha256(fingerprint + ":" + id.toLowerCase(Locale.ROOT))).substring(0, 12);
        // A slot that holds an object or an array counts as missing.
        if (!slots.has(entry) || !slots.get(entry).isJsonPrimitive()) return null;
        try {
            byte[] box = Base64.getDecoder().decode(slots.get(entry).getAsString());
            // 12 byte nonce followed by at least the 16 byte tag.
            if (box.length < 12 + 16) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key is the 32 byte SHA-256 of the fingerprint with a fixed suffix, so AES-256.
            // The nonce is the first 12 bytes, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(sha256(fingerprint + ":capes-private"), "AES"),
                    new GCMParameterSpec(128, box, 0, 12));
            // doFinal checks the tag, so a wrong secret or an altered entry throws instead of
            // returning garbage.
            return new String(cipher.doFinal(box, 12, box.length - 12), StandardCharsets.UTF_8);
        } catch (Exception fail) {
            // Bad Base64, a bad tag or any other failure all read as "no cape".
            return null;
        }
    }

    /* ------------------------------------------- helpers ------ */

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception fail) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(fail);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Gives two lowercase digits per byte, so 0x0A becomes "0a". The masks undo the sign
            // extension of negative bytes.
            out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }
}
