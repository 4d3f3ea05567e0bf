/*
 * Talks to the configured gallery service over HTTP, and to Mojang's public profile lookup to turn
 * a username into an account id. Most public calls build a JSON body and pass it to post, which
 * adds the secret and proof, sends the request off the game thread, records lastProblem, and hands
 * the parsed reply, or null on failure, back through Minecraft.execute on the game thread. The
 * gallery listing is cached in volatile static fields that download replaces wholesale; refresh
 * skips the network within a two-minute window unless forced, asked for a fresh read, or marked
 * stale by invalidate. Results for screens are usually strings, "ok" or "error:..." built by
 * failure.
 */
package me.zalvivo.capesmod.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.config.CapesConfig;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Client for the gallery service. Replies come back on the game thread; if the service
 * cannot be reached, the in-memory gallery is left untouched.
 */
public final class GalleryClient {
    /**
     * One gallery or queue item. The gallery listing always leaves authorId empty and only the
     * queue fills it; at is 0 when the reply has no "at".
     */
    public record Entry(String hash, String title, String author, String authorId, long at, String kind) {
        /** Whether this is a "back" cosmetic rather than a cape. */
        public boolean cosmetic() { return "back".equals(kind); }
    }

    /** One blacklisted account, as the gallery reports it. */
    public record Barred(String id, String name, String reason, String by, long at) {}

    /** Result of offering a cape: its state and, if barred, by whom, when and why. */
    public record Offer(String state, String by, long at, String reason) {
        /**
         * True only for the state that submit builds from a blacklisted refusal, or a service
         * state with exactly that text.
         */
        public boolean barred() { return "error:blacklisted".equals(state); }
    }

    /** A resolved Mojang account: its id and canonical name. */
    private record Account(String id, String name) {}

    /**
     * Refresh window in milliseconds: 120000 ms is two minutes. A refresh that is not forced, not
     * fresh and not stale within that time of fetchedAt only queues its callback.
     */
    private static final long GALLERY_MS = 120_000;

    /**
     * Shared by every request. The 5-second limit covers connecting only; request() adds a
     * 10-second limit per request. Redirect.NORMAL follows redirects except from https to http.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Grows threads on demand and reuses idle ones, so several slow round trips can run at once.
     * Daemon threads do not keep the JVM alive while a request is pending.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "capesmod-gallery");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Immutable snapshot that is replaced and never mutated, so entries() can hand it out
     * directly.
     */
    private static volatile List<Entry> entries = List.of();
    /**
     * Lower-cased names from the last 200 reply; moderates compares against these.
     */
    private static volatile Set<String> moderators = Set.of();
    /** The gallery owner's name, lower-cased. */
    private static volatile String owner = "";
    /**
     * ETag from the last 200 reply, sent as If-None-Match so the service can answer 304 and the
     * cached lists stay as they are.
     */
    private static volatile String etag = "";
    /**
     * Wall-clock millis of the last 200 or 304 reply; 0 means nothing has landed yet, which
     * loaded() and moderates() test.
     */
    private static volatile long fetchedAt;
    /**
     * True while a download is queued or running; a refresh arriving meanwhile only queues its
     * callback.
     */
    private static volatile boolean downloading;
    /** Set after a change so the next refresh downloads, and reads fresh. */
    private static volatile boolean stale;
    /**
     * Written from worker threads by post and from the game thread by donations: empty after a
     * 2xx, "offline" after an exception, otherwise the service's error or "HTTP nnn".
     */
    private static volatile String lastProblem = "";

    private GalleryClient() {}

    /**
     * Refresh checks this before any download. A blank or whitespace-only URL counts as off.
     */
    public static boolean enabled() { return !CapesConfig.getSyncApiUrl().isBlank(); }

    /**
     * May be replaced by a download between two calls, so callers should hold the returned list
     * rather than call again while iterating.
     */
    public static List<Entry> entries() { return entries; }

    /**
     * Whether this name is a moderator. The server decides regardless. Before the first
     * fetch lands, falls back to the remembered staff name.
     */
    public static boolean moderates(@org.jetbrains.annotations.Nullable String name) {
        // A null name never moderates.
        if (name == null) return false;
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        // Before the first fetch, the name remembered in config answers; after it, only the
        // downloaded list counts, even if that list is empty. For example, with "abc" remembered
        // and nothing fetched, moderates("ABC") is true.
        return fetchedAt == 0 ? CapesConfig.getStaffAs().equals(lower) : moderators.contains(lower);
    }

