/*
 * Keeps the list of players the user has blocked, loaded from a JSON file in the mod's config
 * folder on first use and rewritten whole after each change. Every public method calls load()
 * first, so the file is read at most once per run. Alongside the list, two lookup sets hold the
 * lowercase names and the dash-free ids, and index() rebuilds them after each change. block and
 * unblock run under the class lock, swap in a new list, re-index, then save, while isBlocked reads
 * the concurrent sets and takes the lock only inside load().
 */
package me.zalvivo.capesmod.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.zalvivo.capesmod.CapesLog;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/** Players the user has blocked, persisted to blocked_players.json. */
public final class BlockedPlayers {

    /** One blocked player; {@code id} may be empty. */
    public record Entry(String name, String id, long at) {
    }

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("capesmod").resolve("blocked_players.json");

    /**
     * Null until load() runs; changes always assign a fresh list and never edit the current one,
     * so the copy in all() is taken from a list no other call will modify.
     */
    private static volatile List<Entry> entries;
    /**
     * Mirrors of entries built by index(), held in concurrent sets so isBlocked can read them
     * while another thread re-indexes.
     */
    private static final Set<String> names = ConcurrentHashMap.newKeySet();
    private static final Set<String> ids = ConcurrentHashMap.newKeySet();

    private BlockedPlayers() {
    }

    public static synchronized List<Entry> all() {
        load();
        return List.copyOf(entries);
    }

    /** True when the player is blocked by name or by UUID. */
    public static boolean isBlocked(@Nullable UUID id, @Nullable String name) {
        load();
        if (name != null && names.contains(name.toLowerCase(Locale.ROOT))) return true;
        // hex turns 123e4567-e89b-12d3-a456-426614174000 into 123e4567e89b12d3a456426614174000,
        // the same shape block() stores ids in.
        return id != null && ids.contains(hex(id));
    }

    public static boolean isBlocked(@Nullable String name) {
        return isBlocked(null, name);
    }

    public static synchronized void block(String name, @Nullable String id) {
        load();
        var lower = name.toLowerCase(Locale.ROOT);
        var next = new ArrayList<Entry>();
        // Dropping any entry with the same lowercase name before inserting at index 0 means
        // re-blocking moves the player to the front with a fresh id and timestamp, so names stay
        // unique and the list runs newest first.
        for (var entry : entries) if (!entry.name.equals(lower)) next.add(entry);
        next.add(0, new Entry(lower, id == null ? "" : id.toLowerCase(Locale.ROOT).replace("-", ""), System.currentTimeMillis()));
        entries = next;
        index();
        save();
    }

    public static synchronized void unblock(String name) {
        load();
        var lower = name.toLowerCase(Locale.ROOT);
        var next = new ArrayList<Entry>();
        for (var entry : entries) if (!entry.name.equals(lower)) next.add(entry);
        entries = next;
        index();
        save();
    }

    private static String hex(UUID id) {
        return id.toString().replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static void index() {
        var nextNames = new HashSet<String>();
        var nextIds = new HashSet<String>();
        for (var entry : entries) {
            nextNames.add(entry.name);
            if (!entry.id.isEmpty()) nextIds.add(entry.id);
        }
        // Adding before retaining updates the live sets in place, so a name that stays blocked is
        // never missing from them during the update.
        names.addAll(nextNames);
        names.retainAll(nextNames);
        ids.addAll(nextIds);
        ids.retainAll(nextIds);
    }

    private static synchronized void load() {
        if (entries != null) return;
        var loaded = new ArrayList<Entry>();
        try {
            if (Files.isRegularFile(FILE)) {
                for (var element : JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    var object = element.getAsJsonObject();
                    var name = object.has("name") ? object.get("name").getAsString().toLowerCase(Locale.ROOT) : "";
                    // The name is the key for both lookup and unblock, so an entry without one is
                    // skipped.
                    if (name.isEmpty()) continue;
                    loaded.add(new Entry(name,
                            object.has("id") ? object.get("id").getAsString() : "",
                            object.has("at") ? object.get("at").getAsLong() : 0));
                }
            }
        } catch (IOException | RuntimeException e) {
            CapesLog.warn("Blocked players could not be read: {}", e.toString());
        }
        // When reading fails, the entries parsed before the error are kept and entries is still
        // set, so the file is not tried again this run.
        entries = loaded;
        index();
    }

    /**
     * Overwrites the whole file from the in-memory list; a write failure is only logged and the
     * in-memory change stays in effect.
     */
    private static void save() {
        var array = new JsonArray();
        for (var entry : entries) {
            var object = new JsonObject();
            object.addProperty("name", entry.name);
            object.addProperty("id", entry.id);
            object.addProperty("at", entry.at);
            array.add(object);
        }
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CapesLog.warn("Blocked players could not be saved: {}", e.toString());
        }
    }
}
