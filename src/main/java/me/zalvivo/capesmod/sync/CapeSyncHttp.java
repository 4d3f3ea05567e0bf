package me.zalvivo.capesmod.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.ClientBrand;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.cape.CapeImageUtil;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.Purchases;
import me.zalvivo.capesmod.gui.CapesScreen;
import me.zalvivo.capesmod.pet.PetRelay;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The HTTP half of the opt-in sync: downloads everyone sharing a cape, and
 * announces yours.
 *
 * <p>The snapshot is one small JSON map of name -> cape; resolving a player is
 * then a local map lookup, so sharing adds no network work to a player's first
 * frame. A freshly-joined player is unknown until the next snapshot, and shows
 * the vanilla skin - that is the contract, not a bug.
 */
public final class CapeSyncHttp {

    /**
     * Shortest refresh gap, and the pace wakeUp returns to.
     */
    private static final long FAST_MS = 10_000L;
    /** Refresh gap while another client on the server is seen. */
    private static final long SLOW_WITH_COMPANY_MS = 30_000L;
    /** Refresh gap while the server shows nobody sharing a cape. */
    private static final long SLOW_ALONE_MS = 300_000L;
    /** A failed download waits this long before it is allowed again. */
    private static final long RETRY_MS = 15_000L;

    /** At most one announce per this gap - this keeps a slider from hammering the Worker. */
    private static final long ANNOUNCE_GAP_MS = 3_000L;

