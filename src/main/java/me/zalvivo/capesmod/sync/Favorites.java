package me.zalvivo.capesmod.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.cape.CustomCapeTexture;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.CapesScreen;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.MutableComponent;

/**
 * Keeps the capes hearted on the website and the capes in the folder
 * alike: a new heart brings its cape into the folder, a heart taken off
 * takes out the cape it brought.
 * <p>
 * The app keeps its own record of what came from a heart; a cape added
 * by hand has no line in it and is never touched.
 */
public final class Favorites {
    /** First look a little after start, then every five minutes. */
    private static final long FIRST_LOOK_MS = 20_000;
    private static final long EVERY_MS = 300_000;
    /** With a capes screen open the stamp is asked this often. */
    private static final long STAMP_OPEN_MS = 2_000;
    /** Hearts taken off here are sent to the website again this often
     *  until it confirms. */
    private static final long RETRY_DROP_MS = 10_000;
    private static final SystemToast.SystemToastId ADDED_TOAST = new SystemToast.SystemToastId();
    private static final SystemToast.SystemToastId REMOVED_TOAST = new SystemToast.SystemToastId();
    /** Record of what came from the website, kept beside the cape
     *  library. */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("capesmod").resolve("favorites.json");
    /**
     * One daemon thread runs bring() one look at a time. Its downloads block here instead of on
     * the client thread, and it never keeps the game from exiting.
     */
    private static final Executor EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable, "capesmod-favorites");
                t.setDaemon(true);
                return t;
            });
    /** account → (cape hash → local cape id we wrote from it). Only what
     *  came from the website; a cape that never was one never has a
     *  line here. */
    private static Map<String, Map<String, String>> brought;
    /** account → hashes we took off the website ourselves and may not
     *  bring back again. */
    private static Map<String, Set<String>> dropped;
    private static volatile boolean dropping;
    private static long lastDrop;
    /**
     * True from the start of a look until bring() has finished on the client thread, or until a
     * read fails. Meanwhile tick(), lookSoon() and stamp answers start nothing.
     */
    private static volatile boolean busy;
    private static volatile boolean stampAsking;
    private static long startedAt;
    private static long lastLook;
    private static long lastStamp;
    /** Last stamp seen; the hearts are only listed again when it has
     *  moved. */
    private static long knownStamp = -1;
    /** Is the account proven, as far as we know? */
    private static boolean provable = true;
    /** Account the stamp belongs to; another account starts the stamp
     *  over. */
    private static String stampAccount = "";

    private Favorites() {}

    /** Called from the client tick. Does nothing while sync is disabled
     *  or a look is running. */
    public static void tick() {
        if (!CapeSyncHttp.enabled() || busy) return;
        long now = System.currentTimeMillis();
        if (startedAt == 0) startedAt = now;
        // Give the sign-in time before the first look.
        if (now - startedAt < FIRST_LOOK_MS) return;
        // Dropped hearts are retried on their own schedule.
        if (!dropping && now - lastDrop >= RETRY_DROP_MS) dropAgain();
        // lastLook starts at zero, so the first look comes as soon as the start delay is over.
        if (now - lastLook >= EVERY_MS) {
            look();
            return;
        }
        // With a capes screen open, ask the stamp often so changes show
        // up quickly.
        Minecraft mc = Minecraft.getInstance();
        boolean drawerOpen = mc.gui.screen() instanceof CapesScreen
                || mc.gui.screen() instanceof me.zalvivo.capesmod.gui.classic.CapesScreen;
        // After an unproven account, stamps are no longer asked until retry(). The five-minute
        // look still runs.
        if (provable && drawerOpen && now - lastStamp >= STAMP_OPEN_MS) askStamp();
    }

    /** Asks the stamp right away instead of waiting for the next look. */
    public static void lookSoon() {
        if (!CapeSyncHttp.enabled() || busy || !provable) return;
        askStamp();
    }

    /** Asks only for the stamp of the hearts; they are listed only when
     *  it has moved. */
    private static void askStamp() {
        String account = account();
        if (stampAsking || account.isEmpty()) return;
        if (!account.equals(stampAccount)) {
            stampAccount = account;
            knownStamp = -1;
        }
        stampAsking = true;
        lastStamp = System.currentTimeMillis();
        GalleryClient.favoritesStamp(account, stamp -> {
            stampAsking = false;
            // A negative stamp counts as no answer. While a look runs the stamp is not stored, so
            // the next question triggers a look again.
            if (stamp < 0 || stamp <= knownStamp || busy) return;
            // The account changed while the answer was on its way, so its stamp is not taken for
            // the new one.
            if (!account.equals(stampAccount)) return;
            knownStamp = stamp;
            look();
        });
    }

    /** Starts over after the account proof failed: the stamp may be
     *  asked again right away. */
    public static void retry() {
        provable = true;
        // Zero lets an open capes screen ask on the very next tick, and the empty stampAccount
        // resets knownStamp there.
        lastStamp = 0;
        stampAccount = "";
    }

    private static void look() {
        // Every way out of the answer clears busy again: at once on a failed read, or at the end
        // of bring().
        busy = true;
        lastLook = System.currentTimeMillis();
        // Read once, so the whole look and its record stay with the account it began for, even if
        // the account changes meanwhile.
        String account = account();
        GalleryClient.favoritesRead(response -> {
            if (account.isEmpty() || response == null || response.has("error")
                    || !response.has("favorites")) {
                // Only an error saying the account is not proven stops
                // asking the stamp until retry().
                if (response != null && response.has("error")) {
                    String why = response.get("error").getAsString();
                    // Only these errors stop stamp questions. Any other error or a missing list
                    // leaves provable true.
                    provable = !Set.of("account not proven", "unproven", "no-account",
                            "no-profile", "no-signature", "no-keypair").contains(why);
                } else {
                    provable = true;
                }
                busy = false;
                return;
            }
            provable = true;
            Map<String, JsonObject> now = new LinkedHashMap<>();
            for (JsonElement el : response.getAsJsonArray("favorites")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String hash = text(o, "hash");
                // Only 64 lower-case hex characters count. Anything else is skipped, and a hash
                // listed twice keeps its last entry.
                if (hash.matches("[0-9a-f]{64}")) now.put(hash, o);
            }
            EXECUTOR.execute(() -> bring(account, now));
        });
    }

    /**
     * From both sides: the heart becomes a cape in the folder (taken
     * from the cloud), a taken-away heart takes the cape out of the
     * folder. Only ever what a heart got us: a self-made cape has no
     * line and stays as it always was.
     */
    private static void bring(String account, Map<String, JsonObject> now) {
        // Hearts dropped here are not brought back; one the website no
        // longer lists is forgotten.
        Set<String> dead = droppedFor(account);
        for (String hash : dead) {
            if (!now.containsKey(hash)) forgetDropped(account, hash);
        }
        // Once removed from the hearts, a dropped hash is neither fetched again nor kept as still
        // hearted.
        now.keySet().removeAll(dead);
        // A copy: broughtFor() returns the stored map, and changes reach the record only through
        // remember().
        Map<String, String> owned = new HashMap<>(broughtFor(account));
        // Hashes of the capes already in the folder, so none is fetched
        // twice.
        List<String> ids = CapesConfig.listCustomCapeIds();
        Map<String, String> byHash = new HashMap<>();
        for (String id : ids) {
            String h = CapeSyncHttp.hashOfCustomCape(id);
            // Capes without a hash are skipped. Of two identical capes the first id listed is
            // used.
            if (h != null) byHash.putIfAbsent(h, id);
        }
        List<String> removedIds = new ArrayList<>();
        List<String> removedNames = new ArrayList<>();
        // A brought cape still hearted stays; one no longer hearted is
        // taken out of the folder, and a line whose cape is already gone
        // is just forgotten.
        owned.entrySet().removeIf(entry -> {
            if (ids.contains(entry.getValue()) && now.containsKey(entry.getKey())) return false;
            if (ids.contains(entry.getValue())) {
                removedIds.add(entry.getValue());
                CapesConfig.CustomCapeInfo info = CapesConfig.readCustomCapeInfo(entry.getValue());
                removedNames.add(info == null ? "" : info.title());
                return true;
            }
            return true;
        });
        List<String> addedNames = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : now.entrySet()) {
            String hash = entry.getKey();
            // Already brought or already in the folder: nothing to fetch.
            if (owned.containsKey(hash) || byHash.containsKey(hash)) continue;
            // Waits on this thread for the download. A missing or empty image gets no line and is
            // fetched again on the next look.
            byte[] png = CapeSyncHttp.loadSharedCape(hash).join();
            if (png == null || png.length == 0) continue;
            try {
                String id = CapesConfig.importCustomCape(png);
                String title = text(entry.getValue(), "title");
                if (!title.isEmpty()) CapesConfig.writeCustomCapeInfo(id, title, text(entry.getValue(), "author"));
                owned.put(hash, id);
                addedNames.add(title);
            } catch (IOException e) {
                CapesLog.warn("A hearted cape could not be written: {}", e.toString());
            }
        }
        int added = addedNames.size();
        Minecraft mc = Minecraft.getInstance();
        // Deleting, recording, refreshing and toasts happen on the client thread. busy is cleared
        // last, so no new look starts before the record is saved.
        mc.execute(() -> {
            for (String id : removedIds) {
                CapesConfig.deleteCustomCape(id);
                CustomCapeTexture.invalidate(id);
            }
            // Only persist what was actually done: a cape that could
            // not be written is tried again on the next look.
            remember(account, owned);
            if (added > 0 || !removedIds.isEmpty()) {
                CapesLog.info("Hearts from the website: {} capes added, {} taken away", added, removedIds.size());
                // The changes belong in the backup now.
                CloudBackup.touch();
                if (mc.gui.screen() instanceof CapesScreen screen) {
                    screen.refreshCards();
                }
                if (mc.gui.screen() instanceof me.zalvivo.capesmod.gui.classic.CapesScreen screen) {
                    screen.refreshCards();
                }
            }
            toast(ADDED_TOAST, addedNames, "capesmod.favorites.added");
            toast(REMOVED_TOAST, removedNames, "capesmod.favorites.removed");
            busy = false;
        });
    }

    /** A toast naming the one cape, or counting many. */
    private static void toast(SystemToast.SystemToastId id, List<String> names, String key) {
        if (names.isEmpty()) return;
        MutableComponent line = names.size() == 1
                ? Lang.text(key + ".one", names.get(0).isEmpty() ? Lang.raw("capesmod.favorites.untitled") : names.get(0))
                : Lang.text(key + ".many", names.size());
        SystemToast.add(Minecraft.getInstance().gui.toastManager(), id,
                Lang.text("capesmod.favorites.toast"), line);
    }

    /**
     * A brought cape deleted here loses its heart on the website too,
     * otherwise the next look would bring it back. The hash is kept as
     * dropped until the website confirms.
     */
    public static void deletedHere(String localCapeId) {
        String account = account();
        if (account.isEmpty()) return;
        // A copy, as in bring(). A cape id with no line was not brought by a heart, and nothing is
        // sent for it.
        Map<String, String> owned = new HashMap<>(broughtFor(account));
        String hash = null;
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            if (entry.getValue().equals(localCapeId)) hash = entry.getKey();
        }
        if (hash == null) return;
        owned.remove(hash);
        remember(account, owned);
        // Marked before the request, so a look running meanwhile does not bring the cape back, and
        // dropAgain() keeps trying until the website confirms.
        markDropped(account, hash);
        final String droppedHash = hash;
        GalleryClient.favoriteSet(droppedHash, false, response -> {
            if (response != null) {
                if (response.has("error")) return;
                forgetDropped(account, droppedHash);
            }
        });
    }

    /** Keeps the deliberately taken off hearts down, however often the
     *  website disagrees; without a network the mark keeps for the
     *  next try. */
    private static void dropAgain() {
        // Set before any check, so even without an account or marks the next try waits
        // RETRY_DROP_MS.
        lastDrop = System.currentTimeMillis();
        String account = account();
        if (account.isEmpty()) return;
        Set<String> gone = droppedFor(account);
        if (gone.isEmpty()) return;
        dropping = true;
        // dropping stays true until every request has answered, so two rounds never overlap.
        AtomicInteger pending = new AtomicInteger(gone.size());
        for (String hash : gone) {
            GalleryClient.favoriteSet(hash, false, response -> {
                if (response != null && !response.has("error")) {
                    forgetDropped(account, hash);
                }
                if (pending.decrementAndGet() == 0) dropping = false;
            });
        }
    }

    /**
     * Returns the stored map, or an unchangeable empty one. Callers copy it before changing it.
     */
    private static synchronized Map<String, String> broughtFor(String account) {
        load();
        return brought.getOrDefault(account, Map.of());
    }

    private static synchronized Set<String> droppedFor(String account) {
        load();
        return new HashSet<>(dropped.getOrDefault(account, Set.of()));
    }

    private static synchronized void markDropped(String account, String hash) {
        load();
        dropped.computeIfAbsent(account, key -> new HashSet<>()).add(hash);
        save();
    }

    private static synchronized void forgetDropped(String account, String hash) {
        load();
        Set<String> ids = dropped.get(account);
        if (ids != null && ids.remove(hash)) {
            if (ids.isEmpty()) dropped.remove(account);
            save();
        }
    }

    private static synchronized void remember(String account, Map<String, String> owned) {
        load();
        // Stores a copy, and no entry at all for an account with no brought capes.
        if (owned.isEmpty()) brought.remove(account);
        else brought.put(account, new HashMap<>(owned));
        save();
    }

    // The whole record is written into one file at once.

    private static synchronized void save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Map<String, String>> entry : brought.entrySet()) {
            JsonObject map = new JsonObject();
            entry.getValue().forEach(map::addProperty);
            root.add(entry.getKey(), map);
        }
        for (Map.Entry<String, Set<String>> entry : dropped.entrySet()) {
            JsonObject set = new JsonObject();
            entry.getValue().forEach(hash -> set.addProperty(hash, true));
            root.add(DROPPED + entry.getKey(), set);
        }
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, root.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CapesLog.warn("Could not write favorites.json: {}", e.toString());
        }
    }

    /** Prefix for an account's deliberately taken off hashes in the file. */
    private static final String DROPPED = "dropped:";

    /**
     * Reads the file once, on first use, and is only called from synchronized methods. A non-null
     * brought means loaded, even when the file was missing or broken.
     */
    private static void load() {
        if (brought != null) return;
        brought = new HashMap<>();
        dropped = new HashMap<>();
        if (!Files.isRegularFile(FILE)) return;
        try {
            for (var entry : JsonParser.parseString(
                    Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                if (entry.getKey().startsWith(DROPPED)) {
                    Set<String> ids = new HashSet<>(entry.getValue().getAsJsonObject().keySet());
                    dropped.put(entry.getKey().substring(DROPPED.length()), ids);
                    continue;
                }
                Map<String, String> map = new HashMap<>();
                for (var line : entry.getValue().getAsJsonObject().entrySet()) {
                    if (line.getValue().isJsonPrimitive()) map.put(line.getKey(), line.getValue().getAsString());
                }
                brought.put(entry.getKey(), map);
            }
        } catch (IOException | RuntimeException e) {
            // A broken record is started over rather than failing.
            CapesLog.warn("favorites.json could not be read, starting over: {}", e.toString());
        }
    }

    /**
     * The account key is the SpAccount id first, else the session profile id in lower case. It is
     * empty when neither gives one, and callers then do nothing.
     */
    private static String account() {
        String id = SpAccount.id();
        if (!id.isEmpty()) return id;
        try {
            return MojangSession.profileId().toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
