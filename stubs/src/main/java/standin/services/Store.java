package standin.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in state of the outside servers: everything the clients sent, in memory, and written to
 * the data folder after every change when one was given (state.json, and blobs/ for images).
 * Plain fields, guarded by the one lock the routers hold.
 */
final class Store {
    // ---- Mojang ----

    /** An account that signed in with the stand-in client. */
    static final class Account {
        String id = "";
        String name = "";
        /** Texture hash of the uploaded skin, or "". */
        String skin = "";
        boolean slim;
        /** Alias of the worn Mojang cape, or "". */
        String cape = "";
    }

    // ---- the web service ----

    /** Who holds a name: the machine (secret fingerprint) and, once proven, the account. */
    static final class Hold {
        String name = "";
        String fp = "";
        String id = "";
    }

    /** What a player last announced, as the snapshot shows it. */
    static final class Entry {
        String name = "";
        String fp = "";
        String id = "";
        boolean proven;
        String kind = "NONE";
        String capeId = "";
        String back = "";
        boolean hidden;
        List<String> allow = new ArrayList<>();
        String build = "";
        JsonObject wear = new JsonObject();
        String client = "";
        String badge = "";
        String title = "";
        String titleColor = "";
        int titleStyle;
        long at;
    }

    static final class Seen {
        String name = "";
        long at;
        String build = "";
    }

    /** A shared cape (or back cosmetic) held by its sha256. */
    static final class Cape {
        String type = "image/png";
        String look = "";
        String by = "";
        long at;
    }

    static final class Submission {
        String hash = "";
        String title = "";
        String kind = "cape";
        String author = "";
        String authorId = "";
        long at;
        String state = "pending";
        String reason = "";
        long decidedAt;
        String by = "";
    }

    static final class Decision {
        long at;
        String decision = "";
        String by = "";
        String title = "";
        String author = "";
        String reason = "";
    }

    static final class Barred {
        String id = "";
        String name = "";
        String reason = "";
        String by = "";
        long at;
    }

    static final class Donor {
        String id = "";
        String name = "";
        long at;
        String by = "";
    }

    static final class Report {
        String id = "";
        String reporter = "";
        String reporterId = "";
        /** The reporter's account key, for their own list. */
        String reporterKey = "";
        String target = "";
        String targetId = "";
        String kind = "";
        String capeId = "";
        long at;
        /** Staff decided on it: it can no longer be withdrawn. */
        boolean seen;
    }

    static final class Blocked {
        String key = "";
        String kind = "";
        String capeId = "";
        String reason = "";
        String by = "";
        long at;
        String target = "";
    }

    static final class Backup {
        long at;
        JsonObject payload;
    }

    static final class Hearts {
        long at;
        Map<String, JsonObject> hashes = new LinkedHashMap<>();
    }

    /** An account on the service itself, for players without a Mojang proof. */
    static final class SpAccount {
        String account = "";
        String id = "";
        String salt = "";
        String hash = "";
        Set<String> fps = new HashSet<>();
        long at;
    }

    static final class OwnedCapes {
        boolean show;
        JsonArray capes = new JsonArray();
        long at;
    }

    /** Everything that is kept. */
    static final class Data {
        Map<String, Account> accounts = new HashMap<>();
        Map<String, Hold> holds = new HashMap<>();
        Map<String, Entry> entries = new HashMap<>();
        Map<String, Seen> seen = new HashMap<>();
        Map<String, Cape> capes = new HashMap<>();
        Map<String, Submission> gallery = new LinkedHashMap<>();
        List<Decision> log = new ArrayList<>();
        Map<String, Barred> blacklist = new LinkedHashMap<>();
        Map<String, String> moderators = new LinkedHashMap<>();
        Map<String, Donor> donors = new LinkedHashMap<>();
        Set<String> donationsDone = new HashSet<>();
        List<Report> reports = new ArrayList<>();
        Map<String, Blocked> blocked = new LinkedHashMap<>();
        Map<String, Integer> downloads = new HashMap<>();
        Map<String, JsonObject> wears = new HashMap<>();
        Map<String, Backup> backups = new HashMap<>();
        Map<String, Hearts> favorites = new HashMap<>();
        Map<String, SpAccount> sp = new HashMap<>();
        Map<String, OwnedCapes> ownedCapes = new HashMap<>();
        /** When the snapshot's content last changed. */
        long changedAt = System.currentTimeMillis();
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Data data;
    /** Skins and capes by their hash; written to blobs/ with the data. */
    final Map<String, byte[]> blobs = new HashMap<>();
    private final Set<String> written = new HashSet<>();
    private final Path folder;

