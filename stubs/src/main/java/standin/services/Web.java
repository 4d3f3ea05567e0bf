package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsExchange;

import java.nio.charset.StandardCharsets;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import standin.services.Http.Call;
import standin.services.Http.Fail;
import standin.services.Http.Router;
import standin.services.Identity.Caller;

/**
 * Stand-in for the mod's web service, its sync half: the snapshot of who shares what, the
 * announce, shared capes by their sha256, and the notary. The gallery and the account pages are
 * {@link Gallery} and {@link Panel}; they share the helpers here (who is staff, what an account
 * owns). More endpoints join through {@link #router} and {@link #onAnnounce}.
 */
final class Web {
    static final Set<String> KINDS = Set.of("NONE", "OPTIFINE", "VANILLA_OWN", "VANILLA_PRESET", "CUSTOM");
    /** The wear slots that hold store items. */
    static final List<String> ITEM_SLOTS = List.of("halo", "ears", "bandana", "pet", "wings");
    static final int MAX_CAPE_BYTES = 4 * 1024 * 1024;
    /** The tags the mod knows: shown only to those the grants file hands them. */
    static final Set<String> TAGS = Set.of("beta", "bug_bronze", "bug_silver", "bug_gold");

    /** Adds to an announce reply: the pet room's data, for one. */
    interface AnnounceHook {
        void add(Caller caller, String name, JsonObject body, JsonObject reply) throws Exception;
    }

    final Store store;
    final Keys keys;
    final Identity identity;
    final Mojang mojang;
    final String owner;
    final String minBuild;
    final Router router;
    final List<AnnounceHook> onAnnounce = new ArrayList<>();

    Web(Store store, Keys keys, Mojang mojang, String owner, String minBuild, Router router) {
        this.store = store;
        this.keys = keys;
        this.identity = new Identity(store, keys);
        this.mojang = mojang;
        this.owner = owner;
        this.minBuild = minBuild;
        this.router = router
                .on("GET", "/snapshot", this::snapshot)
                .on("POST", "/announce", this::announce)
                .under("*", "/cape/", this::cape)
                .on("POST", "/notary/vouch", this::vouch);
    }

    // ---- who is who ----

    boolean isOwner(Caller caller) {
        return caller.proven() && caller.name().equalsIgnoreCase(owner);
    }

    boolean isStaff(Caller caller) {
        return isOwner(caller) || caller.proven() && store.data.moderators.containsKey(caller.id());
    }

    /** The caller, refused unless proven staff. */
    Caller staff(JsonObject body) {
        Caller caller = identity.of(body).proof();
        if (!isStaff(caller)) throw new Fail(403, "not-a-moderator");
        return caller;
    }

    /** The caller, refused unless the proven owner. */
    Caller owner(JsonObject body) {
        Caller caller = identity.of(body).proof();
        if (!isOwner(caller)) throw new Fail(403, "owner only");
        return caller;
    }

    /** Whether this account may not be barred: the owner and the moderators. */
    boolean isProtected(String id) {
        Store.Account account = store.data.accounts.get(id);
        return store.data.moderators.containsKey(id) || account != null && account.name.equalsIgnoreCase(owner);
    }

    boolean isDonor(boolean proven, String id) {
        return proven && store.data.donors.containsKey(id);
    }

    /** The store items the grants file gives a proven account; nothing for an unproven one. */
    Set<String> owned(boolean proven, String id, String name) {
        Set<String> items = new LinkedHashSet<>();
        JsonElement granted = proven ? store.granted("owned", id, name) : null;
        if (granted != null && granted.isJsonArray()) {
            for (JsonElement item : granted.getAsJsonArray()) items.add(item.getAsString());
        }
        return items;
    }

    /** The tags the grants file hands a proven account. */
    List<String> tags(boolean proven, String id, String name) {
        JsonElement granted = proven ? store.granted("tags", id, name) : null;
        if (granted == null) return List.of();
        List<String> tags = new ArrayList<>();
        if (granted.isJsonArray()) granted.getAsJsonArray().forEach(tag -> tags.add(tag.getAsString()));
        else for (String tag : granted.getAsString().split(",")) if (!tag.isBlank()) tags.add(tag.trim());
        return tags;
    }

    /** The fingerprint of the machine a name belongs to, or "" when it never announced. */
    String fpOf(String lowerName) {
        Store.Hold hold = store.data.holds.get(lowerName);
        return hold == null ? "" : hold.fp;
    }

    /** The key of a cape that can be blocked, as the mod's Notices.blockKey makes it; "" for the others. */
    static String blockKey(String kind, String ref) {
        if (ref == null || ref.isEmpty()) return "";
        return switch (kind) {
            case "CUSTOM" -> Http.lower(ref);
            case "OPTIFINE" -> "optifine:" + Http.lower(ref);
            default -> "";
        };
    }

