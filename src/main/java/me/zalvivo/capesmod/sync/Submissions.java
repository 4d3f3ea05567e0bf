package me.zalvivo.capesmod.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.config.CapesConfig;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers the offers this player has made and the decisions taken on
 * them, along with removals reported by the gate, in a local file.
 * Decided entries are dropped on load once they are older than
 * {@link #KEEP_DECIDED_MS}.
 */
public final class Submissions {

    /**
     * One offer and whatever is known of its decision. {@code seen} marks
     * the answer as read, {@code told} as spoken to the player.
     */
    public record Entry(String hash, String title, long offeredAt,
                        String state, String reason, long decidedAt,
                        boolean seen, String by, boolean told) {
        /** The same offer, now carrying the gate's decision. */
        Entry decided(String newState, String newReason, long at) {
            return new Entry(hash, title, offeredAt, newState, newReason, at,
                    false, by, false); // a new decision is unread and untold
        }

        Entry markedSeen() {
            return new Entry(hash, title, offeredAt, state, reason, decidedAt,
                    true, by, told);
        }

        Entry markedTold() {
            return new Entry(hash, title, offeredAt, state, reason, decidedAt,
                    seen, by, true);
        }

        /** Still waiting on an answer from the gate. */
        public boolean pending() {
            return "pending".equals(state);
        }

        /** Recorded as a removal. */
        public boolean removed() {
            return "removed".equals(state);
        }
    }

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("capesmod").resolve("submissions.json");
    /** Decisions are forgotten thirty days after they were taken. */
    private static final long KEEP_DECIDED_MS = 30L * 24 * 60 * 60 * 1000;
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private static volatile List<Entry> entries;

    private Submissions() {}

    /** Everything remembered, newest first. */
    public static synchronized List<Entry> all() {
        load();
        // Returns an unmodifiable copy, so callers cannot change the stored list.
        return List.copyOf(entries);
    }

    /** Number of decisions not yet marked as seen. */
    public static synchronized int unseen() {
        load();
        int count = 0;
        for (Entry e : entries) {
            // Pending entries never count, whatever their seen flag says.
            if (!e.pending() && !e.seen) count++;
        }
        return count;
    }

    /**
     * Remember an offer, replacing any earlier non-removal entry with the
     * same hash. An offer that arrives already decided is stored as unseen
     * and untold.
     */
    public static synchronized void offered(String hash, String title, String state) {
        load();
        List<Entry> next = new ArrayList<>();
        for (Entry e : entries) {
            if (!e.hash.equals(hash) || e.removed()) next.add(e); // removals are kept
        }
        long now = System.currentTimeMillis();
        // Index 0 keeps the list newest first. A pending offer is stored with a decidedAt of 0.
        boolean decided = !"pending".equals(state);
        // A pending offer needs no reminder; a decided one is news.
        next.add(0, new Entry(hash, title, now, state, "",
                decided ? now : 0L, !decided, "", !decided));
        entries = next;
        save();
    }

    /**
     * Record a blacklisted entry, replacing any earlier non-removal entry
     * with the same hash. {@code told} sets both the seen and told flags.
     */
    public static synchronized void barred(String uuid, String name, String by,
                                           long at, String reason, boolean told) {
        load();
        List<Entry> next = new ArrayList<>();
        for (Entry e : entries) {
            if (!e.hash.equals(uuid) || e.removed()) next.add(e);
        }
        long now = System.currentTimeMillis();
        // A missing decision time becomes now, so the entry is not dropped as expired on the next
        // load.
        next.add(0, new Entry(uuid, name, now, "blacklisted", reason,
                at > 0 ? at : now, told, by, told));
        entries = next;
        save();
    }

    /**
     * @return {@code true} when this removal was not recorded yet, i.e. no
     *         removal with the same hash and time is remembered
     */
    public static synchronized boolean removed(String hash, String title,
                                               String reason, String by, long at) {
        load();
        for (Entry e : entries) {
            // Only the same hash with the same time counts as a repeat. A later removal of the
            // same hash is recorded again and reported as new.
            if (e.removed() && e.hash.equals(hash) && e.offeredAt == at) {
                return false;
            }
        }
        List<Entry> next = new ArrayList<>(entries);
        // offeredAt takes the removal time. decidedAt takes it too, or now when it is missing, so
        // the entry is not dropped as expired on the next load.
        next.add(0, new Entry(hash, title, at, "removed", reason,
                at > 0 ? at : System.currentTimeMillis(), false, by, false));
        entries = next;
        save();
        return true;
    }

    /** The recorded removal for one hash, if any. */
    @Nullable
    public static synchronized Entry removal(String hash) {
        load();
        for (Entry e : entries) {
            if (e.removed() && e.hash.equals(hash)) return e;
        }
        return null;
    }

    /** Marks every entry as seen. */
    public static synchronized void markAllSeen() {
        load();
        List<Entry> next = new ArrayList<>();
        for (Entry e : entries) next.add(e.seen ? e : e.markedSeen());
        entries = next;
        save();
    }

    /**
     * Decisions not yet spoken to the player - each is returned once and
     * then stored as told.
     */
    public static synchronized List<Entry> untold() {
        load();
        List<Entry> out = new ArrayList<>();
        List<Entry> next = new ArrayList<>();
        for (Entry e : entries) {
            // The entry is marked told in the same step that returns it, so each decision is
            // handed out once even if the caller then fails to show it.
            if (!e.pending() && !e.told) {
                out.add(e);
                next.add(e.markedTold());
            } else {
                next.add(e);
            }
        }
        // The file is rewritten only when something became told.
        if (!out.isEmpty()) {
            entries = next;
            save();
        }
        return out;
    }

    /** Decisions not yet marked as seen. */
    public static synchronized List<Entry> unseenDecided() {
        load();
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (!e.pending() && !e.seen) out.add(e);
        }
        return out;
    }

    /**
     * Asks about every offer still pending and reads the notices on a
     * background thread, then answers with {@code onDone(changes)} on the
     * client thread.
     *
     * @param onDone called with the number of new decisions and removals,
     *               or with 0 when the gallery is disabled ({@code null} to
     *               ignore)
     */
    public static void check(@Nullable IntConsumer onDone) {
        // Even when the gallery is disabled, the callback still runs on the client thread with 0,
        // so callers need no separate path.
        if (!GalleryClient.enabled()) {
            if (onDone != null) Minecraft.getInstance().execute(() -> onDone.accept(0));
            return;
        }
        // This is a snapshot taken under the lock, so the worker only asks about entries that were
        // pending at this moment.
        List<Entry> pending = new ArrayList<>();
        for (Entry e : all()) {
            if (e.pending()) pending.add(e);
        }
        // Read on the calling thread; the worker only uses the copy.
        String me = Minecraft.getInstance().getUser().getName();
        Thread worker = new Thread(() -> {
            int decided = 0;
            for (Entry entry : pending) {
                Status status = status(entry.hash);
                // No answer, a failed request or an unknown state leaves the entry pending until
                // the next check.
                if (status == null || "pending".equals(status.state) || "unknown".equals(status.state)) continue;
                decided(entry.hash, status.state, status.reason, status.at);
                decided++;
            }
            decided += notices(me);
            if (onDone != null) {
                int total = decided;
                Minecraft.getInstance().execute(() -> onDone.accept(total));
            }
        }, "capesmod-submissions");
        // A daemon thread, so a slow request cannot keep the game from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    private static synchronized void decided(String hash, String state, String reason, long at) {
        load();
        List<Entry> next = new ArrayList<>();
        for (Entry e : entries) {
            // Only entries that are still pending change, so a decision already recorded or an
            // entry replaced in the meantime is left alone.
            next.add(e.hash.equals(hash) && e.pending() ? e.decided(state, reason, at) : e);
        }
        entries = next;
        save();
    }

    // -- the network -------------------------------------------------------

    private record Status(String state, String reason, long at) {}

    private static String base() {
        String base = CapesConfig.getSyncApiUrl().trim();
        // Strips one trailing slash so the paths appended below do not double it.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static @Nullable Status status(String hash) {
        try {
            // The hash goes straight into the path. Characters that are illegal in a URI make
            // URI.create throw, which lands in the catch and returns null.
            HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(
                            URI.create(base() + "/gallery/status/" + hash))
                    .header("X-Capes-Build", CapesModClient.VERSION).timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "CapesMod/1.0 (+fabric)").GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) return null;
            com.google.gson.JsonObject o = JsonParser.parseString(response.body()).getAsJsonObject();
            return new Status(o.has("state") ? o.get("state").getAsString() : "unknown",
                    o.has("reason") ? o.get("reason").getAsString() : "",
                    o.has("at") ? o.get("at").getAsLong() : System.currentTimeMillis());
        } catch (Exception e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            CapesLog.warn("Could not ask about a submission: {}", e.toString());
            return null;
        }
    }

    /**
     * Reads the notices for this player and records each blocked cape as a
     * removal. Returns how many of them were new; failures count as none.
     */
    private static int notices(String name) {
        // Without a player name, no request is made at all.
        if (name == null || name.isBlank()) return 0;
        int show = 0;
        try {
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            body.addProperty("name", name);
            body.addProperty("secret", CapesConfig.getSyncSecret());
            HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(
                            URI.create(base() + "/notices"))
                    .header("X-Capes-Build", CapesModClient.VERSION).timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "CapesMod/1.0 (+fabric)")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) return 0;
            com.google.gson.JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!root.has("notices") || !root.get("notices").isJsonArray()) return 0;
            for (com.google.gson.JsonElement el : root.getAsJsonArray("notices")) {
                com.google.gson.JsonObject n = el.getAsJsonObject();
                if (!"cape_blocked".equals(str(n, "type"))) continue; // the kind this client knows
                String block = Notices.blockKey(str(n, "kind"), str(n, "capeId"));
                if (block.isEmpty()) continue;
                // A missing time becomes 0, so repeats of such a notice still match each other in
                // removed().
                long at = n.has("at") ? n.get("at").getAsLong() : 0L;
                if (removed(block, Notices.capeLabel(str(n, "kind"), str(n, "capeId")),
                        str(n, "reason"), str(n, "by"), at)) {
                    // Only notices not recorded before count toward the total passed to onDone.
                    show++;
                }
            }
        } catch (Exception e) {
            // A failure part way through keeps the removals already recorded and still returns
            // their count.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            CapesLog.warn("Could not read the notices: {}", e.toString());
        }
        return show;
    }

    private static String str(com.google.gson.JsonObject o, String key) {
        // Objects, arrays and JSON null all read as "", so a field of the wrong shape cannot throw
        // here.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    // -- persistence -------------------------------------------------------

    private static void load() {
        // The list is loaded once, lazily, and later calls work on it in memory. Every caller
        // holds the class lock.
        if (entries != null) return;
        List<Entry> loaded = new ArrayList<>();
        try {
            if (Files.isRegularFile(FILE)) {
                JsonArray array = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonArray();
                // KEEP_DECIDED_MS works out to 2,592,000,000 ms, which is beyond the int range;
                // that is why its product starts with a long literal.
                long cutoff = System.currentTimeMillis() - KEEP_DECIDED_MS;
                for (var el : array) {
                    com.google.gson.JsonObject o = el.getAsJsonObject();
                    // A missing "hash" throws and ends the read here; every other field falls back
                    // to a default.
                    Entry entry = new Entry(o.get("hash").getAsString(),
                            o.has("title") ? o.get("title").getAsString() : "",
                            o.has("offeredAt") ? o.get("offeredAt").getAsLong() : 0L,
                            o.has("state") ? o.get("state").getAsString() : "pending",
                            o.has("reason") ? o.get("reason").getAsString() : "",
                            o.has("decidedAt") ? o.get("decidedAt").getAsLong() : 0L,
                            o.has("seen") && o.get("seen").getAsBoolean(),
                            o.has("by") ? o.get("by").getAsString() : "",
                            // entries without the flag count as already told
                            !o.has("told") || o.get("told").getAsBoolean());
                    // Pending entries never expire. A decided one is dropped once its decision
                    // time falls on or before the cutoff, so a decidedAt of 0 is dropped on the
                    // next load.
                    if (!entry.pending() && entry.decidedAt <= cutoff) continue;
                    loaded.add(entry);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Entries parsed before the failure stay in the list, and they are what the next save
            // writes back.
            CapesLog.warn("Submissions could not be read: {}", e.toString());
        }
        entries = loaded;
    }

    private static void save() {
        JsonArray array = new JsonArray();
        for (Entry e : entries) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("hash", e.hash);
            o.addProperty("title", e.title);
            o.addProperty("offeredAt", e.offeredAt);
            o.addProperty("state", e.state);
            o.addProperty("reason", e.reason);
            o.addProperty("decidedAt", e.decidedAt);
            o.addProperty("seen", e.seen);
            o.addProperty("by", e.by);
            o.addProperty("told", e.told);
            array.add(o);
        }
        try {
            // Creates the capesmod folder on the first save.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CapesLog.warn("Submissions could not be saved: {}", e.toString());
        }
    }
}