    /** Whether this name is the gallery owner. */
    public static boolean owns(@org.jetbrains.annotations.Nullable String name) {
        // An empty owner, before any download or when the reply had no owner, matches nobody.
        return name != null && !owner.isEmpty() && owner.equals(name.toLowerCase(java.util.Locale.ROOT));
    }

    /** The last request problem, for the screen's error line; empty after a success. */
    public static String lastProblem() { return lastProblem; }

    /**
     * True once a 200 or 304 reply has set fetchedAt.
     */
    public static boolean loaded() { return fetchedAt != 0; }

    /** Refreshes the gallery unless it is recent; runs {@code onDone} on the game thread either way. */
    public static void refresh(boolean force, @org.jetbrains.annotations.Nullable Runnable onDone) {
        // Never asks for a fresh read itself, but a pending invalidate still does.
        refresh(force, false, onDone);
    }

    /**
     * {@code fresh} asks the service for a fresh read; a pending {@link #invalidate()} does
     * the same.
     */
    public static void refresh(boolean force, boolean fresh, @org.jetbrains.annotations.Nullable Runnable onDone) {
        // With sync off or a download already running, no second request is sent, yet onDone is
        // still queued, possibly before the running download finishes.
        if (!enabled() || downloading) { finish(onDone); return; }
        // A download is skipped only when nothing asks for one and the last fetch is under two
        // minutes old. With fetchedAt 0, the elapsed time is the whole clock value, so the first
        // refresh always downloads.
        if (!force && !fresh && !stale && System.currentTimeMillis() - fetchedAt < GALLERY_MS) {
            finish(onDone);
            return;
        }
        // Stale is read before it is cleared, so an invalidate that arrives during this download
        // stays set for the next refresh.
        boolean freshRead = fresh || stale;
        stale = false;
        downloading = true;
        EXECUTOR.execute(() -> {
            // The finally block clears the flag and queues onDone however download ends, so a
            // later refresh is not shut out.
            try { download(freshRead); } finally { downloading = false; finish(onDone); }
        });
    }

    /** Makes the next refresh download, and read fresh. */
    public static void invalidate() { stale = true; }