    // ---- GET /snapshot ----

    private void snapshot(Call call) throws Exception {
        JsonObject root = new JsonObject();
        String scheme = call.exchange instanceof HttpsExchange ? "https://" : "http://";
        root.addProperty("notary", scheme + call.header("Host") + "/notary");
        root.addProperty("notaryKey", Base64.getEncoder().encodeToString(keys.notary.getPublic().getEncoded()));
        JsonObject capes = new JsonObject();
        JsonObject tags = new JsonObject();
        for (Store.Entry entry : store.data.entries.values()) {
            capes.add(entry.name, entryJson(entry));
            List<String> held = tags(entry.proven, entry.id, entry.name);
            if (!held.isEmpty()) tags.addProperty(entry.name, String.join(",", held));
        }
        root.add("capes", capes);
        root.add("tags", tags);
        if (!minBuild.isEmpty()) root.addProperty("minBuild", minBuild);
        root.addProperty("everSeen", store.data.seen.size());
        JsonArray looks = new JsonArray();
        for (Store.Blocked blocked : store.data.blocked.values()) {
            Store.Cape cape = blocked.kind.equals("CUSTOM") ? store.data.capes.get(blocked.capeId) : null;
            if (cape != null && !cape.look.isEmpty()) looks.add(cape.look);
        }
        root.add("blockedLooks", looks);
        root.addProperty("builtAt", store.data.changedAt);
        tagged(call, root);
    }

    /** Answers with an ETag, or 304 when the client already holds this body. */
    static void tagged(Call call, JsonObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Http.sha256Hex(bytes).substring(0, 32) + "\"";
        call.header("ETag", etag);
        if (etag.equals(call.header("If-None-Match"))) call.empty(304);
        else call.bytes(200, "application/json; charset=utf-8", bytes);
    }

    /** One player as the snapshot shows them. */
    private JsonObject entryJson(Store.Entry entry) throws Exception {
        JsonObject out = new JsonObject();
        boolean blocked = store.data.blocked.containsKey(blockKey(entry.kind, entry.capeId));
        String kind = blocked ? "NONE" : entry.kind;
        String capeId = blocked ? "" : entry.capeId;
        if (entry.hidden) {
            out.addProperty("kind", "NONE");
            out.addProperty("capeId", "");
            out.addProperty("private", true);
            out.add("keys", sealedFor(entry, kind + "|" + capeId));
        } else {
            out.addProperty("kind", kind);
            out.addProperty("capeId", capeId);
        }
        out.addProperty("back", entry.back);
        out.addProperty("build", entry.build);
        out.add("wear", wearOwned(entry.wear, owned(entry.proven, entry.id, entry.name)));
        if (!entry.client.isEmpty()) out.addProperty("client", entry.client);
        if (entry.proven) out.addProperty("id", entry.id);
        boolean donor = isDonor(entry.proven, entry.id);
        boolean shown = TAGS.contains(entry.badge) ? tags(entry.proven, entry.id, entry.name).contains(entry.badge) : donor;
        out.addProperty("donor", donor);
        out.addProperty("badge", shown ? entry.badge : "");
        if (donor) {
            out.addProperty("title", entry.title);
            out.addProperty("titleColor", entry.titleColor);
            out.addProperty("titleStyle", entry.titleStyle);
        }
        return out;
    }

    /** The wear with every store item the account does not own taken off. */
    static JsonObject wearOwned(JsonObject wear, Set<String> owned) {
        JsonObject out = wear.deepCopy();
        for (String slot : ITEM_SLOTS) {
            String item = Http.str(out, slot);
            if (!item.isEmpty() && !owned.contains(item)) out.addProperty(slot, "");
        }
        return out;
    }

    /**
     * A private cape sealed for each viewer the owner allowed, and the owner: slot = first 12 hex
     * of sha256(fp + ":" + name), value = base64(nonce + AES-256-GCM of the cape) with the key
     * sha256(fp + ":capes-private"), fp being the viewer's fingerprint (sync/PrivateCapes opens it).
     */
    private JsonObject sealedFor(Store.Entry entry, String cape) throws Exception {
        JsonObject keys = new JsonObject();
        Set<String> viewers = new LinkedHashSet<>(entry.allow);
        viewers.add(Http.lower(entry.name));
        for (String viewer : viewers) {
            String fp = viewer.equals(Http.lower(entry.name)) ? entry.fp : fpOf(viewer);
            if (fp.isEmpty()) continue;
            String slot = Http.sha256Hex(fp + ":" + Http.lower(entry.name)).substring(0, 12);
            // The nonce follows from what is sealed, so an unchanged cape keeps the snapshot's ETag.
            byte[] nonce = Arrays.copyOf(Http.sha256((fp + ":" + Http.lower(entry.name) + ":" + cape).getBytes(StandardCharsets.UTF_8)), 12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Http.sha256((fp + ":capes-private").getBytes(StandardCharsets.UTF_8)), "AES"),
                    new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(cape.getBytes(StandardCharsets.UTF_8));
            byte[] box = new byte[12 + sealed.length];
            System.arraycopy(nonce, 0, box, 0, 12);
            System.arraycopy(sealed, 0, box, 12, sealed.length);
            keys.addProperty(slot, Base64.getEncoder().encodeToString(box));
        }
        return keys;
    }