    /** Largest custom cape accepted for sharing. */
    public static final int MAX_CAPE_BYTES = 4 * 1024 * 1024;

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Daemon threads, so pending sync work never keeps the game process alive on exit. The cached
     * pool starts a thread per concurrent task and reuses idle ones.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "capesmod-sync-http");
        t.setDaemon(true);
        return t;
    });

    // The downloaded map of name -> cape.
    private static volatile Map<String, SharedCape> snapshot = Map.of();
    /** Verified accounts: name (lowercase) -> trimmed UUID. */
    private static volatile Map<String, String> playerIds = Map.of();
    /** Donor badges and titles, by name (lowercase). */
    private static volatile Map<String, Flair> flairs = Map.of();
    /** Wearables per player: name (lowercase) -> slot -> chosen id. */
    private static volatile Map<String, Map<String, String>> wears = Map.of();
    /** Builds per player: name (lowercase) -> build. */
    private static volatile Map<String, String> playerBuilds = Map.of();
    /** The lowest build the network accepts, or "" for none. */
    private static volatile String minBuild = "";

    /** How many accounts have ever carried a cape - the community's size. */
    private static volatile int everSeen;

    /** Looks nobody is allowed to keep wearing - {@link CapeImageUtil}. */
    private static volatile List<String> blockedLooks = List.of();
    /** When the network built its snapshot. */
    private static volatile long snapshotBuiltAt;

    /** The ETag of the last snapshot, so an unchanged map costs no download. */
    private static volatile String etag = "";
    /** When the last snapshot attempt happened - basis for the back-off. */
    private static volatile long snapshotAt;

    /**
     * How long to wait before the next refresh. Starts fast and doubles on
     * every refresh that comes back unchanged, up to {@link #SLOW_ALONE_MS}.
     *
     * <p>{@link #wakeUp} cuts this straight back to the fast pace.
     */
    private static volatile long interval = FAST_MS;
    /**
     * Volatile because it is set on the tick thread and cleared on an executor thread.
     */
    private static volatile boolean downloading;
    /** Count callbacks waiting for the running download; guarded by itself. */
    private static final List<IntConsumer> waiting = new ArrayList<>();

    // Custom-cape files this client has hashed (key -> hex sha256) and the hashes known to be
    // on the Worker already, so nothing is uploaded twice.
    private static final java.util.Map<String, String> customHashes = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * uploaded holds hashes, while uploading and unshareable hold keys. A key moves out of
     * uploading when its upload ends, whatever the outcome.
     */
    private static final Set<String> uploaded = ConcurrentHashMap.newKeySet();
    private static final Set<String> uploading = ConcurrentHashMap.newKeySet();
    private static final Set<String> unshareable = ConcurrentHashMap.newKeySet();
    /** Last announce, for the 3 s debounce. */
    private static volatile long lastAnnounce;
    /** A change arrived inside the debounce window - sent when it ends. */
    private static volatile boolean announceAgain;

    /** The toast for a refused name. */
    private static final SystemToast.SystemToastId NAME_TAKEN_TOAST = new SystemToast.SystemToastId();

    /** Whether a refused name has already been explained this session. */
    private static volatile boolean refusalExplained;

    private CapeSyncHttp() {
    }

    public static boolean enabled() {
        // A blank sync URL turns off every network path in this class.
        return !CapesConfig.getSyncApiUrl().isBlank();
    }

    /** The shared cape to resolve for this player name, if any. */
    public static @Nullable SharedCape lookup(String name) {
        // Names are matched case-insensitively, and a disabled sync resolves nobody.
        if (name == null || name.isBlank() || !enabled()) {
            return null;
        }
        return snapshot.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Drives the refresh. Called from the client tick; it only ever starts one
     * download and never waits for it.
     */
    public static void tick() {
        // While a download runs, the deferred announce below also waits.
        if (!enabled() || downloading) {
            return;
        }
        if (announceAgain && System.currentTimeMillis() - lastAnnounce >= ANNOUNCE_GAP_MS) {
            announceAgain = false;
            CapeSyncClient.announce();
        }
        // snapshotAt is 0 at start and after forget, so age is huge and the first download starts
        // on the next tick. That first one is also exempt from the connection check below.
        long age = System.currentTimeMillis() - snapshotAt;
        if (age < FAST_MS) {
            return;
        }
        // After the first snapshot, only refresh while connected to a server.
        if (snapshotAt != 0 && Minecraft.getInstance().getConnection() == null) {
            return;
        }
        // With somebody sharing on the server the gap is capped shorter than
        // when alone.
        boolean company = companyAround();
        long maxGap = company ? SLOW_WITH_COMPANY_MS : SLOW_ALONE_MS;
        // interval may grow to 300 s, but with company the effective gap never exceeds 30 s.
        if (age < Math.min(interval, maxGap)) {
            return;
        }
        download(null, false);
    }

    /**
     * Whether somebody else in our snapshot is on the server. Uses our own
     * cached snapshot, so the answer costs no network.
     */
    private static boolean companyAround() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null || snapshot.isEmpty()) {
            return false;
        }
        String self = mc.getUser().getName();
        // Our own entry is skipped, so our own shared cape never counts as company.
        String selfKey = self == null ? "" : self.toLowerCase(Locale.ROOT);
        for (PlayerInfo player : mc.getConnection().getOnlinePlayers()) {
            String name = player.getProfile().name();
            if (name == null) {
                continue;
            }
            String key = name.toLowerCase(Locale.ROOT);
            if (!key.equals(selfKey) && snapshot.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the refresh interval to its fastest pace. */
    public static void wakeUp() {
        // Only the pace changes. snapshotAt is not moved, so the next refresh still counts from
        // the last attempt.
        interval = FAST_MS;
    }

    /** Brings the next refresh forward to at most {@code ms} from now. */
    private static void nudge(long ms) {
        // Pull the timer in, never push it out: a nudge that lands mid-way
        // must not erase the time already waited.
        snapshotAt = Math.min(snapshotAt, System.currentTimeMillis() - interval + ms);
    }

    /** Forces a fresh download, then reports how many players are sharing. */
    public static void refresh(@Nullable IntConsumer countedAfter) {
        if (!enabled()) {
            // When sync is off, the callback runs immediately on the caller's thread. Otherwise it
            // runs later, on the render thread.
            if (countedAfter != null) {
                countedAfter.accept(0);
            }
            return;
        }
        wakeUp();
        // If a download is already running, countedAfter waits for it and hears its count.
        download(countedAfter, true);
    }

    private static void download(@Nullable IntConsumer countedAfter, boolean force) {
        synchronized (waiting) {
            if (countedAfter != null) {
                waiting.add(countedAfter);
            }
            if (downloading) {
                return;
            }
            // Set on the calling thread before the task is queued, so the next tick already sees a
            // download in progress. It is cleared only in the task's finally.
            downloading = true;
        }
        EXECUTOR.execute(() -> {
            try {
                fetchSnapshot(force);
            } finally {
                List<IntConsumer> heard;
                synchronized (waiting) {
                    downloading = false;
                    heard = List.copyOf(waiting);
                    waiting.clear();
                }
                // Tell the screens on the render thread, with the number the
                // fetch settled at - success, 304, or the map we kept on
                // failure; the latter two count what was already there
                // rather than a fresh zero.
                if (!heard.isEmpty()) {
                    // Read after the fetch has settled. On failure or 304 this is the size of the
                    // map that was kept.
                    int count = snapshot.size();
                    Minecraft.getInstance().execute(() -> heard.forEach(c -> c.accept(count)));
                }
            }
        });
    }

    private static void fetchSnapshot(boolean force) {
        try {
            // A forced download asks the endpoint for a fresh snapshot.
            HttpRequest.Builder req = request(URI.create(base() + (force ? "/snapshot?fresh=1" : "/snapshot"))).GET();
            // Read once, so the header matches the ETag in effect when the request was built.
            String tag = etag;
            if (!tag.isEmpty()) {
                req.header("If-None-Match", tag);
            }
            HttpResponse<String> res = CLIENT.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Our own calls hear the network's clock too.
            ServiceClock.remember(res);
            // 304 counts as a successful, unchanged refresh: the timer restarts and the interval
            // doubles.
            if (res.statusCode() == 304) {
                // Nothing changed - keep the snapshot we have.
                snapshotAt = System.currentTimeMillis();
                settle();
                return;
            }
            if (res.statusCode() != 200) {
                CapesLog.warn("Snapshot refused with {}", res.statusCode());
                backOff();
                // Keep the snapshot we already have: missing a sync is fine,
                // crashing is not.
                return;
            }
            Map<String, SharedCape> fresh = parseSnapshot(res.body());
            if (fresh == null) {
                CapesLog.warn("Snapshot could not be read");
                backOff();
                return;
            }
            // Compared before replacing, using the maps' equals (and so SharedCape's equality), to
            // decide between wakeUp and settle.
            boolean changed = !fresh.equals(snapshot);
            snapshot = fresh;
            // The ETag is stored only after a body parsed, so an unreadable reply is fetched in
            // full next time.
            etag = res.headers().firstValue("ETag").orElse("");
            snapshotAt = System.currentTimeMillis();
            if (changed) {
                // Something appeared: somebody is playing with the feature
                // after all, respond quickly.
                wakeUp();
            } else {
                settle();
            }
            CapesLog.info("Snapshot: {} player(s) sharing a cape{}",
                    fresh.size(), changed ? "" : " (unchanged)");
        } catch (Exception e) {
            // Restores the interrupt flag that catching InterruptedException clears.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Offline / DNS / blocked: the feature is simply off this session.
            CapesLog.warn("Snapshot download failed: {}", e.toString());
            // Retry after RETRY_MS rather than a full interval.
            backOff();
        }
    }

    private static void backOff() {
        // Sets snapshotAt so that age reaches interval RETRY_MS from now. Example: with interval
        // 40 000 ms, snapshotAt becomes now - 25 000, and the retry comes 15 s later. tick
        // compares against min(interval, maxGap), so when that cap is below interval the retry
        // comes sooner. With company around and interval at 300 000 ms, age already exceeds 30 000
        // and the next tick downloads.
        snapshotAt = System.currentTimeMillis() - interval + RETRY_MS;
    }

    /** Nothing new here - wait a little longer before the next question. */
    private static void settle() {
        // Doubles on every unchanged result (a 304, or a 200 whose map equals the old one): 10 s,
        // 20 s, 40 s, 80 s, 160 s, then capped at 300 s. The cap keeps the product far from
        // overflow.
        interval = Math.min(interval * 2, SLOW_ALONE_MS);
    }

    private static @Nullable Map<String, SharedCape> parseSnapshot(String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            // The notary address and key ride along with the snapshot.
            if (root.has("notary") && root.get("notary").isJsonPrimitive()) {
                String url = root.get("notary").getAsString();
                // Cleared only when the value actually changes, so an unchanged notary does not
                // reset MojangNotary on every refresh.
                if (!url.equals(CapesConfig.getNotaryUrl())) {
                    CapesConfig.setNotaryUrl(url);
                    MojangNotary.clear();
                }
            }
            if (root.has("notaryKey") && root.get("notaryKey").isJsonPrimitive()) {
                String key = root.get("notaryKey").getAsString();
                if (!key.equals(CapesConfig.getNotaryKey())) {
                    CapesConfig.setNotaryKey(key);
                    MojangNotary.clear();
                }
            }
            // A body without a "capes" object throws below, so the whole snapshot is rejected and
            // the caller backs off.
            JsonObject capes = root.getAsJsonObject("capes");
            Map<String, SharedCape> map = new HashMap<>(Math.max(16, capes.size() * 2));
            Map<String, String> ids = new HashMap<>();
            Map<String, Flair> badges = new HashMap<>();
            Map<String, Map<String, String>> outfits = new HashMap<>();
            Map<String, String> wearBuilds = new HashMap<>();
            Map<String, String> wearClients = new HashMap<>();
            Set<String> hidden = new HashSet<>();
            for (String who : capes.keySet()) {
                // parse returns null for a non-object entry, an unknown or missing kind, or an
                // oversized id. Such a player is then left out of every map built here, not only
                // the capes.
                SharedCape cape = parse(capes, who);
                if (cape != null) {
                    // Keys are lowercased. Two names that differ only in case collide, and the
                    // later one in the body wins.
                    String key = who.toLowerCase(Locale.ROOT);
                    map.put(key, cape);
                    JsonObject raw = capes.getAsJsonObject(who);
                    // A private cape that could not be opened is not nothing:
                    // the player is sharing, the picture is withheld. Keep
                    // them known so the screen can say why the capes look off.
                    if (raw.has("private") && raw.get("private").isJsonPrimitive()
                            && raw.get("private").getAsBoolean() && cape.kind() == SharedCape.Kind.NONE) {
                        hidden.add(key);
                    }
                    if (raw.has("build") && raw.get("build").isJsonPrimitive()) {
                        wearBuilds.put(key, raw.get("build").getAsString());
                    }
                    if (raw.has("wear") && raw.get("wear").isJsonObject()) {
                        Map<String, String> slots = new HashMap<>();
                        for (Map.Entry<String, JsonElement> slot : raw.getAsJsonObject("wear").entrySet()) {
                            if (slot.getValue().isJsonPrimitive()) {
                                slots.put(slot.getKey(), slot.getValue().getAsString());
                            }
                        }
                        outfits.put(key, Map.copyOf(slots));
                    }
                    if (raw.has("client") && raw.get("client").isJsonPrimitive()) {
                        wearClients.put(key, raw.get("client").getAsString());
                    }
                    if (raw.has("id") && raw.get("id").isJsonPrimitive()) {
                        String id = raw.get("id").getAsString();
                        // Only the length is checked: 32 characters, the dash-free form. Anything
                        // else is dropped, and the characters themselves are not validated.
                        if (id.length() == 32) {
                            ids.put(key, id.toLowerCase(Locale.ROOT));
                        }
                    }
                    if (raw.has("donor") && raw.get("donor").isJsonPrimitive()
                            && raw.get("donor").getAsBoolean()) {
                        // Bit 1 is bold and bit 2 is italic, so 3 means both. A non-numeric
                        // titleStyle throws, and that fails the whole snapshot, not only this
                        // entry.
                        int style = raw.has("titleStyle") && raw.get("titleStyle").isJsonPrimitive()
                                ? raw.get("titleStyle").getAsInt() : 0;
                        badges.put(key, new Flair(true, text(raw, "badge"), Flair.clean(text(raw, "title")),
                                Flair.parseColor(text(raw, "titleColor")), (style & 1) != 0, (style & 2) != 0));
                    } else if (Flair.TAGS.contains(text(raw, "badge"))) {
                        // Cosmetic tags reuse the badge line; no title rides
                        // along - a tag is not a claim.
                        badges.put(key, new Flair(false, text(raw, "badge"), "", 0xFFFFFF, false, false));
                    }
                }
            }
            // These side maps take effect here, even if a later step throws and the method then
            // returns null. In that case they describe the new body while the snapshot stays on
            // the old one.
            playerIds = Map.copyOf(ids);
            flairs = Map.copyOf(badges);
            wears = Map.copyOf(outfits);
            playerBuilds = Map.copyOf(wearBuilds);
            playerClients = Map.copyOf(wearClients);
            privateHidden = Set.copyOf(hidden);
            // Cosmetic tags per player, by name (lowercase).
            Map<String, String> cosmetics = new HashMap<>();
            if (root.has("tags") && root.get("tags").isJsonObject()) {
                for (Map.Entry<String, JsonElement> tagged : root.getAsJsonObject("tags").entrySet()) {
                    if (tagged.getValue().isJsonPrimitive()) {
                        cosmetics.put(tagged.getKey().toLowerCase(Locale.ROOT), tagged.getValue().getAsString());
                    }
                }
            }
            playerTags = Map.copyOf(cosmetics);
            // An absent minBuild means no minimum, and outdated then flags only players with no
            // build.
            minBuild = root.has("minBuild") && root.get("minBuild").isJsonPrimitive()
                    ? root.get("minBuild").getAsString() : "";
            everSeen = root.has("everSeen") && root.get("everSeen").isJsonPrimitive()
                    ? root.get("everSeen").getAsInt() : 0;
            List<String> blocked = new ArrayList<>();
            if (root.has("blockedLooks") && root.get("blockedLooks").isJsonArray()) {
                for (JsonElement hash : root.getAsJsonArray("blockedLooks")) {
                    if (hash.isJsonPrimitive()) {
                        blocked.add(hash.getAsString());
                    }
                }
            }
            blockedLooks = List.copyOf(blocked);
            // Without builtAt, the local download time is used instead.
            snapshotBuiltAt = root.has("builtAt") && root.get("builtAt").isJsonPrimitive()
                    ? root.get("builtAt").getAsLong() : System.currentTimeMillis();
            return Map.copyOf(map);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- Announce ---------------------------------------------------------

    /**
     * Tells the network which cape this player is showing. Fire-and-forget:
     * the network is never in the rendering path, so a slow or broken coordinator
     * can delay other players' capes at worst, never a frame.
     */
    public static void announce(SharedCape cape) {
        if (!enabled()) {
            return;
        }
        // Never clear a published cape while uploads are pending: the upload
        // re-announces its own hash on completion.
        if (cape.empty() && !uploading.isEmpty()) {
            return;
        }
        // While somebody slides a transform slider every tick is a change, and
        // every change announcing means a POST per frame. Wait a beat instead
        // and send the latest value.
        long now = System.currentTimeMillis();
        // Inside the gap, only a flag is left behind. tick later calls CapeSyncClient.announce()
        // rather than resending this cape, so whatever is current at that moment is what goes out.
        if (now - lastAnnounce < ANNOUNCE_GAP_MS) {
            announceAgain = true;
            return;
        }
        // The gap starts before the name check, so an announce that stops for lack of a name still
        // delays the next one.
        lastAnnounce = now;
        String name = Minecraft.getInstance().getUser().getName();
        if (name == null || name.isBlank()) {
            CapesLog.warn("No account name available - cannot announce");
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("name", name);
                body.addProperty("secret", CapesConfig.getSyncSecret());
                body.addProperty("kind", cape.kind().name());
                body.addProperty("capeId", cape.id());
                body.addProperty("back", cape.back());
                // Our own card (decorations are opt-in, about what others see).
                body.addProperty("badge", CapesConfig.getBadge());
                body.addProperty("title", Flair.clean(CapesConfig.getTitle()));
                body.addProperty("titleColor", CapesConfig.getTitleColor());
                body.addProperty("titleStyle", Flair.styleBits(
                        CapesConfig.isTitleBold(), CapesConfig.isTitleItalic()));
                body.addProperty("build", CapesModClient.VERSION);
                // Outfit: what is worn in each slot.
                JsonObject wear = new JsonObject();
                wear.addProperty("halo", CapesConfig.getWearHalo());
                wear.addProperty("ears", CapesConfig.getWearEars());
                wear.addProperty("bandana", CapesConfig.getWearBandana());
                wear.addProperty("pet", CapesConfig.getWearPet());
                wear.addProperty("petGap", Integer.toString(CapesConfig.getPetGap()));
                wear.addProperty("petHead", CapesConfig.isPetOnHead() ? "1" : "0");
                wear.addProperty("petName", CapesConfig.getPetName(CapesConfig.getWearPet()));

                wear.addProperty("wings", CapesConfig.getWearWings());
                body.add("wear", wear);
                // Until the stored outfit is known, mark this one as fresh.
                if (!CapesConfig.isWearKnown()) {
                    body.addProperty("wearFresh", true);
                }
                if (!ClientBrand.LOCAL.isEmpty()) {
                    body.addProperty("client", ClientBrand.LOCAL);
                }
                if (CapesConfig.isPrivateCape()) {
                    body.addProperty("private", true);
                    // The named viewers for the LIST privacy level; empty otherwise.
                    JsonArray allowed = new JsonArray();
                    if (CapesConfig.getPrivacy() == CapesConfig.Privacy.LIST) {
                        CapesConfig.getAllowedViewers().forEach(allowed::add);
                    }
                    body.add("allow", allowed);
                }
                // Proof over the exact bytes about to be sent - computed after
                // they are final, or it proves content the worker never sees.
                JsonObject signed = MojangProof.attach(body);
                HttpRequest req = request(URI.create(base() + "/announce"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                ServiceClock.remember(res);
                // Any 2xx counts as accepted.
                if (res.statusCode() / 100 == 2) {
                    CapesLog.info("Announced {}/{}{} as '{}'{}", cape.kind(), cape.id(),
                            cape.back().isEmpty() ? "" : " back=" + cape.back(), name,
                            claimNote(signed, res.body()));
                    // Each reply handler parses the body on its own and ignores a body it cannot
                    // read, so one bad field does not stop the others.
                    rememberDonor(res.body());
                    rememberUnknown(res.body());
                    // The reply carries everything this account owns.
                    rememberPurchases(res.body());
                    rememberWear(res.body());
                    try {
                        PetRelay.remember(JsonParser.parseString(res.body()).getAsJsonObject());
                    } catch (RuntimeException ignored) {
                        // Best effort: the next announce carries it too.
                    }
                    // Accepted: whatever was blocked is not anymore.
                    CapesConfig.forgetBlockedCape(Notices.blockKey(cape.kind().name(), cape.id()));
                    // The network SAID something changed: make our next
                    // snapshot punctual.
                    if (changedAccordingTo(res.body())) {
                        wakeUp();
                        // Worked number, with interval just reset to 10 000 ms: snapshotAt becomes
                        // at most now - 8 000, so age passes both the FAST_MS gate and
                        // min(interval, maxGap) about 2 s later, and the next tick downloads. It
                        // is only ever pulled earlier, never pushed later.
                        nudge(2_000L);
                    }
                } else {
                    CapesLog.warn("Announce of {} refused with {}: {}", cape.kind(), res.statusCode(), res.body());
                    explainRefusal(res.body(), cape);
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                CapesLog.warn("Announce failed: {}", e.toString());
            }
        });
    }

    /** Tells the player what happened to their cape, and to their name. */
    private static void explainRefusal(String body, SharedCape cape) {
        String reason;
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            reason = json.has("reason") ? json.get("reason").getAsString() : "";
            // A blocked cape is reported through Notices and returns early, whatever the reason
            // field says.
            if (json.has("error") && "cape blocked".equals(json.get("error").getAsString())) {
                Notices.capeBlocked(cape.kind().name(), cape.id(), reason,
                        json.has("by") ? json.get("by").getAsString() : "",
                        json.has("at") ? json.get("at").getAsLong() : 0);
                return;
            }
        } catch (RuntimeException e) {
            return;
        }
        boolean nameRefusal = "name-taken".equals(reason) || "proof-rejected".equals(reason);
        if (!nameRefusal) {
            return;
        }

        // The name refusal is logged and toasted once per session; later refusals stay silent.
        if (refusalExplained) {
            return;
        }
        refusalExplained = true;
        CapesLog.warn("Your cape is not being shared: this name was claimed by "
                + "another client first, and this one cannot prove the account. "
                + "Signing in with the Microsoft account that owns the name takes "
                + "it back by itself.");
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> SystemToast.add(mc.gui.toastManager(), NAME_TAKEN_TOAST,
                Lang.text("capesmod.sync.name_taken.title"),
                Lang.text("capesmod.sync.name_taken.body")));
    }

    /** Adopts the outfit the network restored for this account, if any. */
    private static void rememberWear(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            JsonObject restored = json.has("restoredWear") && json.get("restoredWear").isJsonObject()
                    ? json.getAsJsonObject("restoredWear") : null;
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                // With no restoredWear in the reply, the outfit counts as known, and later
                // announces stop sending wearFresh.
                if (restored == null) {
                    // Nothing to restore: the outfit is known now.
                    CapesConfig.markWearKnown();
                    return;
                }
                // Adopt the whole outfit in one write.
                CapesConfig.adoptWear(slot(restored, "halo"), slot(restored, "ears"),
                        slot(restored, "bandana"), slot(restored, "pet"), slot(restored, "wings"),
                        slot(restored, "petGap"), slot(restored, "petHead"), slot(restored, "petName"));
                CapesLog.info("Took back what this account wore: {}", restored);
            });
        } catch (RuntimeException ignored) {
            // Best effort: the next announce from this client asks again.
        }
    }

    private static String slot(JsonObject json, String name) {
        // A missing or non-primitive slot becomes "".
        return json.has(name) && json.get(name).isJsonPrimitive() ? json.get(name).getAsString() : "";
    }

    /** Takes what the network says this account owns. */
    private static void rememberPurchases(String body) {
        try {
            // Runs on the HTTP thread. thankNew is queued for the render thread even when nothing
            // new was taken.
            boolean took = Purchases.remember(JsonParser.parseString(body).getAsJsonObject());
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                Purchases.thankNew();
                // Somebody open on the previews should see the badge now, not
                // after a reopen they have no reason to make.
                if (took && mc.gui.screen() instanceof CapesScreen s) {
                    s.purchasesChanged();
                }
                if (took && mc.gui.screen() instanceof
                        me.zalvivo.capesmod.gui.classic.CapesScreen s) {
                    s.purchasesChanged();
                }
            });
        } catch (RuntimeException ignored) {
            // Best effort: the next announce says it again.
        }
    }

    /** What this player wears in a slot (halo/ears/bandana/pet/wings), or "". */
    public static String wornBy(String name, String slot) {
        if (name == null || NameHolders.shownAsSomeoneElse(name)) {
            return "";
        }
        Map<String, String> outfit = wears.get(name.toLowerCase(Locale.ROOT));
        return outfit == null ? "" : outfit.getOrDefault(slot, "");
    }

    /** Names the last announce reply listed as unknown (lowercase). */
    private static volatile java.util.List<String> unknownAllowed = java.util.List.of();

    private static void rememberUnknown(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            java.util.List<String> parsed = new java.util.ArrayList<>();
            if (json.has("unknown") && json.get("unknown").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("unknown")) {
                    if (element.isJsonPrimitive()) {
                        parsed.add(element.getAsString().toLowerCase(Locale.ROOT));
                    }
                }
            }
            // Replaced even when the reply has no "unknown" list, which leaves it empty. Only an
            // unparsable body keeps the old list.
            unknownAllowed = java.util.List.copyOf(parsed);
        } catch (RuntimeException ignored) {
            // Keep the previous list.
        }
    }

    /** The names from the last announce reply's "unknown" list. */
    public static java.util.List<String> unknownAllowed() {
        return unknownAllowed;
    }

    /** Takes the donor flag from an announce reply. */
    private static void rememberDonor(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("donor") && json.get("donor").isJsonPrimitive()) {
                rememberDonor(json.get("donor").getAsBoolean());
            }
        } catch (RuntimeException ignored) {
            // Best effort.
        }
    }

    /** Takes the donor flag. A newly earned badge is thanked in chat. */
    static void rememberDonor(boolean donor) {
        boolean wasDonor = CapesConfig.isDonor();
        CapesConfig.rememberDonor(donor);
        if (donor && !wasDonor) {
            Minecraft.getInstance().execute(() -> Notices.say(Component
                    .literal(Lang.raw("capesmod.chat.prefix")).withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(Lang.raw("capesmod.donor.welcome"))
                            .withStyle(ChatFormatting.LIGHT_PURPLE))));
        }
    }

    /** Whether an announce reply said our published state changed. */
    private static boolean changedAccordingTo(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // A "changed" value that is not a primitive throws and reads as false.
            return json.has("changed") && json.get("changed").getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A log suffix saying whether the announced name was proven to be ours. */
    private static String claimNote(@Nullable JsonObject signed, String body) {
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return "";
        }
        if (!json.has("proven")) {
            // A reply that does not say is nothing to report.
            return "";
        }
        if (json.get("proven").getAsBoolean()) {
            return " - name proved to be ours";
        }
        // Without a reason, say whether a proof was sent at all.
        if (json.has("why")) {
            return " - name held by secret alone (proof rejected: "
                    + json.get("why").getAsString() + ")";
        }
        return signed == null
                ? " - name held by secret alone (this account cannot prove itself)"
                : " - name held by secret alone";
    }

    // ---- Optional custom cape -----------------------------------------------

    private static final String COSMETIC_PREFIX = "cosmetic:";

    /**
     * The network key of this cosmetic, or null while it is not yet confirmed
     * present on the Worker. Uploading runs in the background.
     */
    public static @Nullable String publishedCosmetic(String id) {
        if (!enabled() || id == null || id.isEmpty()) {
            return null;
        }
        String key = COSMETIC_PREFIX + id;
        String hash = customHashes.get(key);
        if (hash != null && uploaded.contains(hash)) {
            return hash;
        }
        if (unshareable.contains(key)) {
            return null;
        }
        // The add is the single-flight guard: only the caller that inserts the key starts an
        // upload, and the key is removed in the upload's finally.
        if (uploading.add(key)) {
            EXECUTOR.execute(() -> uploadCosmetic(id));
        }
        return null;
    }

    private static void uploadCosmetic(String id) {
        String key = COSMETIC_PREFIX + id;
        try {
            byte[] bytes = CapesConfig.readCosmetic(id);
            // Cosmetics are not resized, unlike custom capes. Anything empty or over 4 MB is
            // marked unshareable for the rest of the session.
            if (bytes == null || bytes.length == 0 || bytes.length > MAX_CAPE_BYTES) {
                CapesLog.warn("Cosmetic '{}' cannot be shared ({} bytes)", id, bytes == null ? -1 : bytes.length);
                unshareable.add(key);
                return;
            }
            String hash = sha256Hex(bytes);
            customHashes.put(key, hash);
            if (uploaded.contains(hash) || existsRemotely(hash)) {
                uploaded.add(hash);
                // Clearing lastAnnounce lets the announce that follows skip the 3 s debounce.
                lastAnnounce = 0;
                Minecraft.getInstance().execute(CapeSyncClient::announce);
                return;
            }
            // The account name is URL-encoded before it goes into the query.
            String name = URLEncoder.encode(Minecraft.getInstance().getUser().getName(), StandardCharsets.UTF_8);
            String path = "/cape/" + hash + "?name=" + name + "&secret=" + CapesConfig.getSyncSecret();
            HttpRequest req = request(URI.create(base() + path))
                    .header("Content-Type", "application/zip")
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
                    .build();
            HttpResponse<String> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() / 100 != 2) {
                // A refused upload is not marked unshareable or uploaded, so a later call to
                // publishedCosmetic tries again.
                CapesLog.warn("Upload of cosmetic refused with {}: {}", res.statusCode(), res.body());
                return;
            }
            CapesLog.info("Uploaded cosmetic {} ({} bytes)", hash, bytes.length);
            uploaded.add(hash);
            lastAnnounce = 0;
            Minecraft.getInstance().execute(CapeSyncClient::announce);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            CapesLog.warn("Sharing cosmetic '{}' failed: {}", id, e.toString());
        } finally {
            uploading.remove(key);
        }
    }

    /**
     * Another player's cosmetic, from the local cache or downloaded and
     * checked against its own hash before it is cached.
     */
    public static CompletableFuture<byte[]> loadSharedCosmetic(String hash) {
        return CompletableFuture.supplyAsync(() -> {
            // The local cache is read before the enabled check, so cached cosmetics still load
            // with sync off.
            byte[] cached = CapesConfig.readSharedCosmetic(hash);
            if (cached != null) {
                return cached;
            }
            if (!enabled()) {
                return null;
            }
            try {
                HttpRequest req = request(URI.create(base() + "/cape/" + hash)).GET().build();
                HttpResponse<byte[]> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofByteArray());
                if (res.statusCode() != 200) {
                    CapesLog.warn("Shared cosmetic {} refused with {}", shortHash(hash), res.statusCode());
                    return null;
                }
                byte[] bytes = res.body();
                // Cosmetic downloads share the 4 MB upload limit, while cape downloads use the 8
                // MB MAX_DOWNLOAD_BYTES.
                if (bytes == null || bytes.length == 0 || bytes.length > MAX_CAPE_BYTES) {
                    CapesLog.warn("Shared cosmetic {} unusable ({} bytes)", shortHash(hash),
                            bytes == null ? -1 : bytes.length);
                    return null;
                }
                if (!sha256Hex(bytes).equals(hash)) {
                    CapesLog.warn("Shared cosmetic {} did not hash to its own name - discarded", shortHash(hash));
                    return null;
                }
                CapesConfig.writeSharedCosmetic(hash, bytes);
                return bytes;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }, EXECUTOR);
    }

    /**
     * The network key of this player's custom cape, or null while it is not yet
     * confirmed present on the Worker. Uploading runs in the background and the
     * announce follows it, so the first match after adding a cape shows the
     * vanilla skin - that is the contract, not a bug.
     */
    public static @Nullable String publishedCustomCape(String key) {
        if (!enabled() || key == null || key.isEmpty()) {
            return null;
        }
        String hash = customHashes.get(key);
        if (hash != null && uploaded.contains(hash)) {
            return hash;
        }
        if (unshareable.contains(key)) {
            return null; // cannot be published - never retried this session
        }
        if (uploading.add(key)) {
            EXECUTOR.execute(() -> upload(key));
        }
        return null;
    }

    /**
     * The look-signature query fragment for an uploaded frame. Best effort:
     * a decode error just ships without one.
     */
    private static String lookOf(byte[] png) {
        try (NativeImage image = NativeImage.read(png)) {
            String look = CapeImageUtil.look(image);
            // An empty look adds nothing to the query.
            return look.isEmpty() ? "" : "&look=" + look;
        } catch (Exception e) {
            return "";
        }
    }

    /** sha256 of the custom cape as it would actually be uploaded - no network. */
    public static @Nullable String hashOfCustomCape(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        String cached = customHashes.get(key);
        if (cached != null) {
            return cached;
        }
        byte[] bytes = CapesConfig.readCustomCape(key);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // The same normalization the upload applies, so the local hash names
        // the bytes that will be STORED - not the original file.
        byte[] shared = CapeImageUtil.fitWithin(bytes, MAX_CAPE_BYTES);
        if (shared == null) {
            return null;
        }
        String hash = sha256Hex(shared);
        customHashes.put(key, hash);
        return hash;
    }

    private static void upload(String key) {
        try {
            byte[] bytes = CapesConfig.readCustomCape(key);
            if (bytes == null || bytes.length == 0) {
                CapesLog.warn("Custom cape '{}' could not be read", key);
                unshareable.add(key);
                return;
            }
            // Normalize to the size limit: bigger files are scaled down, or
            // refused when they cannot fit.
            byte[] fitted = CapeImageUtil.fitWithin(bytes, MAX_CAPE_BYTES);
            if (fitted == null) {
                CapesLog.warn("Custom cape '{}' cannot be shared ({} bytes, limit {})",
                        key, bytes.length, MAX_CAPE_BYTES);
                unshareable.add(key);
                return;
            }
            // A length change is the only signal used to log a resize.
            if (fitted.length != bytes.length) {
                CapesLog.info("Custom cape '{}' scaled down to share: {} -> {} bytes", key, bytes.length, fitted.length);
            }
            bytes = fitted;
            String hash = sha256Hex(bytes);
            customHashes.put(key, hash);
            // Checks the local set first, then a HEAD request. Either way the hash counts as
            // published, and no PUT is sent.
            if (uploaded.contains(hash) || existsRemotely(hash)) {
                uploaded.add(hash);
                lastAnnounce = 0;
                Minecraft.getInstance().execute(CapeSyncClient::announce);
                return;
            }
            String name = URLEncoder.encode(Minecraft.getInstance().getUser().getName(), StandardCharsets.UTF_8);
            HttpRequest req = request(URI.create(base() + "/cape/" + hash
                    + "?name=" + name + "&secret=" + CapesConfig.getSyncSecret()
                    + lookOf(bytes)))
                    .header("Content-Type", "image/png")
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
                    .build();
            HttpResponse<String> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() / 100 != 2) {
                CapesLog.warn("Upload of custom cape refused with {}: {}", res.statusCode(), res.body());
                return; // not marked uploaded -> a later change retries
            }
            CapesLog.info("Uploaded custom cape {} ({} bytes)", hash, bytes.length);
            uploaded.add(hash);
            // Upload done: publish the cape that is already equipped so nobody
            // has to touch the selection again. Clearing lastAnnounce keeps the
            // debounce from deferring this announce.
            lastAnnounce = 0;
            Minecraft.getInstance().execute(CapeSyncClient::announce);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // The player will see the vanilla skin - fine, and non-fatal.
            CapesLog.warn("Sharing custom cape '{}' failed: {}", key, e.toString());
        } finally {
            uploading.remove(key);
        }
    }

    private static boolean existsRemotely(String hash) {
        try {
            HttpRequest req = request(URI.create(base() + "/cape/" + hash))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .build();
            // Only a 200 counts as present. Any other status or error answers false, and the
            // caller then uploads.
            return CLIENT.send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    // ---- Downloading a shared custom cape ----------------------------------

    /**
     * Shared custom capes are keyed by their own sha256, so downloaded bytes
     * are checked against that name before they are cached.
     *
     * <p>Errors and bad bytes become a {@code null} result (the viewer shows
     * the default skin).
     */
    public static CompletableFuture<byte[]> loadSharedCape(String hash) {
        return CompletableFuture.supplyAsync(() -> {
            byte[] cached = CapesConfig.readSharedCape(hash);
            if (cached != null) {
                return cached;
            }
            if (!enabled()) {
                return null;
            }
            try {
                HttpRequest req = request(URI.create(base() + "/cape/" + hash)).GET().build();
                HttpResponse<byte[]> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofByteArray());
                if (res.statusCode() != 200) {
                    CapesLog.warn("Shared cape {} refused with {}", shortHash(hash), res.statusCode());
                    return null;
                }
                byte[] bytes = res.body();
                // The download limit is 8 MB, twice the 4 MB upload limit.
                if (bytes == null || bytes.length == 0 || bytes.length > MAX_DOWNLOAD_BYTES) {
                    CapesLog.warn("Shared cape {} unusable ({} bytes, limit {})", shortHash(hash),
                            bytes == null ? -1 : bytes.length, MAX_DOWNLOAD_BYTES);
                    return null;
                }
                // Verify before caching: never keep (or register) bytes that
                // do not hash to their own claimed name.
                if (!sha256Hex(bytes).equals(hash)) {
                    CapesLog.warn("Shared cape {} did not hash to its own name - discarded", shortHash(hash));
                    return null;
                }
                CapesConfig.writeSharedCape(hash, bytes);
                return bytes;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // The player stays on the default skin.
                return null;
            }
        }, EXECUTOR);
    }

    /** Download cap (8 MB). */
    private static final int MAX_DOWNLOAD_BYTES = 8 * 1024 * 1024;

    private static String shortHash(String hash) {
        // Shortened to the first 12 characters for log lines.
        return hash.length() <= 12 ? hash : hash.substring(0, 12);
    }

    /** Other players' clients: name (lowercase) -> client slug. */
    private static volatile Map<String, String> playerClients = Map.of();
    /** Players with a private cape this client could not open, by name (lowercase). */
    private static volatile java.util.Set<String> privateHidden = java.util.Set.of();

    /** Lowercase hex sha256 of {@code bytes} - the network's shared-cape name. */
    public static String sha256Hex(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Two lowercase hex digits per byte, high nibble first: 32 bytes give 64
                // characters, and a byte 0x0A becomes "0a".
                hex.append(Character.forDigit(((b >> 4) & 0xF), 16))
                        .append(Character.forDigit((b & 0xF), 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandatory in every Java runtime.
            throw new IllegalStateException("SHA-256 is required by every Java runtime", e);
        }
    }

    // ---- Other clients --------------------------------------------------------

    /** The whole snapshot: name (lowercase) -> shared cape. */
    public static java.util.Map<String, SharedCape> players() {
        return snapshot;
    }

    /** Every account that has ever carried a cape, worker-counted. */
    public static int everSeen() {
        return everSeen;
    }

    /** Whether a cape look matches one an operator blocked. */
    public static boolean lookIsBlocked(String look) {
        if (look == null || look.isEmpty()) {
            return false;
        }
        for (String blocked : blockedLooks) {
            // A look within distance 6 of a blocked one counts as the same look.
            if (CapeImageUtil.lookDistance(look, blocked) <= 6) {
                return true;
            }
        }
        return false;
    }

    /** Whether this player hides a private cape we cannot open. */
    public static boolean privateHidden(String name) {
        // name must not be null.
        return privateHidden.contains(name.toLowerCase(Locale.ROOT));
    }

    /** Builds per player, by name (lowercase). */
    public static java.util.Map<String, String> playerBuilds() {
        return playerBuilds;
    }

    /** Whether a player's build is unknown or below the minimum. */
    public static boolean outdated(String name) {
        // name must not be null. A player absent from the builds map counts as outdated.
        String build = playerBuilds.get(name.toLowerCase(Locale.ROOT));
        if (build == null) {
            // Not in the snapshot: treated as outdated.
            return true;
        }
        return !minBuild.isEmpty() && compareBuilds(build, minBuild) < 0;
    }

    /** The snapshot's minimum, for naming it back to the player. */
    public static String minBuild() {
        return minBuild;
    }

    /** Orders dotted versions, so "1.0.10" sits above "1.0.9". */
    public static int compareBuilds(String a, String b) {
        String[] xs = a.split("\\.");
        String[] ys = b.split("\\.");
        for (int i = 0; i < Math.max(xs.length, ys.length); i++) {
            // Returns the difference, not just its sign. Missing parts count as 0, so "1.2" equals
            // "1.2.0", and "1.0.10" vs "1.0.9" gives 10 - 9 = 1.
            int diff = part(xs, i) - part(ys, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        try {
            // Any part that is not a plain integer counts as 0.
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            // "0-rc1" orders as 0; good enough to decide who needs to update.
            return 0;
        }
    }

    /** Verified accounts, for marking players whose name is genuinely theirs. */
    public static java.util.Map<String, String> playerIds() {
        return playerIds;
    }

    /** The client slug a player announced; "" if they never said so. */
    public static String clientOf(String name) {
        return name == null ? "" : playerClients.getOrDefault(name.toLowerCase(Locale.ROOT), "");
    }

    /** Raw cosmetic tags for a player, or "". */
    public static String tagsOf(String name) {
        return name == null ? "" : playerTags.getOrDefault(name.toLowerCase(Locale.ROOT), "");
    }

    private static volatile java.util.Map<String, String> playerTags = java.util.Map.of();

    /** A player's flair, or {@code null} if they have none. */
    public static @Nullable Flair flairOf(String name) {
        return name == null ? null : flairs.get(name.toLowerCase(Locale.ROOT));
    }

    /** When the network built its snapshot, ms since the epoch. */
    public static long snapshotBuiltAt() {
        return snapshotBuiltAt;
    }

    public static void clear() {
        // Resets the snapshot, ids, flairs, builds and clients. Wears, tags, hidden players,
        // minBuild, everSeen, blocked looks and the interval keep their values until the next
        // snapshot replaces them.
        snapshot = Map.of();
        playerIds = Map.of();
        flairs = Map.of();
        playerBuilds = Map.of();
        playerClients = Map.of();
        forget();
    }

    /**
     * Drops the ETag and the refresh time, so the next tick downloads afresh:
     * an ETag is only meaningful to one endpoint.
     */
    public static void forget() {
        etag = "";
        // With snapshotAt at 0, tick downloads on the next tick even when not connected to a
        // server.
        snapshotAt = 0;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /** Parses one entry of the snapshot. */
    private static @Nullable SharedCape parse(JsonObject capes, String name) {
        try {
            if (!capes.has(name) || !capes.get(name).isJsonObject()) {
                return null;
            }
            JsonObject entry = capes.getAsJsonObject(name);
            // A missing kind or a name outside the enum throws, which drops this entry only.
            SharedCape.Kind kind = SharedCape.Kind.valueOf(entry.get("kind").getAsString());
            String id = entry.has("capeId") ? entry.get("capeId").getAsString() : "";
            String back = entry.has("back") && entry.get("back").isJsonPrimitive()
                    ? entry.get("back").getAsString() : "";
            // A private cape rides sealed: a client that can open it reads the
            // real kind and id as "KIND|id"; otherwise the public entry stays.
            if (entry.has("private") && entry.get("private").isJsonPrimitive()
                    && entry.get("private").getAsBoolean() && entry.has("keys")
                    && entry.get("keys").isJsonObject()) {
                String opened = PrivateCapes.open(name, entry.getAsJsonObject("keys"));
                // A null result or a missing separator leaves the public entry in place. at > 0
                // also rejects a separator in first position, which would give an empty kind.
                int at = opened == null ? -1 : opened.indexOf('|');
                if (at > 0) {
                    try {
                        kind = SharedCape.Kind.valueOf(opened.substring(0, at));
                        id = opened.substring(at + 1);
                    } catch (IllegalArgumentException ignored) {
                        // Unknown kind: keep the public entry.
                    }
                }
            }
            // A cape id is a short name, never a payload. Refuse a hostile or
            // corrupted snapshot entry rather than hand it to the resolver.
            if (id.length() > SharedCape.MAX_ID_LENGTH || back.length() > SharedCape.MAX_BACK_LENGTH) {
                return null;
            }
            return new SharedCape(kind, id, back);
        } catch (RuntimeException e) {
            // Drop the one bad entry, keep the rest of the snapshot.
            return null;
        }
    }

    // ---- HTTP plumbing -----------------------------------------------------

    private static HttpRequest.Builder request(URI uri) {
        // Each request may take 8 s in total, on top of the client's 5 s connect timeout.
        return HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", "CapesMod/" + CapesModClient.VERSION + " (+fabric)")
                .header("X-Capes-Build", CapesModClient.VERSION);
    }

    private static String base() {
        String base = CapesConfig.getSyncApiUrl().trim();
        // Only one trailing slash is removed before paths are appended.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