    private static void download(boolean fresh) {
        try {
            // The fresh flag only adds the ?fresh=1 query; the ETag below is sent either way.
            HttpRequest.Builder builder = request(URI.create(base() + "/gallery" + (fresh ? "?fresh=1" : ""))).GET();
            String tag = etag;
            // A conditional request is made only once a 200 reply has stored an ETag.
            if (!tag.isEmpty()) builder.header("If-None-Match", tag);

            HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // 304 means nothing changed. Only the timestamp is renewed, which restarts the
            // two-minute window; lists and ETag stay.
            if (response.statusCode() == 304) { fetchedAt = System.currentTimeMillis(); return; }
            // Any other status leaves every field alone, including fetchedAt, so the next refresh
            // tries again. It is logged but does not set lastProblem.
            if (response.statusCode() != 200) { CapesLog.warn("Gallery refused with {}", response.statusCode()); return; }

            // A body that is not an object, or has no "capes" array, throws here and is caught
            // below, so nothing is replaced.
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            List<Entry> loaded = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("capes")) {
                JsonObject entry = element.getAsJsonObject();
                String hash = string(entry, "hash");
                // Only hashes of exactly 64 characters are kept; other items are dropped without a
                // log line.
                if (hash.length() == 64) {
                    loaded.add(new Entry(hash, string(entry, "title"), string(entry, "author"), "",
                            entry.has("at") ? entry.get("at").getAsLong() : 0, kindOf(entry)));
                }
            }
            Set<String> mods = new HashSet<>();
            if (root.has("moderators")) {
                for (JsonElement element : root.getAsJsonArray("moderators")) {
                    // Lower-cased so moderates and rememberStaff can match names without regard to
                    // case.
                    mods.add(element.getAsString().toLowerCase(java.util.Locale.ROOT));
                }
            }
            // Fields are assigned only after the whole body has parsed, so a failure earlier
            // leaves all of them old. They are set one at a time, so a reader in between can see
            // new entries with old moderators.
            entries = List.copyOf(loaded);
            moderators = Set.copyOf(mods);
            owner = string(root, "owner").toLowerCase(java.util.Locale.ROOT);
            // Runs on the worker thread and reads the current game user's name.
            rememberStaff(mods);
            // A reply without an ETag header clears the stored tag, so the next request is
            // unconditional.
            etag = response.headers().firstValue("ETag").orElse("");
            fetchedAt = System.currentTimeMillis();
            CapesLog.info("Gallery: {} cape(s), {} moderator(s)", loaded.size(), mods.size());
        } catch (Exception exception) {
            // Restores the interrupt flag that catching the exception cleared.
            if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
            CapesLog.warn("Gallery download failed: {}", exception.toString());
        }
    }

    /** Keeps the remembered staff name in step with the server's moderator list. */
    private static void rememberStaff(Set<String> mods) {
        // Lower-cased so it compares with the lower-cased moderator set.
        String me = Minecraft.getInstance().getUser().getName().toLowerCase(java.util.Locale.ROOT);
        String current = CapesConfig.getStaffAs();
        // In the list: remember this name. Remembered but no longer listed: clear it. Otherwise
        // config is not written.
        if (mods.contains(me)) {
            if (!current.equals(me)) CapesConfig.setStaffAs(me);
        } else if (current.equals(me)) {
            CapesConfig.setStaffAs("");
        }
    }

    /** Offers a cape to the gallery. */
    public static void submit(String capeId, String title, Consumer<Offer> done) {
        // Defaults the kind to "cape".
        submit(capeId, title, "cape", done);
    }

    /**
     * The callback receives an Offer whose state is the service's state on success, or an
     * "error:..." string otherwise.
     */
    public static void submit(String capeId, String title, String kind, Consumer<Offer> done) {
        JsonObject body = new JsonObject();
        body.addProperty("capeId", capeId);
        body.addProperty("title", title);
        body.addProperty("kind", kind);
        post("/gallery/submit", body, true, reply -> {
            // A null reply comes from post when the request threw or the body was not JSON.
            if (reply == null) { done.accept(new Offer("error:offline", "", 0, "")); return; }
            // Success needs both "state" and "ok"; a reply with only one of them falls through to
            // the failure paths.
            if (reply.has("state") && reply.has("ok")) { done.accept(new Offer(reply.get("state").getAsString(), "", 0, "")); return; }
            /* A blacklisted refusal carries who barred the account, when and why. */
            if ("blacklisted".equals(string(reply, "error"))) {
                done.accept(new Offer("error:blacklisted", string(reply, "by"),
                        reply.has("at") ? reply.get("at").getAsLong() : 0, string(reply, "reason")));
                return;
            }
            // Other refusals use failure, which prefers "reason" over "error".
            done.accept(new Offer(failure(reply), "", 0, ""));
        });
    }

    /** The blacklist, or {@code null} if it could not be read. */
    public static void blacklist(Consumer<@Nullable List<Barred>> done) {
        // An empty body lists the blacklist; post fills in the secret and proof. The same path
        // takes "add" or "remove" from bar, barAccount and unbar.
        post("/gallery/blacklist", new JsonObject(), true, reply -> {
            // Null here means unreadable, which screens can tell apart from an empty blacklist.
            if (reply == null || !reply.has("entries")) { done.accept(null); return; }
            List<Barred> out = new ArrayList<>();
            for (JsonElement element : reply.getAsJsonArray("entries")) {
                JsonObject e = element.getAsJsonObject();
                out.add(new Barred(string(e, "id"), string(e, "name"), string(e, "reason"), string(e, "by"),
                        e.has("at") ? e.get("at").getAsLong() : 0));
            }
            done.accept(List.copyOf(out));
        });
    }

    /**
     * Resolves the typed name at Mojang first, then bars the account by its id. The callback gets
     * "ok", "error:no-such-account" or failure's text.
     */
    public static void bar(String name, String reason, Consumer<String> done) {
        // Runs entirely on the pool because the Mojang lookup blocks. Post, called from this
        // worker thread, then sends inline rather than hopping threads again.
        EXECUTOR.execute(() -> {
            Account account = accountOf(name);
            // Post is not reached on this path, so the callback is moved to the game thread here.
            if (account == null) { Minecraft.getInstance().execute(() -> done.accept("error:no-such-account")); return; }
            JsonObject body = new JsonObject();
            // Sends Mojang's id and canonical spelling rather than the name as typed.
            body.addProperty("add", account.id());
            body.addProperty("name", account.name());
            body.addProperty("reason", reason);
            post("/gallery/blacklist", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
        });
    }

    /**
     * Unbars by a known id, with no lookup; the name goes along as sent.
     */
    public static void unbar(String id, String name, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("remove", id);
        body.addProperty("name", name);
        // Only a reply carrying "ok" counts as success.
        post("/gallery/blacklist", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
    }

    /** The approval queue. */
    public static void queue(Consumer<List<Entry>> done) {
        // Unlike blacklist, a failed read yields an empty list, so it looks the same as an empty
        // queue.
        post("/gallery/queue", new JsonObject(), true, reply -> {
            List<Entry> out = new ArrayList<>();
            if (reply != null && reply.has("capes")) {
                for (JsonElement element : reply.getAsJsonArray("capes")) {
                    JsonObject e = element.getAsJsonObject();
                    // The queue is the one reply that fills authorId.
                    out.add(new Entry(string(e, "hash"), string(e, "title"), string(e, "author"), string(e, "authorId"),
                            e.has("at") ? e.get("at").getAsLong() : 0, kindOf(e)));
                }
            }
            done.accept(List.copyOf(out));
        });
    }

    /**
     * Takes a cape out of the gallery and reports true or false.
     */
    public static void remove(String hash, Consumer<Boolean> done) {
        JsonObject body = new JsonObject();
        body.addProperty("hash", hash);
        // A successful removal marks the cache stale, so the next refresh downloads and reads
        // fresh.
        post("/gallery/remove", body, true, reply -> { if (reply != null && reply.has("ok")) invalidate(); done.accept(reply != null && reply.has("ok")); });
    }

    /** A moderation decision on a pending cape. */
    public static void review(String hash, boolean approve, String reason, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("hash", hash);
        body.addProperty("decision", approve ? "approve" : "reject");
        body.addProperty("reason", reason);
        // Both approval and rejection mark the cache stale on success, since either can change the
        // listing.
        post("/gallery/review", body, true, reply -> {
            if (reply != null && reply.has("ok")) {
                invalidate();
                done.accept("ok");
            } else done.accept(failure(reply));
        });
    }

    /** Bars an account by id, without looking its name up. */
    public static void barAccount(String id, String name, String reason, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("add", id);
        body.addProperty("name", name);
        body.addProperty("reason", reason);
        // Same body that bar builds, but with the id supplied, so no Mojang lookup and no thread
        // hop before post.
        post("/gallery/blacklist", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
    }

    /** One entry of the decision log. */
    public record Decision(long at, String decision, String by, String title, String author, String reason) {}

    /**
     * One of the caller's own reports; seen is false when the reply omits it.
     */
    public record MyReport(String id, String target, String kind, String capeId, long at, boolean seen) {}

    /** A report as staff see it. */
    public record Report(String id, String reporter, String reporterId, String target, String targetId,
                         String kind, String capeId, long at, boolean seen, String why) {}

    /** A blocked or rejected cape, from the service. */
    public record BlockedCape(String key, String kind, String capeId, String reason, String by, long at, String target, boolean rejected) {}

    /**
     * Like queue, a failed read gives an empty list rather than null.
     */
    public static void log(Consumer<List<Decision>> done) {
        post("/gallery/log", new JsonObject(), true, reply -> {
            List<Decision> out = new ArrayList<>();
            if (reply != null && reply.has("entries")) {
                for (JsonElement element : reply.getAsJsonArray("entries")) {
                    JsonObject e = element.getAsJsonObject();
                    out.add(new Decision(e.has("at") ? e.get("at").getAsLong() : 0, string(e, "decision"),
                            string(e, "by"), string(e, "title"), string(e, "author"), string(e, "reason")));
                }
            }
            done.accept(List.copyOf(out));
        });
    }

    /** Asks the service to decide whether this account is entitled to donor. */
    public static void donorClaim(Consumer<Boolean> done) {
        // True only when the reply has a "donor" field that is true; failure and absence both give
        // false.
        post("/donor/claim", new JsonObject(), true,
                reply -> done.accept(reply != null && reply.has("donor") && reply.get("donor").getAsBoolean()));
    }

    /** How many have checked in with the service, and who. */
    public record Seen(int count, List<Seen.One> people) {
        public record One(String name, long at, String build) {}
    }

    /**
     * Null when the list could not be read, as with the blacklist.
     */
    public static void seen(Consumer<@Nullable Seen> done) {
        post("/gallery/seen", new JsonObject(), true, reply -> {
            if (reply == null || !reply.has("entries")) { done.accept(null); return; }
            List<Seen.One> out = new ArrayList<>();
            for (JsonElement element : reply.getAsJsonArray("entries")) {
                JsonObject person = element.getAsJsonObject();
                out.add(new Seen.One(string(person, "name"), person.has("at") ? person.get("at").getAsLong() : 0,
                        string(person, "build")));
            }
            // Uses the service's count when given, otherwise the number of entries listed, so
            // count can exceed people.size().
            done.accept(new Seen(reply.has("count") ? reply.get("count").getAsInt() : out.size(), List.copyOf(out)));
        });
    }

    /** A payment awaiting a donor decision. */
    public record Donation(String name, double amount, long at, String from, String message) {}

    /**
     * Pending payments. {@code null} means the list could not be read; a reply with "ok"
     * but no list marks an old service.
     */
    public static void donations(Consumer<@Nullable List<Donation>> done) {
        // The same path answers donations with "pending" and donors with "entries".
        post("/gallery/donors", new JsonObject(), true, reply -> {
            if (reply == null || !reply.has("pending")) {
                // Runs on the game thread after post has cleared lastProblem for the 2xx, so this
                // overwrites it for the screen.
                if (reply != null && reply.has("ok")) lastProblem = "old service";
                done.accept(null);
                return;
            }
            List<Donation> out = new ArrayList<>();
            for (JsonElement element : reply.getAsJsonArray("pending")) {
                JsonObject p = element.getAsJsonObject();
                out.add(new Donation(string(p, "name"), p.has("amount") ? p.get("amount").getAsDouble() : 0,
                        p.has("at") ? p.get("at").getAsLong() : 0, string(p, "from"), string(p, "message")));
            }
            done.accept(List.copyOf(out));
        });
    }

    /** Asks the service for a link that opens the site signed in. */
    public static void webLogin(Consumer<String> done) {
        JsonObject body = new JsonObject();
        // The build string travels in the body as well as in the request headers.
        body.addProperty("build", CapesModClient.VERSION);
        /* Accept only an https link. */
        post("/web/login/mint", body, true, reply -> {
            String url = reply == null ? "" : string(reply, "url");
            // Anything that is not an https link is refused. A successful reply without one gives
            // "error:no site address", a refusal gives failure's text.
            if (url.startsWith("https://")) done.accept(url);
            else done.accept(reply != null && reply.has("ok") ? "error:no site address" : failure(reply));
        });
    }

    /** Any signed panel call; adds the build, and the secret and proof on sending. */
    public static void spCall(String path, JsonObject body, Consumer<@Nullable JsonObject> done) {
        // Mutates the caller's body: the build is added here, the secret and proof by post.
        body.addProperty("build", CapesModClient.VERSION);
        post(path, body, true, done);
    }

    /**
     * Gives "" for a null object, a missing key or a non-primitive value, never null.
     */
    public static String text(@org.jetbrains.annotations.Nullable JsonObject object, String key) {
        return string(object, key);
    }

    /** Reads the backup the service holds for this account. */
    public static void backupRead(Consumer<@Nullable JsonObject> done) {
        // Passes the raw reply through; null means the request threw or its body was not JSON.
        post("/backup/get", new JsonObject(), true, done);
    }

    /** Stores a backup payload. */
    public static void backupSave(JsonObject payload, Consumer<@Nullable JsonObject> done) {
        JsonObject body = new JsonObject();
        body.add("payload", payload);
        body.addProperty("build", CapesModClient.VERSION);
        post("/backup/save", body, true, done);
    }

    /** Tells the gallery which capes a player owns, and whether to show them. */
    public static void ownedCapes(JsonArray capes, boolean show, Consumer<@Nullable JsonObject> done) {
        JsonObject body = new JsonObject();
        body.addProperty("show", show);
        // When hiding, an empty array is sent instead of the caller's list.
        body.add("capes", show ? capes : new JsonArray());
        post("/owned-capes", body, true, done);
    }

    /** Deletes the stored backup. */
    public static void backupForget(Consumer<@Nullable JsonObject> done) {
        // Same pass-through contract as backupRead.
        post("/backup/forget", new JsonObject(), true, done);
    }

    /** Everything this account has bookmarked; {@code null} on failure. */
    public static void favoritesRead(Consumer<@Nullable JsonObject> done) {
        // Same pass-through contract: null when the read failed.
        post("/favorites/get", new JsonObject(), true, done);
    }

    /** When the cloud favourites last changed; {@code -1} means unknown. */
    public static void favoritesStamp(String token, java.util.function.LongConsumer done) {
        // An unsigned GET with the token in the path. Any failure, non-200 status or missing "at"
        // leaves the stamp at -1, and lastProblem is not touched.
        EXECUTOR.execute(() -> {
            long stamp = -1;
            try {
                var response = CLIENT.send(request(URI.create(base() + "/favorites/stamp/" + token)).GET().build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() == 200) {
                    JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
                    stamp = reply.has("at") ? reply.get("at").getAsLong() : -1;
                }
            } catch (Exception exception) {
                if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
            }
            final long out = stamp;
            // The result is copied to a final local so the lambda can capture it for the game
            // thread.
            Minecraft.getInstance().execute(() -> done.accept(out));
        });
    }

    /** Sets or clears one bookmark; null means it did not reach the cloud. */
    public static void favoriteSet(String hash, boolean on, Consumer<@Nullable JsonObject> done) {
        JsonObject body = new JsonObject();
        body.addProperty("hash", hash);
        body.addProperty("on", on);
        // The reply goes to the callback unchanged; null means the change never reached the
        // service.
        post("/favorites/set", body, true, done);
    }

    /** Counts one download. Fire-and-forget. */
    public static void reportDownload(String hash) {
        // Post is called with authorise off, so the secret, proof and name are added here instead,
        // with the name always present. The reply is ignored, though post still updates
        // lastProblem.
        EXECUTOR.execute(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("hash", hash);
            body.addProperty("name", Minecraft.getInstance().getUser().getName());
            body.addProperty("secret", CapesConfig.getSyncSecret());
            MojangProof.attach(body);
            post("/gallery/downloaded", body, false, reply -> {});
        });
    }

    /** Grants or revokes moderation by Mojang account. */
    public static void moderator(boolean add, String name, Consumer<String> done) {
        EXECUTOR.execute(() -> {
            // The lookup blocks, which is why the whole call runs on the pool.
            String id = uuidOf(name);
            if (id == null) { Minecraft.getInstance().execute(() -> done.accept("error:no-such-account")); return; }
            JsonObject body = new JsonObject();
            // The key name selects grant or revoke; the value is the looked-up id.
            body.addProperty(add ? "add" : "remove", id);
            body.addProperty("name", name);
            post("/gallery/moderators", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
        });
    }

    /** Answers "ok" if something was released, "free" if there was nothing to release. */
    public static void release(String username, String reason, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("name", username);
        body.addProperty("reason", reason);
        // Answers failure's text when the reply is missing or lacks "ok".
        post("/release", body, true, reply -> {
            if (reply == null || !reply.has("ok")) { done.accept(failure(reply)); return; }
            // "released" true gives "ok", false gives "free".
            done.accept(reply.get("released").getAsBoolean() ? "ok" : "free");
        });
    }

    /** Reports a player's cape into review. */
    public static void report(String target, String targetId, String kind, String capeId, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("target", target);
        /* A missing id is sent as empty. */
        body.addProperty("targetId", targetId == null ? "" : targetId);
        body.addProperty("kind", kind);
        body.addProperty("capeId", capeId);
        post("/report", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
    }

    /** Withdraws one of the caller's reports. */
    public static void cancelReport(String id, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("cancel", id);
        // Same path as report; the "cancel" key tells the service to withdraw rather than file.
        post("/report", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
    }

    /** The caller's own reports, or {@code null} if they could not be read. */
    public static void myReports(Consumer<@Nullable List<MyReport>> done) {
        JsonObject body = new JsonObject();
        // The "list" flag asks the shared /report path for the caller's reports instead of filing
        // one.
        body.addProperty("list", true);
        post("/report", body, true, reply -> {
            if (reply == null || !reply.has("reports")) { done.accept(null); return; }
            List<MyReport> out = new ArrayList<>();
            for (JsonElement element : reply.getAsJsonArray("reports")) {
                JsonObject e = element.getAsJsonObject();
                out.add(new MyReport(string(e, "id"), string(e, "target"), string(e, "kind"), string(e, "capeId"),
                        e.has("at") ? e.get("at").getAsLong() : 0, e.has("seen") && e.get("seen").getAsBoolean()));
            }
            done.accept(List.copyOf(out));
        });
    }

    /**
     * The full report queue for staff, or null when it could not be read.
     */
    public static void reports(Consumer<@Nullable List<Report>> done) {
        post("/gallery/reports", new JsonObject(), true, reply -> {
            if (reply == null || !reply.has("reports")) { done.accept(null); return; }
            List<Report> out = new ArrayList<>();
            for (JsonElement element : reply.getAsJsonArray("reports")) {
                JsonObject r = element.getAsJsonObject();
                out.add(new Report(string(r, "id"), string(r, "reporter"), string(r, "reporterId"),
                        string(r, "target"), string(r, "targetId"), string(r, "kind"), string(r, "capeId"),
                        r.has("at") ? r.get("at").getAsLong() : 0, r.has("seen") && r.get("seen").getAsBoolean(),
                        string(r, "why")));
            }
            done.accept(List.copyOf(out));
        });
    }

    /** Staff decision on a report: block the cape, or dismiss. */
    public static void decideReport(String id, boolean block, String reason, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("decision", block ? "block" : "dismiss");
        // A null reason is sent as empty.
        body.addProperty("reason", reason == null ? "" : reason);
        post("/gallery/report", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
    }

    /** The blocked and rejected capes, or {@code null} if they could not be read. */
    public static void blockedCapes(Consumer<@Nullable List<BlockedCape>> done) {
        post("/gallery/blocked", new JsonObject(), true, reply -> {
            if (reply == null || !reply.has("entries")) { done.accept(null); return; }
            List<BlockedCape> out = new ArrayList<>();
            // Items from "entries" and then "rejected" go into one list; each item's rejected flag
            // is read from the item, not from which array held it. For example, two entries and
            // one rejected give three items. "entries" must be present, while "rejected" is
            // optional.
            for (String field : new String[]{"entries", "rejected"}) if (reply.has(field) && reply.get(field).isJsonArray())
            for (JsonElement element : reply.getAsJsonArray(field)) {
                JsonObject e = element.getAsJsonObject();
                out.add(new BlockedCape(string(e, "key"), string(e, "kind"), string(e, "capeId"),
                        string(e, "reason"), string(e, "by"), e.has("at") ? e.get("at").getAsLong() : 0,
                        string(e, "target"), e.has("rejected") && e.get("rejected").getAsBoolean()));
            }
            done.accept(List.copyOf(out));
        });
    }

    /**
     * Unblocks by key through the same path that lists blocked capes.
     */
    public static void unblockCape(String id, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("remove", id);
        post("/gallery/blocked", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
    }

    /** One entry of the donor list. */
    public record Donor(String id, String name, long at, String by) {}

    /**
     * Grants or revokes donor status, using a given id or looking the name up.
     */
    public static void donor(boolean add, String name, @org.jetbrains.annotations.Nullable String id, Consumer<String> done) {
        EXECUTOR.execute(() -> {
            // A supplied id is used only if it is exactly 32 characters. For example, a null id or
            // one of 36 characters falls back to a blocking Mojang lookup.
            String uuid = id != null && id.length() == 32 ? id : uuidOf(name);
            if (uuid == null) { Minecraft.getInstance().execute(() -> done.accept("error:no-such-account")); return; }
            JsonObject body = new JsonObject();
            body.addProperty(add ? "add" : "remove", uuid);
            body.addProperty("name", name);
            post("/gallery/donors", body, true, reply -> done.accept(reply != null && reply.has("ok") ? "ok" : failure(reply)));
        });
    }

    /**
     * Null when unreadable, as with the blacklist.
     */
    public static void donors(Consumer<@Nullable List<Donor>> done) {
        post("/gallery/donors", new JsonObject(), true, reply -> {
            // Reads "entries", while donations reads "pending" from the same path.
            if (reply == null || !reply.has("entries")) { done.accept(null); return; }
            List<Donor> out = new ArrayList<>();
            for (JsonElement element : reply.getAsJsonArray("entries")) {
                JsonObject e = element.getAsJsonObject();
                out.add(new Donor(string(e, "id"), string(e, "name"), e.has("at") ? e.get("at").getAsLong() : 0, string(e, "by")));
            }
            done.accept(List.copyOf(out));
        });
    }

    /* Resolves a username to its account id. */
    private static @org.jetbrains.annotations.Nullable String uuidOf(String name) {
        Account account = accountOf(name);
        // Drops the canonical name and keeps only the id.
        return account == null ? null : account.id();
    }

    /**
     * Looks a username up at Mojang in one round trip; returns its id and canonical name,
     * or {@code null}.
     */
    private static @org.jetbrains.annotations.Nullable Account accountOf(String name) {
        try {
            // The name is URL-encoded for the path. request() adds the same mod headers and
            // 10-second limit as gallery calls.
            HttpResponse<String> response = CLIENT.send(request(URI.create(
                            "https://api.mojang.com/users/profiles/minecraft/" + URLEncoder.encode(name, StandardCharsets.UTF_8))).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any non-200 status, including an unknown name, yields null.
            if (response.statusCode() != 200) return null;
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            String id = string(root, "id");
            String canonical = string(root, "name");
            // Accepted only with a 32-character id, which is lower-cased. An empty canonical name
            // falls back to the name as typed.
            return id.length() == 32 ? new Account(id.toLowerCase(java.util.Locale.ROOT), canonical.isEmpty() ? name : canonical) : null;
        } catch (Exception exception) {
            if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
            return null; /* Mojang unreachable: do not guess at whose account this is */
        }
    }

    /**
     * POSTs to the gallery; calls back on the game thread. The secret is attached here
     * rather than by every caller.
     */
    private static void post(String path, JsonObject payload, boolean authorise, Consumer<@Nullable JsonObject> done) {
        // When called off the game thread, for example from bar's worker, this task runs inline
        // and makes no second hop.
        Runnable task = () -> {
            JsonObject reply = null;
            try {
                // Writes into the caller's JSON object, so a reused body already carries the
                // secret.
                if (authorise) payload.addProperty("secret", CapesConfig.getSyncSecret());
                /* Without a Mojang proof, the player's name is sent instead. */
                boolean needsProof = authorise && MojangProof.attach(payload) == null;
                if (needsProof) payload.addProperty("name", Minecraft.getInstance().getUser().getName());

                HttpResponse<String> response = CLIENT.send(
                        request(URI.create(base() + path))
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                                .build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // The body is parsed whatever the status. A body that is not a JSON object throws,
                // and the request is then treated as offline with a null reply.
                reply = JsonParser.parseString(response.body()).getAsJsonObject();
                /* An unproven account gets MojangProof's own explanation of why. */
                if (needsProof && response.statusCode() == 403 && "account not proven".equals(string(reply, "error")))
                    reply = error(MojangProof.lastProblem());
                // Any 2xx clears lastProblem.
                if (response.statusCode() / 100 == 2) {
                    lastProblem = "";
                } else {
                    String error = string(reply, "error");
                    // The service's error text is used when present. For example, a 500 with no
                    // "error" gives "HTTP 500".
                    lastProblem = error.isEmpty() ? "HTTP " + response.statusCode() : error;
                    CapesLog.warn("Gallery {} refused with {}: {}", path, response.statusCode(), response.body());
                }
            } catch (Exception exception) {
                if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
                lastProblem = "offline";
                CapesLog.warn("Gallery {} failed: {}", path, exception.toString());
            }
            // Whatever happened, exactly one callback is queued on the game thread.
            final JsonObject result = reply;
            Minecraft.getInstance().execute(() -> done.accept(result));
        };
        /* Keep the blocking round trips off the game thread. */
        if (Minecraft.getInstance().isSameThread()) EXECUTOR.execute(task); else task.run();
    }

    /** The reason the gallery refused, as "error:..." for a screen. */
    private static String failure(@org.jetbrains.annotations.Nullable JsonObject reply) {
        // Null means post saw an exception or a non-JSON body.
        if (reply == null) return "error:offline";
        String reason = string(reply, "reason");
        // "reason" wins over "error". For example, {"error":"denied","reason":"too big"} gives
        // "error:too big", and neither field gives "error:".
        return "error:" + (reason.isEmpty() ? string(reply, "error") : reason);
    }

    /**
     * Shaped like a service refusal so failure and the screens read it the same way.
     */
    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    /**
     * A missing or non-primitive kind defaults to "cape".
     */
    private static String kindOf(JsonObject entry) {
        String kind = string(entry, "kind");
        return kind.isEmpty() ? "cape" : kind;
    }

    private static String string(@org.jetbrains.annotations.Nullable JsonObject object, String name) {
        // Numbers and booleans come back as text; objects, arrays and JSON null give "".
        return object != null && object.has(name) && object.get(name).isJsonPrimitive()
                ? object.get(name).getAsString() : "";
    }

    private static void finish(@org.jetbrains.annotations.Nullable Runnable onDone) {
        // A null onDone is ignored; otherwise it is always queued on the game thread, never run
        // inline.
        if (onDone != null) Minecraft.getInstance().execute(onDone);
    }

    private static HttpRequest.Builder request(URI uri) {
        // Ten seconds for the whole request, on top of the client's connect limit.
        return HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                .header("User-Agent", "CapesMod/" + CapesModClient.VERSION + " (+fabric)")
                .header("X-Capes-Build", CapesModClient.VERSION);
    }

    /** A player's account id, looked up at Mojang, or {@code null}. Blocks while it asks. */
    public static @org.jetbrains.annotations.Nullable String idOf(String name) { return uuidOf(name); }

    /**
     * Removes one trailing slash so paths join cleanly. For example, a URL ending "api/" becomes
     * one ending "api", while "api//" keeps one slash.
     */
    private static String base() {
        String url = CapesConfig.getSyncApiUrl().trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
