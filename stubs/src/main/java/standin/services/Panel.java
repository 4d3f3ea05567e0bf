package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import standin.services.Http.Call;
import standin.services.Http.Fail;
import standin.services.Identity.Caller;

/**
 * Stand-in for the mod's web service, its account pages: web login links, the capes an account
 * shows on the site, the service's own accounts (status, register, link), the cloud backup, the
 * favourites and their stamp, the update check and the pet models.
 */
final class Panel {
    /** How long a web login link may be used. */
    private static final long LOGIN_MS = 10 * 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Login(String key, String name, long at) {
    }

    private final Web web;
    private final Store.Data data;
    private final String site;
    private final String release;
    private final Path pets;
    private final Map<String, Login> logins = new HashMap<>();

    Panel(Web web, String site, String release, Path pets) {
        this.web = web;
        this.data = web.store.data;
        this.site = site;
        this.release = release;
        this.pets = pets;
        web.router
                .on("POST", "/web/login/mint", this::mint)
                .on("GET", "/web/login", this::login)
                .on("POST", "/owned-capes", this::ownedCapes)
                .on("POST", "/sp/status", this::spStatus)
                .on("POST", "/sp/register", this::spRegister)
                .on("POST", "/sp/link", this::spLink)
                .on("POST", "/backup/get", this::backupGet)
                .on("POST", "/backup/save", this::backupSave)
                .on("POST", "/backup/forget", this::backupForget)
                .on("POST", "/favorites/get", this::favoritesGet)
                .on("POST", "/favorites/set", this::favoritesSet)
                .under("GET", "/favorites/stamp/", this::favoritesStamp)
                .under("GET", "/update/", this::update)
                .under("GET", "/pet/", this::pet);
    }

