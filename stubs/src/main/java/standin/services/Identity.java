package standin.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;

import standin.services.Http.Fail;

/**
 * Stand-in for how the web service tells who is calling: the identity block of a request body
 * ({@code secret}, and {@code profile} + {@code proof} from MojangProof, or the notary's
 * {@code vouch}, or only {@code name}). The proof is checked with the stand-in Mojang's own keys,
 * which live in this process.
 */
final class Identity {
    /** How far a proof's challenge time may be from ours. */
    private static final long CHALLENGE_MS = 5 * 60_000L;
    /** How long a vouch is taken after the notary signed it. */
    private static final long VOUCH_MS = 10 * 60_000L;

    /**
     * Who called. {@code proven}: a Mojang proof or a vouch named the account {@code id} and
     * {@code name}. {@code key}: the account the service keeps things under (the Mojang id, else
     * the id of a service account this machine is linked to, else ""). {@code why}: what was wrong
     * with the proof, "absent" when none was sent. {@code fp}: hex sha256 of the sync secret.
     */
    record Caller(String name, String id, boolean proven, String key, String why, String fp, boolean sent) {
        /** Refuses a caller without an account on the service. */
        Caller account() {
            if (key.isEmpty()) throw unproven();
            return this;
        }

        /** Refuses a caller without a Mojang proof or vouch. */
        Caller proof() {
            if (!proven) throw unproven();
            return this;
        }

        Fail unproven() {
            JsonObject body = Http.json("error", "account not proven");
            body.addProperty("reason", why);
            return new Fail(403, body);
        }
    }

    /** What a proof showed: the account, or {@code why} it shows nothing. */
    private record Verdict(String why, String id, String name) {
        static Verdict no(String why) {
            return new Verdict(why, "", "");
        }
    }

    private final Store store;
    private final Keys keys;

    Identity(Store store, Keys keys) {
        this.store = store;
        this.keys = keys;
    }

    Caller of(JsonObject body) {
        String secret = Http.str(body, "secret");
        String fp = secret.isEmpty() ? "" : Http.sha256Hex(secret);
        boolean sent = body.has("profile") && body.has("proof") || body.has("vouch");
        Verdict verdict;
        try {
            verdict = body.has("profile") && body.has("proof")
                    ? proof(body.getAsJsonObject("profile"), body.getAsJsonObject("proof"))
                    : body.has("vouch") ? vouch(body.getAsJsonObject("vouch"), fp) : Verdict.no("absent");
        } catch (RuntimeException e) {
            verdict = Verdict.no("malformed");
        }
        if (verdict.why.isEmpty()) return new Caller(verdict.name, verdict.id, true, verdict.id, "", fp, true);
        String why = verdict.why;
        String key = "";
        if (!fp.isEmpty()) {
            for (Store.SpAccount account : store.data.sp.values()) {
                if (account.fps.contains(fp)) key = account.id;
            }
        }
        return new Caller(Http.str(body, "name"), "", false, key, why, fp, sent);
    }

    /** The account a sound proof names, else what is wrong with it. */
    private Verdict proof(JsonObject profile, JsonObject proof) {
        String value = Http.str(profile, "value");
        if (!Keys.verify("SHA1withRSA", keys.session.getPublic(), value.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(Http.str(profile, "signature")))) return Verdict.no("profile");
        JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8)).getAsJsonObject();
        String id = Http.lower(Http.str(textures, "profileId").replace("-", ""));
        String name = Http.str(textures, "profileName");
        if (!id.matches("[0-9a-f]{32}") || name.isEmpty()) return Verdict.no("malformed");
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] der = b64.decode(Http.str(proof, "publicKey"));
        long expiresAt = proof.get("expiresAt").getAsLong();
        if (!Keys.verify("SHA1withRSA", keys.services.getPublic(), Mojang.keySigned(id, expiresAt, der),
                b64.decode(Http.str(proof, "keySignature")))) return Verdict.no("certificate");
        if (expiresAt < System.currentTimeMillis()) return Verdict.no("expired");
        String challenge = Http.str(proof, "challenge");
        if (Math.abs(System.currentTimeMillis() - Long.parseLong(challenge)) > CHALLENGE_MS) return Verdict.no("stale-challenge");
        PublicKey key;
        try {
            key = Keys.publicKey(der);
        } catch (Exception e) {
            return Verdict.no("certificate");
        }
        if (!Keys.verify("SHA256withRSA", key, challenge.getBytes(StandardCharsets.UTF_8),
                b64.decode(Http.str(proof, "challengeSignature")))) return Verdict.no("challenge");
        return new Verdict("", id, name);
    }

    /** The account of a vouch the notary signed for this machine, else "vouch". */
    private Verdict vouch(JsonObject vouch, String fp) {
        String value = Http.str(vouch, "value");
        if (!Keys.verify("SHA256withRSA", keys.notary.getPublic(), value.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(Http.str(vouch, "signature")))) return Verdict.no("vouch");
        JsonObject note = JsonParser.parseString(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8)).getAsJsonObject();
        if (fp.isEmpty() || !fp.equals(Http.str(note, "holder"))) return Verdict.no("vouch");
        if (System.currentTimeMillis() - note.get("at").getAsLong() > VOUCH_MS) return Verdict.no("vouch");
        return new Verdict("", Http.str(note, "profileId"), Http.str(note, "profileName"));
    }
}
