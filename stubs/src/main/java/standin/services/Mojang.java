package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.services.Http.Call;
import standin.services.Http.Fail;
import standin.services.Http.Router;

/**
 * Stand-in for Mojang's session server, its name lookup, its account services and its texture
 * server, and for OptiFine's cape server. The accounts are the players who signed in with the
 * stand-in client: an access token of the form {@code standin.<32-hex uuid>.<name>} names its
 * account, which is registered the first time it is used (a new name for a known uuid renames it;
 * a name another uuid holds is refused with 401).
 */
final class Mojang {
    static final String SESSION = "sessionserver.mojang.com";
    static final String API = "api.mojang.com";
    static final String SERVICES = "api.minecraftservices.com";
    static final String TEXTURES = "textures.minecraft.net";
    static final String OPTIFINE = "s.optifine.net";
    static final String TEXTURE_URL = "http://" + TEXTURES + "/texture/";

    /** How long a session join may be checked after it was made. */
    private static final long JOIN_MS = 60_000L;

    private record Join(String id, long at) {
    }

    /** A profile key pair as the services issued it. */
    private record Certificate(KeyPair pair, Instant expiresAt, Instant refreshedAfter, byte[] signature) {
    }

    private final Store store;
    private final Keys keys;
    private final Path optifine;
    private final Path textures;
    private final Map<String, Join> joins = new HashMap<>();
    private final Map<String, Certificate> certificates = new HashMap<>();

    Mojang(Store store, Keys keys, Path optifine, Path textures) {
        this.store = store;
        this.keys = keys;
        this.optifine = optifine;
        this.textures = textures;
    }

    // ---- accounts ----

    /** The account a stand-in access token names, registered on first use; null when it names none. */
    Store.Account account(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.", 3);
        if (parts.length != 3 || !parts[0].equals("standin") || !parts[1].matches("[0-9a-fA-F]{32}")
                || !parts[2].matches("[A-Za-z0-9_]{1,16}")) return null;
        String id = parts[1].toLowerCase(Locale.ROOT);
        Store.Account byName = store.accountByName(parts[2]);
        if (byName != null && !byName.id.equals(id)) return null;
        Store.Account account = store.data.accounts.get(id);
        if (account == null) {
            account = new Store.Account();
            account.id = id;
            store.data.accounts.put(id, account);
            System.out.println("[services] account " + parts[2] + " (" + id + ") signed in");
        }
        account.name = parts[2];
        return account;
    }

    private Store.Account bearer(Call call) {
        String auth = call.header("Authorization");
        Store.Account account = auth.startsWith("Bearer ") ? account(auth.substring(7).trim()) : null;
        if (account == null) throw new Fail(401, error("Unauthorized", "The access token is not a stand-in account's"));
        return account;
    }

    /** The account whose name signed in through a join for this server id, or null. */
    Store.Account hasJoined(String username, String serverId) {
        Join join = joins.get(serverId);
        if (join == null || System.currentTimeMillis() - join.at > JOIN_MS) return null;
        Store.Account account = store.data.accounts.get(join.id);
        return account != null && account.name.equalsIgnoreCase(username) ? account : null;
    }

    // ---- sessionserver.mojang.com ----

    Router session(Router router) {
        return router
                .on("POST", "/session/minecraft/join", this::join)
                .on("GET", "/session/minecraft/hasJoined", call -> {
                    Store.Account account = hasJoined(call.query("username"), call.query("serverId"));
                    if (account == null) call.empty(204);
                    else call.ok(profile(account, true));
                })
                .under("GET", "/session/minecraft/profile/", call -> {
                    Store.Account account = store.data.accounts.get(call.rest.replace("-", "").toLowerCase(Locale.ROOT));
                    if (account == null) throw new Fail(404, error("Not Found", "No such profile"));
                    call.ok(profile(account, "false".equals(call.query("unsigned"))));
                });
    }

    private void join(Call call) throws Exception {
        JsonObject body = call.json();
        Store.Account account = account(Http.str(body, "accessToken"));
        if (account == null || !Http.str(body, "selectedProfile").replace("-", "").equalsIgnoreCase(account.id)) {
            throw new Fail(403, error("ForbiddenOperationException", "Invalid token"));
        }
        String serverId = Http.str(body, "serverId");
        if (serverId.isEmpty()) throw new Fail(400, error("IllegalArgumentException", "No server id"));
        joins.values().removeIf(join -> System.currentTimeMillis() - join.at > JOIN_MS);
        joins.put(serverId, new Join(account.id, System.currentTimeMillis()));
        call.empty(204);
    }