    private static String token(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    // ---- web login ----

    /** A one-time link that opens the site signed in as the caller. */
    private void mint(Call call) throws Exception {
        Caller caller = web.identity.of(call.json()).account();
        logins.values().removeIf(login -> System.currentTimeMillis() - login.at > LOGIN_MS);
        String token = token(16);
        logins.put(token, new Login(caller.key(), caller.name(), System.currentTimeMillis()));
        JsonObject out = Http.ok();
        out.addProperty("url", site + "/web/login?token=" + token);
        call.ok(out);
    }

    /** The site's side of the link: used once, it says whose session it opens. */
    private void login(Call call) throws Exception {
        Login login = logins.remove(call.query("token"));
        if (login == null || System.currentTimeMillis() - login.at > LOGIN_MS) throw new Fail(404, "not found");
        JsonObject out = Http.ok();
        out.addProperty("account", login.key);
        out.addProperty("name", login.name);
        call.ok(out);
    }

    private void ownedCapes(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.identity.of(body).proof();
        Store.OwnedCapes owned = new Store.OwnedCapes();
        owned.show = Http.bool(body, "show");
        owned.capes = owned.show && body.has("capes") && body.get("capes").isJsonArray() ? body.getAsJsonArray("capes").deepCopy() : new JsonArray();
        owned.at = System.currentTimeMillis();
        data.ownedCapes.put(caller.id(), owned);
        JsonObject out = Http.ok();
        out.addProperty("shown", owned.capes.size());
        call.ok(out);
    }

    // ---- the service's own accounts ----

    private void spStatus(Call call) throws Exception {
        Caller caller = web.identity.of(call.json());
        JsonObject out = new JsonObject();
        if (caller.proven()) {
            out.addProperty("premium", true);
            out.addProperty("premiumName", true);
            out.addProperty("account", caller.name());
            out.addProperty("id", caller.id());
            call.ok(out);
            return;
        }
        out.addProperty("premiumName", web.store.accountByName(caller.name()) != null);
        Store.SpAccount linked = spByKey(caller.key());
        Store.SpAccount named = data.sp.get(Http.lower(caller.name()));
        Store.Hold hold = data.holds.get(Http.lower(caller.name()));
        if (linked != null) {
            out.addProperty("linked", true);
            out.addProperty("registered", true);
            out.addProperty("account", linked.account);
            out.addProperty("id", linked.id);
        } else if (hold != null && !hold.id.isEmpty() && !hold.fp.equals(caller.fp())) {
            // A Mojang account proved this name: it is not for a service account.
            out.addProperty("taken", true);
            out.addProperty("account", named == null ? "" : named.account);
        } else if (named != null) {
            out.addProperty("registered", true);
            out.addProperty("account", named.account);
        }
        call.ok(out);
    }

    private Store.SpAccount spByKey(String key) {
        if (key.isEmpty()) return null;
        for (Store.SpAccount account : data.sp.values()) if (account.id.equals(key)) return account;
        return null;
    }

    private void spRegister(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.identity.of(body);
        if (caller.proven()) throw new Fail(409, "premium");
        if (caller.fp().isEmpty()) throw new Fail(400, "no secret");
        String name = caller.name();
        String password = Http.str(body, "password");
        if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new Fail(400, "bad name");
        if (!passwordOk(password, name)) throw new Fail(400, "bad password");
        Store.Hold hold = data.holds.get(Http.lower(name));
        if (data.sp.containsKey(Http.lower(name)) || hold != null && !hold.id.isEmpty() && !hold.fp.equals(caller.fp())) {
            throw new Fail(409, "name taken");
        }
        Store.SpAccount account = new Store.SpAccount();
        account.account = name;
        account.id = token(16);
        account.salt = token(16);
        account.hash = hash(password, account.salt);
        account.at = System.currentTimeMillis();
        data.sp.put(Http.lower(name), account);
        linkTo(account, caller);
        call.ok(linked(account));
    }

    private void spLink(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.identity.of(body);
        if (caller.fp().isEmpty()) throw new Fail(400, "no secret");
        Store.SpAccount account = data.sp.get(Http.lower(Http.str(body, "account")));
        if (account == null) throw new Fail(404, "no such account");
        if (!account.hash.equals(hash(Http.str(body, "password"), account.salt))) throw new Fail(403, "wrong password");
        linkTo(account, caller);
        call.ok(linked(account));
    }

    private void linkTo(Store.SpAccount account, Caller caller) {
        for (Store.SpAccount other : data.sp.values()) other.fps.remove(caller.fp());
        account.fps.add(caller.fp());
    }

    private JsonObject linked(Store.SpAccount account) {
        JsonObject out = new JsonObject();
        out.addProperty("id", account.id);
        out.addProperty("account", account.account);
        out.addProperty("premiumName", web.store.accountByName(account.account) != null);
        return out;
    }

    /** 8 to 128 characters, a letter and a digit, and not the account's name. */
    private static boolean passwordOk(String password, String name) {
        return password.length() >= 8 && password.length() <= 128
                && password.codePoints().anyMatch(Character::isLetter) && password.chars().anyMatch(c -> c >= '0' && c <= '9')
                && !Http.lower(password).contains(Http.lower(name));
    }

    private static String hash(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10_000, 256);
        return HexFormat.of().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    // ---- cloud backup ----

    private void backupGet(Call call) throws Exception {
        Caller caller = web.identity.of(call.json()).account();
        Store.Backup backup = data.backups.get(caller.key());
        JsonObject out = new JsonObject();
        out.addProperty("at", backup == null ? 0 : backup.at);
        if (backup != null) out.add("payload", backup.payload.deepCopy());
        call.ok(out);
    }

    private void backupSave(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.identity.of(body).account();
        if (!body.has("payload") || !body.get("payload").isJsonObject()
                || !body.getAsJsonObject("payload").has("capes") || !body.getAsJsonObject("payload").get("capes").isJsonArray()) {
            throw new Fail(400, "not a backup");
        }
        Store.Backup backup = new Store.Backup();
        backup.at = System.currentTimeMillis();
        backup.payload = body.getAsJsonObject("payload").deepCopy();
        data.backups.put(caller.key(), backup);
        JsonObject out = new JsonObject();
        out.addProperty("at", backup.at);
        out.addProperty("capes", backup.payload.getAsJsonArray("capes").size());
        call.ok(out);
    }

    private void backupForget(Call call) throws Exception {
        Caller caller = web.identity.of(call.json()).account();
        JsonObject out = Http.ok();
        out.addProperty("forgotten", data.backups.remove(caller.key()) != null);
        call.ok(out);
    }

    // ---- favourites ----

    private void favoritesGet(Call call) throws Exception {
        Caller caller = web.identity.of(call.json()).account();
        Store.Hearts hearts = data.favorites.get(caller.key());
        JsonArray favorites = new JsonArray();
        if (hearts != null) hearts.hashes.values().forEach(heart -> favorites.add(heart.deepCopy()));
        JsonObject out = new JsonObject();
        out.add("favorites", favorites);
        out.addProperty("at", hearts == null ? 0 : hearts.at);
        call.ok(out);
    }

    private void favoritesSet(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.identity.of(body).account();
        String hash = Http.lower(Http.str(body, "hash"));
        if (!hash.matches("[0-9a-f]{64}")) throw new Fail(400, "bad hash");
        Store.Hearts hearts = data.favorites.computeIfAbsent(caller.key(), key -> new Store.Hearts());
        if (Http.bool(body, "on")) {
            // Title and author as the gallery, or else the upload, knows them.
            Store.Submission s = data.gallery.get(hash);
            Store.Cape cape = data.capes.get(hash);
            JsonObject heart = new JsonObject();
            heart.addProperty("hash", hash);
            heart.addProperty("title", s == null ? "" : s.title);
            heart.addProperty("author", s != null ? s.author : cape != null ? cape.by : "");
            hearts.hashes.put(hash, heart);
        } else {
            hearts.hashes.remove(hash);
        }
        hearts.at = System.currentTimeMillis();
        JsonObject out = Http.ok();
        out.addProperty("at", hearts.at);
        call.ok(out);
    }

    /** When an account's hearts last changed; the account is a Mojang or a service account id. */
    private void favoritesStamp(Call call) throws Exception {
        Store.Hearts hearts = data.favorites.get(Http.lower(call.rest));
        JsonObject out = new JsonObject();
        out.addProperty("at", hearts == null ? 0 : hearts.at);
        call.ok(out);
    }

    // ---- the update check and the pet models ----

    /**
     * The store's release: the one given on the command line, else the highest build any client
     * has announced.
     */
    private void update(Call call) throws Exception {
        String store = call.rest;
        String version = release;
        if (version.isEmpty()) {
            for (Store.Seen seen : data.seen.values()) {
                if (!seen.build.isEmpty() && (version.isEmpty() || compare(seen.build, version) > 0)) version = seen.build;
            }
        }
        if (version.isEmpty()) throw new Fail(404, "not found");
        String mc = call.query("mc");
        JsonObject out = new JsonObject();
        out.addProperty("version", version);
        out.addProperty("url", (store.equals("modrinth") ? "https://modrinth.com/mod/capesmod/versions?g="
                : "https://www.curseforge.com/minecraft/mc-mods/capesmod/files/all?version=") + mc);
        call.ok(out);
    }

    private static int compare(String a, String b) {
        String[] xs = a.split("[.+-]");
        String[] ys = b.split("[.+-]");
        for (int i = 0; i < Math.max(xs.length, ys.length); i++) {
            int diff = part(xs, i) - part(ys, i);
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A pet model: from the pets folder when one was given, else the stand-in's own. */
    private void pet(Call call) throws Exception {
        String name = call.rest;
        if (!name.matches("[a-z0-9_]{1,32}")) throw new Fail(404, "not found");
        byte[] model = null;
        if (pets != null && Files.isRegularFile(pets.resolve(name + ".json"))) model = Files.readAllBytes(pets.resolve(name + ".json"));
        if (model == null) {
            try (InputStream in = Panel.class.getResourceAsStream("/standin/services/pets/" + name + ".json")) {
                if (in != null) model = in.readAllBytes();
            }
        }
        if (model == null) throw new Fail(404, "not found");
        call.bytes(200, "application/json; charset=utf-8", model);
    }
}