    private Store(Data data, Path folder) {
        this.data = data;
        this.folder = folder;
    }

    /** The state kept in {@code folder}, or a fresh one in memory when it is null. */
    static Store open(Path folder) throws Exception {
        if (folder == null) return new Store(new Data(), null);
        Path file = folder.resolve("state.json");
        Data data = Files.isRegularFile(file)
                ? GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class) : new Data();
        Store store = new Store(data, folder);
        Path blobs = folder.resolve("blobs");
        if (Files.isDirectory(blobs)) {
            try (var files = Files.list(blobs)) {
                for (Path blob : files.toList()) {
                    String hash = blob.getFileName().toString();
                    store.blobs.put(hash, Files.readAllBytes(blob));
                    store.written.add(hash);
                }
            }
        }
        return store;
    }

    /** Writes what changed; nothing without a data folder. */
    synchronized void save() {
        if (folder == null) return;
        try {
            Files.createDirectories(folder.resolve("blobs"));
            for (Map.Entry<String, byte[]> blob : blobs.entrySet()) {
                if (written.add(blob.getKey())) Files.write(folder.resolve("blobs").resolve(blob.getKey()), blob.getValue());
            }
            Path temp = folder.resolve("state.json.tmp");
            Files.writeString(temp, GSON.toJson(data), StandardCharsets.UTF_8);
            Files.move(temp, folder.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            System.err.println("[services] could not save the state: " + e);
        }
    }

    /** Marks the snapshot as changed. */
    void changed() {
        data.changedAt = Math.max(System.currentTimeMillis(), data.changedAt + 1);
    }

    /** The account signed in under this name, case ignored, or null. */
    Account accountByName(String name) {
        for (Account account : data.accounts.values()) {
            if (account.name.equalsIgnoreCase(name)) return account;
        }
        return null;
    }

    // ---- the grants file: the service's own record of the store ----

    private Path grantsFile;
    private long grantsStamp = -1;
    private JsonObject grants = new JsonObject();

    void grants(Path file) {
        this.grantsFile = file;
    }

    /** The grants file as last read; read again whenever it changed on disk. */
    JsonObject grants() {
        if (grantsFile == null) return grants;
        try {
            long stamp = Files.getLastModifiedTime(grantsFile).toMillis();
            if (stamp != grantsStamp) {
                JsonElement read = JsonParser.parseString(Files.readString(grantsFile, StandardCharsets.UTF_8));
                grants = read.isJsonObject() ? read.getAsJsonObject() : new JsonObject();
                grantsStamp = stamp;
            }
        } catch (Exception e) {
            System.err.println("[services] could not read the grants file: " + e);
        }
        return grants;
    }

    /**
     * The member of a grants map for an account, looked up by its id and by its name (case
     * ignored); null when there is none.
     */
    JsonElement granted(String section, String id, String name) {
        JsonObject map = grants().has(section) && grants().get(section).isJsonObject() ? grants().getAsJsonObject(section) : null;
        if (map == null) return null;
        for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
            String key = entry.getKey();
            if (!id.isEmpty() && key.replace("-", "").equalsIgnoreCase(id)) return entry.getValue();
            if (!name.isEmpty() && key.equalsIgnoreCase(name)) return entry.getValue();
        }
        return null;
    }
}