    /** The profile with its textures property, signed with the session key when asked. */
    JsonObject profile(Store.Account account, boolean signed) throws Exception {
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", account.id);
        value.addProperty("profileName", account.name);
        if (signed) value.addProperty("signatureRequired", true);
        JsonObject textures = new JsonObject();
        if (!account.skin.isEmpty()) {
            JsonObject skin = new JsonObject();
            skin.addProperty("url", TEXTURE_URL + account.skin);
            if (account.slim) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("model", "slim");
                skin.add("metadata", metadata);
            }
            textures.add("SKIN", skin);
        }
        String cape = capesOf(account).getOrDefault(account.cape, "");
        if (!cape.isEmpty()) {
            JsonObject url = new JsonObject();
            url.addProperty("url", TEXTURE_URL + cape);
            textures.add("CAPE", url);
        }
        value.add("textures", textures);
        String encoded = Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", encoded);
        if (signed) {
            property.addProperty("signature", Base64.getEncoder().encodeToString(
                    Keys.sign("SHA1withRSA", keys.session.getPrivate(), encoded.getBytes(StandardCharsets.UTF_8))));
        }
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", account.id);
        profile.addProperty("name", account.name);
        profile.add("properties", properties);
        return profile;
    }

    // ---- api.mojang.com ----

    Router api(Router router) {
        return router.under("GET", "/users/profiles/minecraft/", call -> {
            Store.Account account = store.accountByName(URLDecoder.decode(call.rest, StandardCharsets.UTF_8));
            if (account == null) throw new Fail(404, error("Not Found", "Couldn't find any profile with that name"));
            JsonObject found = new JsonObject();
            found.addProperty("id", account.id);
            found.addProperty("name", account.name);
            call.ok(found);
        });
    }

    // ---- api.minecraftservices.com ----

    Router services(Router router) {
        return router
                .on("GET", "/minecraft/profile", call -> call.ok(servicesProfile(bearer(call))))
                .on("POST", "/minecraft/profile/skins", this::uploadSkin)
                .on("DELETE", "/minecraft/profile/skins/active", call -> {
                    Store.Account account = bearer(call);
                    account.skin = "";
                    account.slim = false;
                    call.ok(servicesProfile(account));
                })
                .on("PUT", "/minecraft/profile/capes/active", call -> {
                    Store.Account account = bearer(call);
                    String wanted = Http.str(call.json(), "capeId");
                    String alias = null;
                    for (String owned : capesOf(account).keySet()) {
                        if (capeId(owned).equalsIgnoreCase(wanted)) alias = owned;
                    }
                    if (alias == null) throw new Fail(400, error("IllegalArgumentException", "The profile does not own that cape"));
                    account.cape = alias;
                    call.ok(servicesProfile(account));
                })
                .on("DELETE", "/minecraft/profile/capes/active", call -> {
                    Store.Account account = bearer(call);
                    account.cape = "";
                    call.ok(servicesProfile(account));
                })
                .on("POST", "/player/certificates", this::certificates);
    }

    private JsonObject servicesProfile(Store.Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", account.id);
        profile.addProperty("name", account.name);
        JsonArray skins = new JsonArray();
        if (!account.skin.isEmpty()) {
            JsonObject skin = new JsonObject();
            skin.addProperty("id", UUID.nameUUIDFromBytes(account.skin.getBytes(StandardCharsets.UTF_8)).toString());
            skin.addProperty("state", "ACTIVE");
            skin.addProperty("url", TEXTURE_URL + account.skin);
            skin.addProperty("textureKey", account.skin);
            skin.addProperty("variant", account.slim ? "SLIM" : "CLASSIC");
            skins.add(skin);
        }
        profile.add("skins", skins);
        JsonArray capes = new JsonArray();
        for (Map.Entry<String, String> owned : capesOf(account).entrySet()) {
            JsonObject cape = new JsonObject();
            cape.addProperty("id", capeId(owned.getKey()));
            cape.addProperty("state", owned.getKey().equals(account.cape) ? "ACTIVE" : "INACTIVE");
            cape.addProperty("url", TEXTURE_URL + owned.getValue());
            cape.addProperty("alias", owned.getKey());
            capes.add(cape);
        }
        profile.add("capes", capes);
        profile.add("profileActions", new JsonObject());
        return profile;
    }

    /** The Mojang capes the grants file gives this account: alias -> texture name. */
    private Map<String, String> capesOf(Store.Account account) {
        Map<String, String> capes = new LinkedHashMap<>();
        JsonElement granted = store.granted("mojangCapes", account.id, account.name);
        if (granted != null && granted.isJsonObject()) {
            for (Map.Entry<String, JsonElement> cape : granted.getAsJsonObject().entrySet()) {
                if (cape.getValue().isJsonPrimitive()) capes.put(cape.getKey(), cape.getValue().getAsString().toLowerCase(Locale.ROOT));
            }
        }
        return capes;
    }

    private static String capeId(String alias) {
        return UUID.nameUUIDFromBytes(("cape:" + alias).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void uploadSkin(Call call) throws Exception {
        Store.Account account = bearer(call);
        Map<String, byte[]> parts = Http.multipart(call.header("Content-Type"), call.body);
        byte[] png = parts.get("file");
        String variant = parts.containsKey("variant") ? new String(parts.get("variant"), StandardCharsets.UTF_8).trim() : "classic";
        BufferedImage image = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
        if (image == null || image.getWidth() != 64 || (image.getHeight() != 64 && image.getHeight() != 32)) {
            throw new Fail(400, error("IllegalArgumentException", "A skin is a 64x64 or 64x32 PNG"));
        }
        String hash = Http.sha256Hex(png);
        store.blobs.put("skin-" + hash, png);
        account.skin = hash;
        account.slim = variant.equalsIgnoreCase("slim");
        call.ok(servicesProfile(account));
    }

    /** The account's profile key pair with the services' signature over its public key. */
    private void certificates(Call call) throws Exception {
        Store.Account account = bearer(call);
        // An account whose chat is off gets no chat certificate: the grants file says so with
        // "chatKeys": {"<name|uuid>": false}.
        JsonElement chat = store.granted("chatKeys", account.id, account.name);
        if (chat != null && chat.isJsonPrimitive() && !chat.getAsBoolean()) {
            throw new Fail(403, error("ForbiddenOperationException", "Chat is disabled for this account"));
        }
        Certificate held = certificates.get(account.id);
        if (held == null || Instant.now().isAfter(held.refreshedAfter)) {
            KeyPair pair = Keys.fresh();
            Instant expires = Instant.now().plus(Duration.ofHours(48));
            held = new Certificate(pair, expires, Instant.now().plus(Duration.ofHours(40)),
                    Keys.sign("SHA1withRSA", keys.services.getPrivate(), keySigned(account.id, expires.toEpochMilli(), pair.getPublic().getEncoded())));
            certificates.put(account.id, held);
        }
        JsonObject pair = new JsonObject();
        pair.addProperty("privateKey", pem("RSA PRIVATE KEY", held.pair.getPrivate().getEncoded()));
        pair.addProperty("publicKey", pem("RSA PUBLIC KEY", held.pair.getPublic().getEncoded()));
        JsonObject answer = new JsonObject();
        answer.add("keyPair", pair);
        answer.addProperty("publicKeySignatureV2", Base64.getEncoder().encodeToString(held.signature));
        answer.addProperty("expiresAt", held.expiresAt.toString());
        answer.addProperty("refreshedAfter", held.refreshedAfter.toString());
        call.ok(answer);
    }

    /** What the services sign for a profile key: the profile id, the expiry, then the key. */
    static byte[] keySigned(String profileId, long expiresAt, byte[] publicKey) {
        UUID id = UUID.fromString(profileId.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        return ByteBuffer.allocate(24 + publicKey.length).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).putLong(expiresAt).put(publicKey).array();
    }

    private static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    // ---- textures.minecraft.net and s.optifine.net ----

    Router textures(Router router) {
        return router.under("GET", "/texture/", call -> {
            String hash = call.rest.toLowerCase(Locale.ROOT);
            byte[] png = hash.matches("[0-9a-z_.-]+") ? store.blobs.get("skin-" + hash) : null;
            if (png == null) png = file(textures, hash + ".png");
            // The game's own capes, which the texture server always holds.
            if (png == null && hash.matches("[0-9a-f]{64}")) {
                try (var in = Mojang.class.getResourceAsStream("/standin/services/textures/" + hash + ".png")) {
                    if (in != null) png = in.readAllBytes();
                }
            }
            if (png == null) throw new Fail(404, "not found");
            call.bytes(200, "image/png", png);
        });
    }

    Router optifine(Router router) {
        return router.under("GET", "/capes/", call -> {
            byte[] png = call.rest.matches("[A-Za-z0-9_]{1,16}\\.png") ? file(optifine, call.rest) : null;
            if (png == null) throw new Fail(404, "not found");
            call.bytes(200, "image/png", png);
        });
    }

    /** A file of the folder by name, case ignored; null when there is none. */
    private static byte[] file(Path folder, String name) throws Exception {
        if (folder == null || !Files.isDirectory(folder)) return null;
        try (var files = Files.list(folder)) {
            for (Path file : files.toList()) {
                if (file.getFileName().toString().equalsIgnoreCase(name) && Files.isRegularFile(file)) return Files.readAllBytes(file);
            }
        }
        return null;
    }

    private static JsonObject error(String error, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", error);
        object.addProperty("errorMessage", message);
        return object;
    }
}