    // ---- POST /announce ----

    private void announce(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = identity.of(body);
        if (caller.fp().isEmpty()) throw new Fail(400, "no secret");
        String name = caller.proven() ? caller.name() : Http.str(body, "name");
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new Fail(400, "bad name");
        String key = Http.lower(name);
        Store.Hold hold = store.data.holds.get(key);
        if (!caller.proven() && hold != null && !hold.fp.equals(caller.fp())) {
            // The name is held by another machine, and this one cannot prove the account.
            String reason = caller.sent() ? "proof-rejected" : "name-taken";
            JsonObject refusal = Http.json("error", reason);
            refusal.addProperty("reason", reason);
            throw new Fail(409, refusal);
        }
        String kind = Http.str(body, "kind");
        String capeId = Http.str(body, "capeId");
        String back = Http.str(body, "back");
        if (!KINDS.contains(kind) || capeId.length() > 64 || back.length() > 64) throw new Fail(400, "bad cape");
        Store.Blocked blocked = store.data.blocked.get(blockKey(kind, capeId));
        if (blocked != null) {
            JsonObject refusal = Http.json("error", "cape blocked");
            refusal.addProperty("reason", blocked.reason);
            refusal.addProperty("by", blocked.by);
            refusal.addProperty("at", blocked.at);
            throw new Fail(403, refusal);
        }

        // The name is this machine's now; a proof takes it from whoever held it.
        if (hold == null || caller.proven()) {
            if (caller.proven()) store.data.holds.values().removeIf(other -> other.id.equals(caller.id()));
            hold = new Store.Hold();
            store.data.holds.put(key, hold);
        }
        hold.name = name;
        hold.fp = caller.fp();
        if (caller.proven()) hold.id = caller.id();

        Store.Entry entry = new Store.Entry();
        entry.name = name;
        entry.fp = caller.fp();
        entry.id = caller.proven() ? caller.id() : "";
        entry.proven = caller.proven();
        entry.kind = kind;
        entry.capeId = capeId;
        entry.back = back;
        entry.hidden = Http.bool(body, "private");
        if (body.has("allow") && body.get("allow").isJsonArray()) {
            for (JsonElement viewer : body.getAsJsonArray("allow")) entry.allow.add(Http.lower(viewer.getAsString()));
        }
        entry.build = Http.str(body, "build");
        entry.client = Http.str(body, "client");
        entry.badge = Http.str(body, "badge");
        entry.title = Http.str(body, "title");
        entry.titleColor = Http.str(body, "titleColor");
        try {
            entry.titleStyle = body.has("titleStyle") ? body.get("titleStyle").getAsInt() & 3 : 0;
        } catch (RuntimeException e) {
            entry.titleStyle = 0;
        }
        entry.at = System.currentTimeMillis();

        // The outfit: kept per account, and handed back to a client that does not know it yet.
        JsonObject wear = new JsonObject();
        if (body.has("wear") && body.get("wear").isJsonObject()) {
            for (Map.Entry<String, JsonElement> slot : body.getAsJsonObject("wear").entrySet()) {
                if (slot.getValue().isJsonPrimitive()) wear.addProperty(slot.getKey(), slot.getValue().getAsString());
            }
        }
        Set<String> owned = owned(caller.proven(), caller.id(), name);
        String wearKey = caller.proven() ? caller.id() : "name:" + key;
        JsonObject stored = store.data.wears.get(wearKey);
        JsonObject restored = null;
        if (Http.bool(body, "wearFresh") && stored != null) {
            JsonObject kept = wearOwned(stored, owned);
            if (!kept.equals(wear)) restored = kept;
            wear = kept;
        }
        store.data.wears.put(wearKey, wear);
        entry.wear = wear;

        Store.Entry old = store.data.entries.get(key);
        boolean changed = old == null || !entryJson(old).equals(entryJson(entry));
        store.data.entries.put(key, entry);
        if (changed) store.changed();
        Store.Seen seen = store.data.seen.computeIfAbsent(key, k -> new Store.Seen());
        seen.name = name;
        seen.at = entry.at;
        seen.build = entry.build;

        JsonObject reply = new JsonObject();
        reply.addProperty("proven", caller.proven());
        if (!caller.proven() && caller.sent()) reply.addProperty("why", caller.why());
        reply.addProperty("donor", isDonor(caller.proven(), caller.id()));
        JsonArray unknown = new JsonArray();
        for (String viewer : entry.allow) if (fpOf(viewer).isEmpty()) unknown.add(viewer);
        reply.add("unknown", unknown);
        if (restored != null) reply.add("restoredWear", restored);
        reply.addProperty("changed", changed);
        JsonArray items = new JsonArray();
        owned.forEach(items::add);
        reply.add("owned", items);
        JsonObject grants = store.grants();
        reply.add("packs", grants.has("packs") ? grants.get("packs").deepCopy() : new JsonArray());
        reply.add("prices", grants.has("prices") ? grants.get("prices").deepCopy() : new JsonObject());
        JsonObject gifts = new JsonObject();
        JsonElement given = caller.proven() ? store.granted("gifts", caller.id(), name) : null;
        if (given != null && given.isJsonObject()) {
            for (Map.Entry<String, JsonElement> gift : given.getAsJsonObject().entrySet()) {
                if (owned.contains(gift.getKey())) gifts.add(gift.getKey(), gift.getValue().deepCopy());
            }
        }
        reply.add("gifts", gifts);
        reply.addProperty("storeMaintenance", Http.bool(grants, "storeMaintenance"));
        for (AnnounceHook hook : onAnnounce) hook.add(caller, name, body, reply);
        call.ok(reply);
    }

