package me.zalvivo.capesmod.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;

import me.zalvivo.capesmod.CapesLog;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;

import org.jetbrains.annotations.Nullable;

/**
 * Proof that a session belongs to the account Mojang vouched for: the
 * profile's textures property as Mojang signed it, and a timestamp signed
 * with the session's profile key, together with Mojang's signature over that
 * key.
 */
public final class MojangProof {
	/**
	 * The query asks the session server to include each property's signature, which signedProfile
	 * requires.
	 */
	private static final String PROFILE =
		"https://sessionserver.mojang.com/session/minecraft/profile/%s?unsigned=false";
	/**
	 * One hour: 60 * 60 * 1000 = 3,600,000 ms, measured from the last successful fetch.
	 */
	private static final long PROFILE_CACHE_MS = 60 * 60 * 1000L; // one hour

	private static final HttpClient CLIENT =
		HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	private static volatile JsonObject cachedProfile; // the signed textures property, not the whole profile
	private static volatile String cachedFor = "";
	private static volatile long profileAt;

	private static volatile String lastProblem = "unproven";
	private static volatile boolean certificateAbsenceLogged;
	private static volatile JsonObject capeReadFrom;
	private static volatile String capeRead = "";

	/**
	 * The cape texture id of our own session, read from the cached signed
	 * profile. Empty when there is no cape, nothing is cached, or the cached
	 * profile belongs to another account.
	 */
	public static String ownCapeTextureId() {
		JsonObject profile = cachedProfile;
		if (profile == null) return ""; // nothing proven, nothing claimed
		// After an account switch the cache may still hold the previous account's profile, so
		// its cape is never reported as ours.
		if (!MojangSession.profileId().equals(cachedFor)) return ""; // another account's profile
		// Compared by reference. Every fetch builds a new object, so a refetched profile is always
		// read again, even with identical content.
		if (profile == capeReadFrom) return capeRead; // already read from this profile
		String id = "";
		try {
			byte[] raw = Base64.getDecoder().decode(profile.get("value").getAsString());
			JsonObject textures = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonObject("textures");
			if (textures != null && textures.has("CAPE")) {
				String url = textures.getAsJsonObject("CAPE").get("url").getAsString();
				// The texture id is the URL's last path segment, lower-cased. It is kept only
				// if it is 32 to 64 hex digits, otherwise the id stays empty.
				String tex = url.substring(url.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
				if (tex.matches("[0-9a-f]{32,64}")) id = tex;
			}
		} catch (RuntimeException ignored) {
			// Any missing field or malformed JSON or Base64 gives an empty id, which is still
			// remembered for this profile.
			id = "";
		}
		// Written before capeReadFrom. A reader that sees the new profile through the volatile
		// field then also sees its matching id.
		capeRead = id;
		capeReadFrom = profile; // remembered per profile, so a freshly fetched one is read again
		return id;
	}

	private MojangProof() {
	}

	/** The signed profile and the account certificate, or null when either cannot be had. */
	@Nullable
	public static JsonObject build() {
		try {
			JsonObject profile = signedProfile();
			if (profile == null) return null;
			// The certificate is only attempted once the signed profile is in hand. lastProblem is
			// cleared only when both succeed.
			JsonObject proof = certificate();
			if (proof == null) return null;
			lastProblem = "";
			JsonObject out = new JsonObject();
			out.add("profile", profile);
			out.add("proof", proof);
			return out;
		} catch (Exception e) {
			// Put the interrupt flag back so the calling thread still sees it.
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			// Covers network failures, interruptions and malformed responses alike, such as a
			// missing "properties" array or "name" field.
			lastProblem = "error";
			CapesLog.warn("Could not build the identity proof: {}", e.toString());
			return null;
		}
	}

	/** Makes the next proof fetch the signed profile again. */
	public static void forget() {
		// Only the age is reset. The cached profile stays, so ownCapeTextureId keeps answering
		// from it until a fetch replaces it.
		profileAt = 0;
	}

	/** Why the last proof is missing, or "unproven" when no problem is recorded. */
	public static String lastProblem() {
		String problem = lastProblem;
		// An empty value, recorded after a successful build, is also reported as "unproven".
		return problem.isEmpty() ? "unproven" : problem;
	}

	/**
	 * Adds our own proof to the request whenever we can build one, and falls
	 * back to the notary's vouch when we cannot. Returns what was added, or
	 * null when neither was available.
	 */
	@Nullable
	public static JsonObject attach(JsonObject request) {
		// build has already recorded why it failed. The notary is asked only when our own proof
		// cannot be built.
		JsonObject own = build();
		if (own != null) {
			request.add("profile", own.getAsJsonObject("profile"));
			request.add("proof", own.getAsJsonObject("proof"));
			return own;
		}
		JsonObject vouch = MojangNotary.vouch();
		if (vouch != null) request.add("vouch", vouch);
		return vouch;
	}

	/** Mojang's signed textures property, fetched at most once an hour per account. */
	@Nullable
	private static JsonObject signedProfile() throws Exception {
		String id = MojangSession.profileId();
		JsonObject cached = cachedProfile;
		// Reused only for the same account and while under an hour old. Otherwise every call goes
		// to the network.
		if (cached != null && id.equals(cachedFor) && System.currentTimeMillis() - profileAt < PROFILE_CACHE_MS) {
			return cached;
		}
		HttpRequest req = HttpRequest.newBuilder(URI.create(PROFILE.formatted(id)))
			.timeout(Duration.ofSeconds(8))
			.header("User-Agent", "CapesMod/1.0 (+fabric)")
			.GET().build();
		// Blocks the calling thread for up to the 5 s connect and 8 s request timeouts.
		HttpResponse<String> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (res.statusCode() != 200) {
			// A 404 is read as the account not existing. Any other non-200 status counts as no
			// profile.
			lastProblem = res.statusCode() == 404 ? "no-account" : "no-profile";
			CapesLog.warn("Mojang would not hand over the signed profile ({})", res.statusCode());
			return null;
		}
		for (JsonElement property : JsonParser.parseString(res.body()).getAsJsonObject()
			.getAsJsonArray("properties")) {
			JsonObject p = property.getAsJsonObject();
			// Only the first "textures" property that carries a signature is used. Only its value
			// and signature are kept.
			if (!"textures".equals(p.get("name").getAsString()) || !p.has("signature")) continue;
			JsonObject out = new JsonObject();
			out.addProperty("value", p.get("value").getAsString());
			out.addProperty("signature", p.get("signature").getAsString());
			cachedProfile = out;
			cachedFor = id;
			profileAt = System.currentTimeMillis();
			return out;
		}
		lastProblem = "no-signature";
		CapesLog.warn("The signed profile carried no signature");
		return null;
	}

	/** The account certificate: a key pair Mojang signed, and a fresh signature of ours over the current time. */
	@Nullable
	private static JsonObject certificate() throws Exception {
		// join blocks until the game's key pair manager finishes preparing the pair.
		Optional<ProfileKeyPair> found = Minecraft.getInstance()
			.getProfileKeyPairManager().prepareKeyPair().join();
		if (found.isEmpty()) {
			lastProblem = "no-keypair";
			// Warned once per run, but lastProblem is set on every failed attempt.
			if (!certificateAbsenceLogged) {
				certificateAbsenceLogged = true;
				CapesLog.warn("Mojang vouched for this account's name but issued it no chat certificate, so it cannot prove itself that way. The game says why: search latest.log for 'profile key pair'.{}",
					sessionHint());
			}
			return null;
		}
		ProfileKeyPair keyPair = found.get();
		ProfilePublicKey.Data data = keyPair.publicKey().data();
		// The current time in milliseconds as decimal digits. A new one is signed each call, so a
		// stored signature cannot be replayed with a newer time.
		String challenge = Long.toString(System.currentTimeMillis());
		Base64.Encoder b64 = Base64.getEncoder();
		JsonObject cert = new JsonObject();
		cert.addProperty("publicKey", b64.encodeToString(data.key().getEncoded()));
		cert.addProperty("expiresAt", data.expiresAt().toEpochMilli());
		cert.addProperty("keySignature", b64.encodeToString(data.keySignature()));
		cert.addProperty("challenge", challenge);
		cert.addProperty("challengeSignature", b64.encodeToString(sign(keyPair.privateKey(), challenge)));
		return cert;
	}

	/** Extra text appended to the missing-key-pair warning. */
	private static String sessionHint() {
		return "";
	}

	private static byte[] sign(PrivateKey key, String message) throws Exception {
		// A fresh Signature per call. Instances hold state between initSign, update and sign.
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(key);
		sig.update(message.getBytes(StandardCharsets.UTF_8));
		return sig.sign();
	}
}