    // ---- /cape/<sha256> ----

    private void cape(Call call) throws Exception {
        String hash = call.rest;
        if (!hash.matches("[0-9a-f]{64}")) throw new Fail(400, "bad hash");
        Store.Cape cape = store.data.capes.get(hash);
        switch (call.method) {
            case "GET", "HEAD" -> {
                byte[] bytes = store.blobs.get("cape-" + hash);
                if (cape == null || bytes == null) throw new Fail(404, "not found");
                call.bytes(200, cape.type, bytes);
            }
            case "PUT" -> {
                String name = call.query("name");
                String secret = call.query("secret");
                Store.Hold hold = store.data.holds.get(Http.lower(name));
                if (secret.isEmpty() || name.isEmpty() || hold != null && !hold.fp.equals(Http.sha256Hex(secret))) {
                    throw new Fail(403, "unauthorized");
                }
                String type = call.header("Content-Type").split(";")[0].trim();
                boolean png = type.equals("image/png") && call.body.length > 8 && (call.body[0] & 0xFF) == 0x89 && call.body[1] == 'P';
                boolean zip = type.equals("application/zip") && call.body.length > 4 && call.body[0] == 'P' && call.body[1] == 'K';
                if (!png && !zip) throw new Fail(415, "a PNG or a zip");
                if (call.body.length > MAX_CAPE_BYTES) throw new Fail(413, "too large");
                if (!Http.sha256Hex(call.body).equals(hash)) throw new Fail(400, "hash mismatch");
                if (cape == null) {
                    cape = new Store.Cape();
                    cape.type = type;
                    cape.by = name;
                    cape.at = System.currentTimeMillis();
                    store.data.capes.put(hash, cape);
                    store.blobs.put("cape-" + hash, call.body);
                }
                if (call.query("look").matches("[0-9a-f]{1,64}")) cape.look = call.query("look");
                call.reply(201, Http.ok());
            }
            default -> throw new Fail(405, "method not allowed");
        }
    }

    // ---- the notary: POST /notary/vouch ----

    /**
     * Opens the sealed {serverId, holder}, checks the session join for that name and server id
     * with the Mojang stand-in, and signs {profileId, profileName, holder, at}.
     */
    private void vouch(Call call) throws Exception {
        JsonObject body = call.json();
        JsonObject inner;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, keys.notary.getPrivate(), new OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(Http.str(body, "sealed")));
            inner = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new Fail(400, "cannot open the seal");
        }
        Store.Account account = mojang.hasJoined(Http.str(body, "username"), Http.str(inner, "serverId"));
        if (account == null) throw new Fail(403, "not joined");
        JsonObject note = new JsonObject();
        note.addProperty("profileId", account.id);
        note.addProperty("profileName", account.name);
        note.addProperty("holder", Http.str(inner, "holder"));
        note.addProperty("at", System.currentTimeMillis());
        String value = Base64.getEncoder().encodeToString(note.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject vouch = new JsonObject();
        vouch.addProperty("value", value);
        vouch.addProperty("signature", Base64.getEncoder().encodeToString(
                Keys.sign("SHA256withRSA", keys.notary.getPrivate(), value.getBytes(StandardCharsets.UTF_8))));
        call.ok(vouch);
    }
}
