package me.zalvivo.capesmod.config;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.MojangSession;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Persists user settings and the per-account library of user-imported custom
 * capes (PNG files) under {@code config/capesmod/}.
 *
 * <pre>
 * config/capesmod/
 *   settings.properties
 *   custom_capes/(account)/
 *     1718123456789.png
 *     1718123499001.png
 * </pre>
 *
 * Capes are saved under a stable name ({@code <id>.png}); the id is a
 * timestamp-generated unique string assigned at import time.
 */
public final class CapesConfig {
    /**
     * Stored by name. A stored name that no longer exists loads as AUTO.
     */
    public enum CapeMode { AUTO, VANILLA_OWN, OPTIFINE, CUSTOM, VANILLA_PRESET }

    /** This profile's config folder ({@code config/capesmod}). */
    private static final Path CONFIG_DIR = FabricLoader.getInstance()
            .getConfigDir().resolve("capesmod");
    /**
     * Root of the cape library: one subfolder per Minecraft account (see
     * {@link #customCapesDir()}), so each account finds its own capes.
     */
    private static final Path CUSTOM_CAPES_ROOT = CONFIG_DIR.resolve("custom_capes");
    private static final Path SHARED_CAPES_DIR = CONFIG_DIR.resolve("shared_capes");
    private static final Path COSMETICS_DIR = CONFIG_DIR.resolve("cosmetics");
    /** Downloaded cosmetics — shared across accounts, unlike the per-account library. */
    private static final Path SHARED_COSMETICS_DIR = CONFIG_DIR.resolve("shared_cosmetics");

    /** Pre-multi-cape single-cape file, migrated into the library on first run. */
    private static final Path LEGACY_CUSTOM_CAPE_FILE = CONFIG_DIR.resolve("custom_cape.png");
    private static final Path SETTINGS_FILE = CONFIG_DIR.resolve("settings.properties");

    // --- sync secret -------------------------------------------------------
    // A random id kept both in a machine-wide file (see sharedSecretFile) and
    // in this profile's settings; the shared file wins, so every profile on the
    // machine ends up with the same id. Generated once when neither has one.
    private static final Path SHARED_SECRET_FILE = sharedSecretFile();
    private static boolean secretResolved = false;

    /** {@code %APPDATA%\capesmod\sync-secret}, or {@code ~/.capesmod/sync-secret} when APPDATA is not set. */
    private static Path sharedSecretFile() {
        try {
            // getenv can throw a SecurityException. Like other runtime errors, it falls through to
            // the home-directory path.
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData).resolve("capesmod").resolve("sync-secret");
            }
        } catch (RuntimeException ignored) {
            // Unreadable environment: use the fallback below.
        }
        // Fallback: a hidden folder in the user's home directory.
        return Path.of(System.getProperty("user.home", ".")).resolve(".capesmod").resolve("sync-secret");
    }

    private static CapeMode mode = CapeMode.AUTO;
    private static String vanillaPresetId = "vanilla";
    private static String activeCustomCapeId = "";
    /** Id of the worn back cosmetic (empty = none). */
    private static String activeBack = "";
    /** Worn halo (empty = none). */
    private static String wearHalo = "";
    /**
     * Whether the worn wardrobe is known: set by any wear change or adoption
     * and kept in the settings file.
     */
    private static boolean wearKnown = false;
    /** This profile's settings file didn't exist when it was loaded. */
    private static boolean freshInstall = false;
    /** Worn ear accessory (empty = none). */
    private static String wearEars = "";
    /** Worn bandana (empty = none). */
    private static String wearBandana = "";
    /** Worn pet (empty = none). */
    private static String wearPet = "";
    /** Worn wings (empty = none). */
    private static String wearWings = "";
    /** Whether OptiFine capes take priority. */
    private static boolean optifinePriority = false;
    /** Whether the own player's name is drawn above their head. Off by default. */
    private static boolean showOwnNameTag = false;
    /** Whether other players' pets are rendered. */
    private static boolean showOthersPets = true;
    /** Gap between worn pets (1-5). */
    public static final int PET_GAP_DEFAULT = 2;
    private static int petGap = PET_GAP_DEFAULT;
    /** Pets should sit on the player's head instead of the back. */
    private static boolean petOnHead = false;
    /** Whether the Christmas hat is enabled. */
    private static boolean christmasHat = true;
    /** Whether the witch hat is enabled. */
    private static boolean witchHat = true;
    /** Which GUI look was chosen ("classic" or "new"): empty until chosen. */
    private static String guiStyle = "";
    /** The Christmas finish on the modern menus. */
    private static boolean christmasGui = true;
    /** The GUI theme: "auto" (default) or "none"; any other stored value loads as "auto". */
    private static String guiTheme = "auto";
    /**
     * The custom accent color of the modern menus, as a palette index (see
     * Ui.ACCENTS): 0 = default. An unparseable stored value loads as 0.
     */
    private static int uiAccent = 0;
    /** Marker of when the Christmas intro was last shown (empty = never). */
    private static String christmasTold = "";
    /** Pet climb rate (2-5). */
    public static final int PET_CLIMB_DEFAULT = 2;
    private static int petClimb = PET_CLIMB_DEFAULT;

    /** When the Allay call is triggered. */
    public enum AllayCall {
        CROUCH, KEY, NEVER
    }

    private static AllayCall allayCall = AllayCall.CROUCH;
    private static Map<String, String> petNames = Map.of();
    /** Whether the own name tag is drawn with a shadow (off by default). */
    private static boolean ownNameShadow = false;
    /** Background opacity of the own name tag, in percent. */
    public static final int OWN_NAME_BACKGROUND_DEFAULT = 56;

    private static int ownNameBackground = OWN_NAME_BACKGROUND_DEFAULT;

    private static boolean autoUpdate = true;
    private static String syncSecret = "";
    private static Lang.Choice language = Lang.Choice.AUTO;

    /** The default sync API base, used when none is configured. */
    private static final String DEFAULT_SYNC_API_URL = "https://sync-api.example";
    private static String syncApiUrl = ""; // empty = DEFAULT_SYNC_API_URL
    private static String notaryUrl = "";
    private static String notaryKey = "";
    /** Cached member flag from the last check. */
    private static boolean donor = false;

    /** Who can see the cape: everyone, a list of usernames, or nobody. */
    public enum Privacy { EVERYONE, LIST, NOBODY }
    private static Privacy privacy = Privacy.EVERYONE;
    /** When [LIST]: the usernames allowed to see the cape. */
    private static List<String> allowedViewers = List.of();

    /** The donor's custom badge; empty = none. */
    private static String badge = "";

    /** The donor's custom title; empty = none. */
    private static String title = "";

    /** Display color of the donor title, as a hex ("#ffffff" by default). */
    private static String titleColor = "#ffffff";
    /** Title style: bold. */
    private static boolean titleBold = false;
    /** Title style: italic. */
    private static boolean titleItalic = false;

    /** Whether owned capes are shown on the site. Default off. */
    private static boolean ownedCapesOnSite = false;
    /** The Minecraft account last seen by the mod (empty if none). */
    private static String lastAccount = "";
    /** The staff identity the mod acts as (empty = none). */
    private static String staffAs = "";
    /** Credits already given, as "prefix:cape" entries — so nothing is thanked twice. */
    private static List<String> thanked = List.of();
    /** Blocked capes: a blocked cape is never contributed or applied. */
    private static List<String> blockedCapes = List.of();
    /** The moment (ms) these settings were last changed on this profile. */
    private static long settingsAt = 0;

    private static final String CUSTOM_ORDER_FILE = "order.txt";

    private CapesConfig() {}

    /** Call once at mod initialization. Creates the config + capes directories. */
    public static void load() {
        try {
            // createDirectories also creates CONFIG_DIR, the parent that save() needs in order to
            // write settings.properties.
            Files.createDirectories(CUSTOM_CAPES_ROOT);
            Files.createDirectories(SHARED_CAPES_DIR);
        } catch (IOException exception) {
            // A directory failure aborts initialization, unlike every other I/O failure in this
            // class, which is swallowed.
            throw new RuntimeException("Impossibile creare la cartella di config di CapesMod", exception);
        }
        // Checked before reading, so it reflects whether the file existed at startup. A later
        // save() does not change it.
        freshInstall = !Files.isRegularFile(SETTINGS_FILE);

        if (Files.isRegularFile(SETTINGS_FILE)) {
            Properties properties = new Properties();
            try (InputStream inputStream = Files.newInputStream(SETTINGS_FILE)) {
                properties.load(inputStream);
                try {
                    mode = CapeMode.valueOf(properties.getProperty("mode", CapeMode.AUTO.name()));
                } catch (IllegalArgumentException ignored) {
                    mode = CapeMode.AUTO;
                }
                vanillaPresetId = properties.getProperty("vanillaPresetId", vanillaPresetId);
                activeCustomCapeId = properties.getProperty("activeCustomCapeId", "");
                activeBack = properties.getProperty("activeBack", "");
                wearHalo = properties.getProperty("wearHalo", "");
                wearKnown = Boolean.parseBoolean(properties.getProperty("wearKnown", "false"));
                wearEars = properties.getProperty("wearEars", "");
                wearBandana = properties.getProperty("wearBandana", "");
                wearPet = properties.getProperty("wearPet", "");
                wearWings = properties.getProperty("wearWings", "");
                // An older installation could hold conflicting ears/halo/bandana:
                // settle it now.
                if (!wearEars.isEmpty()) {
                    wearHalo = ""; // ears exclude the halo
                    if (wearEars.startsWith("ears.phones")) wearBandana = ""; // headphones exclude the bandana
                }
                optifinePriority = Boolean.parseBoolean(properties.getProperty("optifinePriority", "false"));
                showOwnNameTag = Boolean.parseBoolean(properties.getProperty("showOwnNameTag", "false"));
                showOthersPets = Boolean.parseBoolean(properties.getProperty("showOthersPets", "true"));
                petGap = petGap(properties.getProperty("petGap", ""));
                petOnHead = Boolean.parseBoolean(properties.getProperty("petOnHead", "false"));
                christmasHat = Boolean.parseBoolean(properties.getProperty("christmasHat", "true"));
                witchHat = Boolean.parseBoolean(properties.getProperty("witchHat", "true"));
                guiStyle = properties.getProperty("guiStyle", "");
                christmasGui = Boolean.parseBoolean(properties.getProperty("christmasGui", "true"));
                // "none" is kept, anything else (or nothing) becomes "auto".
                guiTheme = properties.getProperty("guiTheme", "auto");
                if (!"none".equals(guiTheme)) guiTheme = "auto";
                // Accent color: an unparseable value = 0 (default).
                try {
                    uiAccent = Integer.parseInt(properties.getProperty("uiAccent", "0").trim());
                } catch (NumberFormatException ignored) { uiAccent = 0; }
                // The index is applied as stored. Wrapping into the palette range happens only in
                // setUiAccent.
                Ui.accent(uiAccent);
                christmasTold = properties.getProperty("christmasTold", "");
                petClimb = petClimb(properties.getProperty("petClimb", ""));
                allayCall = allayCall(properties.getProperty("allayCall", ""));
                petNames = parsePetNames(properties.getProperty("petNames", ""));
                ownNameShadow = Boolean.parseBoolean(properties.getProperty("ownNameShadow", "false"));
                ownNameBackground = percent(properties.getProperty("ownNameBackground", ""), OWN_NAME_BACKGROUND_DEFAULT);
                autoUpdate = Boolean.parseBoolean(properties.getProperty("autoUpdate", "true"));
                try {
                    privacy = Privacy.valueOf(properties.getProperty("privacy", "EVERYONE"));
                } catch (IllegalArgumentException ignored) {
                    privacy = Privacy.EVERYONE;
                }
                allowedViewers = parseNames(properties.getProperty("allowedViewers", ""));
                syncSecret = properties.getProperty("syncSecret", "");
                try {
                    language = Lang.Choice.valueOf(properties.getProperty("language", "AUTO"));
                } catch (IllegalArgumentException ignored) {
                    language = Lang.Choice.AUTO;
                }
                syncApiUrl = properties.getProperty("syncApiUrl", "");
                notaryUrl = properties.getProperty("notaryUrl", "");
                notaryKey = properties.getProperty("notaryKey", "");
                donor = Boolean.parseBoolean(properties.getProperty("donor", "false"));
                badge = properties.getProperty("badge", "");
                title = properties.getProperty("title", "");
                titleColor = properties.getProperty("titleColor", "#ffffff");
                titleBold = Boolean.parseBoolean(properties.getProperty("titleBold", "false"));
                titleItalic = Boolean.parseBoolean(properties.getProperty("titleItalic", "false"));
                ownedCapesOnSite = Boolean.parseBoolean(properties.getProperty("ownedCapesOnSite", "false"));
                lastAccount = properties.getProperty("lastAccount", "");
                staffAs = properties.getProperty("staffAs", "");
                // distinct() keeps the first occurrence. Entries are stored comma-joined, so a
                // name containing a comma comes back as separate entries.
                thanked = Arrays.stream(properties.getProperty("thanked", "").split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).distinct().toList();
                // Blocked capes, without duplicates.
                blockedCapes = java.util.List.copyOf(new java.util.LinkedHashSet<>(java.util.Arrays.stream(
                        properties.getProperty("blockedCapes", "").split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).toList()));
                try {
                    settingsAt = Long.parseLong(properties.getProperty("settingsAt", "0"));
                } catch (NumberFormatException ignored) {
                    settingsAt = 0;
                }
            } catch (IOException ignored) {
                // Defaults will be used; no need to fail the whole launch.
            }
        }
        // Runs after the settings are read, so activeCustomCapeId is known before deciding whether
        // to activate the migrated cape. If no account id is available yet, the cape goes into the
        // "local" folder.
        migrateLegacySingleCustomCape();
    }

    /** One-time: move the old single cape into the library and activate it if none is active. */
    private static void migrateLegacySingleCustomCape() {
        if (!Files.isRegularFile(LEGACY_CUSTOM_CAPE_FILE)) return;
        try {
            String id = importCustomCape(Files.readAllBytes(LEGACY_CUSTOM_CAPE_FILE));
            // The legacy file is deleted only after a successful import. If the import fails, the
            // file stays and the migration is retried on the next start.
            if (activeCustomCapeId.isEmpty()) setActiveCustomCapeId(id);
            Files.deleteIfExists(LEGACY_CUSTOM_CAPE_FILE);
        } catch (IOException ignored) {
            // Don't fail startup over the migration of an old file.
        }
    }

    /**
     * Setting-change callback, fired once per {@link #save()}. Default no-op;
     * higher layers install it without {@code config} depending on them.
     */
    private static Runnable changeListener = () -> {};

    public static void setChangeListener(Runnable listener) {
        // Null is replaced by a no-op, so save() can call the listener unconditionally.
        changeListener = listener != null ? listener : () -> {};
    }

    private static void save() {
        // The stamp is taken before the properties are built, so the file and memory hold the same
        // value. Every save moves it, including saves that only cache state, such as the shared
        // secret or the member flag.
        settingsAt = System.currentTimeMillis(); // stamp the local change (basis for syncing)
        Properties properties = new Properties();
        properties.setProperty("mode", mode.name());
        properties.setProperty("vanillaPresetId", vanillaPresetId);
        properties.setProperty("activeCustomCapeId", activeCustomCapeId);
        properties.setProperty("activeBack", activeBack);
        properties.setProperty("wearHalo", wearHalo);
        properties.setProperty("wearEars", wearEars);
        properties.setProperty("wearBandana", wearBandana);
        properties.setProperty("wearPet", wearPet);
        properties.setProperty("wearKnown", Boolean.toString(wearKnown));
        properties.setProperty("wearWings", wearWings);
        properties.setProperty("optifinePriority", Boolean.toString(optifinePriority));
        properties.setProperty("showOwnNameTag", Boolean.toString(showOwnNameTag));
        properties.setProperty("showOthersPets", Boolean.toString(showOthersPets));
        properties.setProperty("petGap", Integer.toString(petGap));
        properties.setProperty("petOnHead", Boolean.toString(petOnHead));
        properties.setProperty("christmasHat", Boolean.toString(christmasHat));
        properties.setProperty("witchHat", Boolean.toString(witchHat));
        properties.setProperty("guiStyle", guiStyle);
        properties.setProperty("christmasGui", Boolean.toString(christmasGui));
        properties.setProperty("guiTheme", guiTheme);
        properties.setProperty("uiAccent", Integer.toString(uiAccent));
        properties.setProperty("christmasTold", christmasTold);
        properties.setProperty("petClimb", Integer.toString(petClimb));
        properties.setProperty("allayCall", allayCall.name());
        properties.setProperty("petNames", petNamesText());
        properties.setProperty("ownNameShadow", Boolean.toString(ownNameShadow));
        properties.setProperty("ownNameBackground", Integer.toString(ownNameBackground));
        properties.setProperty("autoUpdate", Boolean.toString(autoUpdate));
        properties.setProperty("privacy", privacy.name());
        properties.setProperty("allowedViewers", String.join(",", allowedViewers));
        properties.setProperty("syncSecret", syncSecret);
        properties.setProperty("language", language.name());
        properties.setProperty("syncApiUrl", syncApiUrl);
        properties.setProperty("notaryUrl", notaryUrl);
        properties.setProperty("notaryKey", notaryKey);
        properties.setProperty("donor", Boolean.toString(donor));
        properties.setProperty("badge", badge);
        properties.setProperty("title", title);
        properties.setProperty("titleColor", titleColor);
        properties.setProperty("titleBold", Boolean.toString(titleBold));
        properties.setProperty("titleItalic", Boolean.toString(titleItalic));
        properties.setProperty("ownedCapesOnSite", Boolean.toString(ownedCapesOnSite));
        properties.setProperty("lastAccount", lastAccount);
        properties.setProperty("staffAs", staffAs);
        properties.setProperty("blockedCapes", String.join(",", blockedCapes));
        properties.setProperty("thanked", String.join(",", thanked));
        properties.setProperty("settingsAt", Long.toString(settingsAt));

        // newOutputStream truncates an existing file. A failed write can therefore leave the
        // settings file shorter than before, while memory keeps the full state.
        try (OutputStream outputStream = Files.newOutputStream(SETTINGS_FILE)) {
            properties.store(outputStream, "CapesMod settings");
        } catch (IOException ignored) {
            // Best-effort persist; the in-memory state is still correct.
        }
        // The listener fires after the write attempt, even when the write failed, because the
        // in-memory state has changed either way.
        changeListener.run();
    }

    /** Whether this cape is on the block list. */
    public static boolean isCapeBlocked(String capeName) {
        return capeName != null && !capeName.isEmpty() && blockedCapes.contains(capeName);
    }

    /** Whether this prefix:cape was already thanked. */
    public static boolean isThanked(String prefix, String capeName) {
        return thanked.contains(prefix + ":" + capeName);
    }

    /** Remembers the given capes as thanked under this prefix. */
    public static void rememberThanked(String prefix, Collection<String> capeNames) {
        List<String> next = new ArrayList<>(thanked);
        for (String capeName : capeNames) {
            String entry = prefix + ":" + capeName;
            if (!next.contains(entry)) next.add(entry);
        }
        thanked = List.copyOf(next);
        save();
    }

    /** Adds a cape to the block list (keeps the newest 200). */
    public static void rememberBlockedCape(String capeName) {
        if (capeName == null || capeName.isEmpty() || blockedCapes.contains(capeName)) return;
        java.util.List<String> next = new java.util.ArrayList<>(blockedCapes);
        next.add(capeName);
        while (next.size() > 200) next.remove(0);
        blockedCapes = java.util.List.copyOf(next);
        save();
    }

    /** Removes a cape from the block list. */
    public static void forgetBlockedCape(String capeName) {
        if (capeName == null || capeName.isEmpty() || !blockedCapes.contains(capeName)) return;
        java.util.List<String> next = new java.util.ArrayList<>(blockedCapes);
        next.remove(capeName);
        blockedCapes = java.util.List.copyOf(next);
        save();
    }

    /** The staff identity the mod acts as (empty = none). */
    public static String getStaffAs() { return staffAs; }
    public static void setStaffAs(String adoptName) { staffAs = adoptName == null ? "" : adoptName; save(); }

    /** The Minecraft account last seen by the mod (empty if none). */
    public static String getLastAccount() { return lastAccount; }
    public static void setLastAccount(String name) {
        lastAccount = name == null ? "" : name;
        save();
    }

    /** The moment (ms) of the last local change; 0 = never changed. */
    public static long getSettingsAt() { return settingsAt; }

    /** Whether the setup is still at its defaults (no custom capes either). */
    public static boolean isPristine() {
        // Lists the library folder on every call, so this touches the disk.
        return mode == CapeMode.AUTO && privacy == Privacy.EVERYONE && allowedViewers.isEmpty() && badge.isEmpty()
                && title.isEmpty() && listCustomCapeIds().isEmpty();
    }

    /** The synced preferences as JSON, using the same keys as the settings file. */
    public static JsonObject exportSettings() {
        JsonObject json = new JsonObject();
        json.addProperty("mode", mode.name());
        json.addProperty("vanillaPresetId", vanillaPresetId);
        json.addProperty("activeBack", activeBack);
        // Booleans and numbers are exported as strings to match the settings file format.
        // Account-local state, such as the active library cape and the worn items, is not part of
        // the export.
        json.addProperty("optifinePriority", Boolean.toString(optifinePriority));
        json.addProperty("showOwnNameTag", Boolean.toString(showOwnNameTag));
        json.addProperty("ownNameShadow", Boolean.toString(ownNameShadow));
        json.addProperty("ownNameBackground", Integer.toString(ownNameBackground));
        json.addProperty("privacy", privacy.name());
        json.addProperty("allowedViewers", String.join(",", allowedViewers));
        json.addProperty("language", language.name());
        json.addProperty("badge", badge);
        json.addProperty("title", title);
        json.addProperty("titleColor", titleColor);
        json.addProperty("titleBold", Boolean.toString(titleBold));
        json.addProperty("titleItalic", Boolean.toString(titleItalic));
        return json;
    }

    /**
     * Applies preferences in the format of {@link #exportSettings()} (missing keys
     * keep their current value) and saves them.
     */
    public static void applySettings(com.google.gson.JsonObject settings) {
        if (settings == null) return;
        // An unknown mode name leaves the current mode. privacy and language below follow the same
        // rule.
        try { mode = CapeMode.valueOf(text(settings, "mode", mode.name())); } catch (IllegalArgumentException ignored) {}
        vanillaPresetId = text(settings, "vanillaPresetId", vanillaPresetId);
        activeBack = text(settings, "activeBack", activeBack);
        optifinePriority = Boolean.parseBoolean(text(settings, "optifinePriority", Boolean.toString(optifinePriority)));
        showOwnNameTag = Boolean.parseBoolean(text(settings, "showOwnNameTag", Boolean.toString(showOwnNameTag)));
        ownNameShadow = Boolean.parseBoolean(text(settings, "ownNameShadow", Boolean.toString(ownNameShadow)));
        // A missing key yields "", which fails to parse, so the current value is kept. A numeric
        // value is clamped, for example 150 becomes 100.
        ownNameBackground = percent(text(settings, "ownNameBackground", ""), ownNameBackground);
        try { privacy = Privacy.valueOf(text(settings, "privacy", privacy.name())); } catch (IllegalArgumentException ignored) {}
        // Unlike the other keys, a missing or empty allowedViewers clears the list instead of
        // keeping the current one.
        allowedViewers = parseNames(text(settings, "allowedViewers", ""));
        try { language = Lang.Choice.valueOf(text(settings, "language", language.name())); } catch (IllegalArgumentException ignored) {}
        badge = text(settings, "badge", badge);
        title = text(settings, "title", title);
        titleColor = text(settings, "titleColor", titleColor);
        titleBold = Boolean.parseBoolean(text(settings, "titleBold", Boolean.toString(titleBold)));
        titleItalic = Boolean.parseBoolean(text(settings, "titleItalic", Boolean.toString(titleItalic)));
        save(); // settingsAt=now: it's now your own setup
    }

    /** Text of a primitive key from the object, the fallback if it is missing or not a primitive. */
    private static String text(com.google.gson.JsonObject json, String key, String fallback) {
        // getAsString turns numbers and booleans into text, so both "true" and true are accepted.
        // Objects, arrays and JSON null fall back.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    public static CapeMode getMode() { return mode; }
    public static void setMode(CapeMode mode) { CapesConfig.mode = mode; save(); }

    public static String getVanillaPresetId() { return vanillaPresetId; }
    public static void setVanillaPresetId(String id) { CapesConfig.vanillaPresetId = id; save(); }

    public static boolean isOptifinePriority() { return optifinePriority; }
    public static void setOptifinePriority(boolean optifinePriority) { CapesConfig.optifinePriority = optifinePriority; save(); }

    public static boolean isAutoUpdate() { return autoUpdate; }
    public static void setAutoUpdate(boolean autoUpdate) { CapesConfig.autoUpdate = autoUpdate; save(); }

    public static boolean isShowOwnNameTag() { return showOwnNameTag; }
    public static void setShowOwnNameTag(boolean showOwnNameTag) { CapesConfig.showOwnNameTag = showOwnNameTag; save(); }

    public static int getPetGap() { return petGap; }
    /**
     * Does not save. Callers must call persist() to keep the value.
     */
    public static void setPetGap(int gap) { petGap = Math.max(1, Math.min(5, gap)); }
    /** Safe parse of a stored gap (out-of-range clamps; garbage = default). */
    public static int petGap(String s) {
        // Examples: " 3 " gives 3, "9" gives 5, "0" gives 1, "" or "x" give 2. The argument must
        // not be null.
        try { return Math.max(1, Math.min(5, Integer.parseInt(s.trim()))); }
        catch (NumberFormatException ignored) { return PET_GAP_DEFAULT; }
    }

    public static AllayCall getAllayCall() { return allayCall; }
    public static void setAllayCall(AllayCall call) { allayCall = call; save(); }
    private static AllayCall allayCall(String s) {
        // Trimmed and case-insensitive, so " key " matches KEY.
        for (var c : AllayCall.values()) if (c.name().equalsIgnoreCase(s.trim())) return c;
        return AllayCall.CROUCH; // anything else is the default
    }

    public static int getPetClimb() { return petClimb; }
    /**
     * Does not save either. The range is 2-5, so 1 becomes 2.
     */
    public static void setPetClimb(int climb) { petClimb = Math.max(2, Math.min(5, climb)); }
    /** Safe parse of a stored climb rate (out-of-range clamps; garbage = default). */
    public static int petClimb(String s) {
        // Same scheme as petGap with a floor of 2: "1" gives 2, "x" gives 2.
        try { return Math.max(2, Math.min(5, Integer.parseInt(s.trim()))); }
        catch (NumberFormatException ignored) { return PET_CLIMB_DEFAULT; }
    }

    /** The name given to a pet (by wear key), "" when unnamed. */
    public static String getPetName(String wearKey) {
        return wearKey == null ? "" : petNames.getOrDefault(wearKey, "");
    }
    /** Names one's own pet ("" clears it), keyed by its wear key. */
    public static void setPetName(String wearKey, String name) {
        if (wearKey == null || wearKey.isEmpty()) return;
        var next = new java.util.HashMap<>(petNames);
        String clean = cleanPetName(name);
        if (clean.isEmpty()) next.remove(wearKey); else next.put(wearKey, clean);
        petNames = Map.copyOf(next);
        save();
    }
    /** A name keeps letters/numbers/spaces and safe punctuation, cut to 16 characters. */
    public static String cleanPetName(String name) {
        // Example: "  Mr.  Fluffy@# " gives "Mr. Fluffy". Cutting at 16 and trimming again can
        // leave 15 characters when the cut lands on a space. '=' and '|' are always stripped, so a
        // name cannot break the petNames format.
        String kept = (name == null ? "" : name).replaceAll("[^\\p{L}\\p{N} _'.!\\-]", "").trim().replaceAll(" {2,}", " ");
        return kept.length() > 16 ? kept.substring(0, 16).trim() : kept;
    }
    private static Map<String, String> parsePetNames(String text) {
        var map = new java.util.HashMap<String, String>();
        for (String pair : text.split("\\|")) {
            // Format is key=name joined by '|'. The split uses the first '=', and eq > 0 rejects
            // an empty key. Pairs whose cleaned name is empty are dropped.
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = cleanPetName(pair.substring(eq + 1));
                if (!name.isEmpty()) map.put(pair.substring(0, eq), name);
            }
        }
        return Map.copyOf(map);
    }
    private static String petNamesText() {
        StringBuilder b = new StringBuilder();
        // Sorting by key keeps the stored text the same for the same map, whatever order the
        // HashMap iterates in.
        for (var e : new java.util.TreeMap<>(petNames).entrySet()) {
            if (b.length() > 0) b.append('|');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    public static String getChristmasTold() { return christmasTold; }
    public static void setChristmasTold(String marker) { christmasTold = marker; save(); }

    public static boolean isChristmasHat() { return christmasHat; }
    public static void setChristmasHat(boolean on) { christmasHat = on; save(); }

    public static boolean isWitchHat() { return witchHat; }
    public static void setWitchHat(boolean on) { witchHat = on; save(); }
    public static boolean guiChosen() { return !guiStyle.isEmpty(); }
    public static boolean isClassicGui() { return "classic".equals(guiStyle); }
    public static void setClassicGui(boolean on) { guiStyle = on ? "classic" : "new"; save(); }

    /** Custom accent color of the modern menus, as a palette index (0 = default). */
    public static int getUiAccent() { return uiAccent; }
    /** Sets the accent (index wraps around the palette) and applies it to the UI. */
    public static void setUiAccent(int idx) {
        // floorMod keeps the index in the palette. With 8 accents, -1 becomes 7 and 8 becomes 0.
        uiAccent = Math.floorMod(idx, Ui.ACCENTS.length);
        Ui.accent(uiAccent);
        save();
    }

    /** The GUI theme choice ("none" or "auto"). */
    public static String getGuiTheme() { return guiTheme; }
    /** Toggles the theme between "auto" and "none". */
    public static void nextGuiTheme() { guiTheme = "none".equals(guiTheme) ? "auto" : "none"; save(); }

    public static boolean isChristmasGui() { return christmasGui; }
    public static void setChristmasGui(boolean on) { christmasGui = on; save(); }

    public static boolean isPetOnHead() { return petOnHead; }
    public static void setPetOnHead(boolean on) { petOnHead = on; save(); }

    public static boolean isShowOthersPets() { return showOthersPets; }
    public static void setShowOthersPets(boolean on) { showOthersPets = on; save(); }

    public static int getOwnNameBackground() { return ownNameBackground; }
    /**
     * Clamps to 0..100 without saving. Call persist() afterwards.
     */
    public static void setOwnNameBackground(int percent) { ownNameBackground = Math.max(0, Math.min(100, percent)); }
    /** Saves explicitly (for the setters that don't save by themselves). */
    public static void persist() { save(); }

    /** A value loaded from the settings file: clamped to 0..100, fallback when corrupt. */
    private static int percent(String value, int fallback) {
        try { return Math.max(0, Math.min(100, Integer.parseInt(value.trim()))); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    public static boolean isOwnNameShadow() { return ownNameShadow; }
    public static void setOwnNameShadow(boolean on) { ownNameShadow = on; save(); }

    /** The cached member flag. */
    public static boolean isDonor() { return donor; }

    /** Who can see the cape: everyone, a list of usernames, or nobody. */
    public static Privacy getPrivacy() { return privacy; }
    public static void setPrivacy(Privacy value) {
        privacy = value == null ? Privacy.EVERYONE : value;
        save();
    }
    /** Whether the cape is hidden from anyone (LIST or NOBODY). */
    public static boolean isPrivateCape() { return privacy != Privacy.EVERYONE; }

    /** When the cape is [LIST]: the usernames allowed to see it. */
    public static List<String> getAllowedViewers() { return allowedViewers; }
    /** Adds a username to the list. False if invalid (a-z, 0-9, _; 1..16 chars) or already listed. */
    public static boolean addAllowedViewer(String name) {
        String clean = name == null ? "" : name.trim().toLowerCase(java.util.Locale.ROOT);
        // Lowercased before the check, so "Steve" is stored as "steve", and "Steve" and "steve"
        // count as the same viewer.
        if (!clean.matches("[a-z0-9_]{1,16}") || allowedViewers.contains(clean)) return false;
        List<String> next = new java.util.ArrayList<>(allowedViewers);
        next.add(clean);
        allowedViewers = List.copyOf(next);
        save();
        return true;
    }
    public static void removeAllowedViewer(String name) {
        String clean = name == null ? "" : name.trim().toLowerCase(java.util.Locale.ROOT);
        // Normalized the same way as addAllowedViewer, so any casing removes the entry.
        if (!allowedViewers.contains(clean)) return;
        List<String> next = new java.util.ArrayList<>(allowedViewers);
        next.remove(clean);
        allowedViewers = List.copyOf(next);
        save();
    }

    /** Splits a comma-separated list into valid lowercase usernames, without duplicates. */
    private static List<String> parseNames(String raw) {
        List<String> out = new java.util.ArrayList<>();
        for (String item : raw.split(",")) {
            String clean = item.trim().toLowerCase(java.util.Locale.ROOT);
            // Invalid or repeated names are skipped silently. For example "Bob, bob, a b" gives
            // [bob].
            if (clean.matches("[a-z0-9_]{1,16}") && !out.contains(clean)) out.add(clean);
        }
        return List.copyOf(out);
    }

    /** Records the member flag. Saved without firing the change listener. */
    public static void rememberDonor(boolean value) {
        if (donor == value) return;
        donor = value;
        Runnable listener = changeListener;
        // Swapping in a no-op keeps save() from notifying listeners about a flag that only caches
        // the last check. The finally block restores the real listener even if save() throws.
        // settingsAt is still stamped, as it is by every save.
        changeListener = () -> {};
        try {
            save();
        } finally {
            changeListener = listener;
        }
    }

    public static String getBadge() { return badge; }
    public static void setBadge(String value) { badge = value == null ? "" : value; save(); }

    public static String getTitle() { return title; }
    public static void setTitle(String value) { title = value == null ? "" : value; save(); }

    public static String getTitleColor() { return titleColor; }
    public static void setTitleColor(String color) {
        titleColor = color != null && !color.isEmpty() ? color : "#ffffff";
        save();
    }

    public static boolean isOwnedCapesOnSite() { return ownedCapesOnSite; }
    public static void setOwnedCapesOnSite(boolean on) { ownedCapesOnSite = on; save(); }

    public static boolean isTitleBold() { return titleBold; }
    public static void setTitleBold(boolean on) { titleBold = on; save(); }

    public static boolean isTitleItalic() { return titleItalic; }
    public static void setTitleItalic(boolean on) { titleItalic = on; save(); }

    public static Lang.Choice getLanguage() { return language; }
    public static void setLanguage(Lang.Choice choice) {
        language = choice == null ? Lang.Choice.AUTO : choice;
        save();
    }

    /** The sync secret, resolved against the shared file on first use. */
    public static String getSyncSecret() {
        // The flag is set before resolving. A nested call made during resolution, for example from
        // the change listener fired by save(), then returns the current value instead of resolving
        // again.
        if (!secretResolved) {
            secretResolved = true;
            resolveSecret();
        }
        return syncSecret;
    }

    /** The shared file wins; otherwise the stored (or a newly generated) secret is written to it. */
    private static void resolveSecret() {
        String shared = readSharedSecret();
        if (!shared.isBlank()) {
            // Saves only when the shared id differs. An unchanged id must not bump settingsAt or
            // fire the change listener.
            if (!shared.equals(syncSecret)) {
                syncSecret = shared;
                save();
            }
            return;
        }
        if (syncSecret.isBlank()) {
            // 32 random bytes give 64 hex characters, which is inside the 32-128 range
            // readSharedSecret accepts, so the generated id survives a round trip through the
            // shared file.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            syncSecret = HexFormat.of().formatHex(bytes);
            save();
        }
        // This also runs when the id came from this profile's settings. The first profile to
        // resolve seeds the machine-wide file, and later profiles adopt that id.
        writeSharedSecret(syncSecret);
    }

    /** The shared secret, or "" if missing, unreadable or not 32-128 hex characters. */
    private static String readSharedSecret() {
        try {
            if (!Files.isRegularFile(SHARED_SECRET_FILE)) return "";
            String secret = Files.readString(SHARED_SECRET_FILE, StandardCharsets.UTF_8).trim();
            // Anything but 32-128 hex characters counts as no shared secret. resolveSecret then
            // keeps or generates the local id and overwrites the file.
            return secret.matches("[0-9a-fA-F]{32,128}") ? secret : "";
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    private static void writeSharedSecret(String secret) {
        try {
            Files.createDirectories(SHARED_SECRET_FILE.getParent());
            Files.writeString(SHARED_SECRET_FILE, secret, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            // Best-effort: the secret stays in this profile's settings.
        }
    }

    /** The sync URL in use: the default one unless it was changed. */
    public static String getSyncApiUrl() {
        // Blank means the built-in default. The setter trims, so a value of only spaces also falls
        // back.
        return syncApiUrl.isBlank() ? DEFAULT_SYNC_API_URL : syncApiUrl;
    }
    public static void setSyncApiUrl(String url) {
        syncApiUrl = url == null ? "" : url.trim();
        save();
    }

    /** The notary endpoint (empty = none). Saved only when it changes. */
    public static String getNotaryUrl() { return notaryUrl; }
    public static void setNotaryUrl(String url) {
        String u = url == null ? "" : url.trim();
        // Skipping an unchanged value avoids bumping settingsAt and firing the change listener.
        if (u.equals(notaryUrl)) return;
        notaryUrl = u;
        save();
    }

    /** The notary key (empty = none). Saved only when it changes. */
    public static String getNotaryKey() { return notaryKey; }
    public static void setNotaryKey(String key) {
        String k = key == null ? "" : key.trim();
        if (k.equals(notaryKey)) return;
        notaryKey = k;
        save();
    }

    // --- Capes ---------------------------------------------------------------

    /** Id of the active cape (PNG) of the library, or {@code ""} if none. */
    public static String getActiveCustomCapeId() { return activeCustomCapeId; }
    public static void setActiveCustomCapeId(String activeCustomCapeId) {
        CapesConfig.activeCustomCapeId = activeCustomCapeId;
        save();
    }

    public static String getWearHalo() { return wearHalo; }
    public static String getWearEars() { return wearEars; }
    public static String getWearBandana() { return wearBandana; }
    public static String getWearPet() { return wearPet; }
    public static void setWearPet(String pet) { wearPet = pet == null ? "" : pet; wearKnown = true; save(); }
    public static String getWearWings() { return wearWings; }
    public static void setWearWings(String wings) { wearWings = wings == null ? "" : wings; wearKnown = true; save(); }

    /** Sets the worn halo, ears and bandana (null = none) and marks the wardrobe as known. */
    public static void setWear(String halo, String ears, String bandana) {
        wearHalo = halo == null ? "" : halo;
        wearEars = ears == null ? "" : ears;
        wearBandana = bandana == null ? "" : bandana;
        wearKnown = true;
        save();
    }
    public static boolean isWearKnown() { return wearKnown; }
    public static boolean isFreshInstall() { return freshInstall; }
    public static void markWearKnown() {
        if (!wearKnown) { wearKnown = true; save(); }
    }

    /**
     * Adopts a wardrobe as the new known state. The gap is applied when given,
     * and the pet name only fills a pet that has no local name yet.
     */
    public static void adoptWear(String halo, String ears, String bandana, String pet,
                                  String wings, String gap, String onHead, String petName) {
        // All arguments must be non-null. gap.isEmpty() and pet.isEmpty() are called directly, and
        // empty strings stand for "none".
        wearHalo = halo;
        wearEars = ears;
        wearBandana = bandana;
        wearPet = pet;
        wearWings = wings;
        // An empty gap keeps the local value. Otherwise it is clamped like a stored value.
        if (!gap.isEmpty()) petGap = petGap(gap);
        // Only "1" means on the head. Anything else, including "", means the back.
        petOnHead = "1".equals(onHead);
        // A remote name never overwrites a name the pet already has locally.
        if (!pet.isEmpty() && !cleanPetName(petName).isEmpty() && getPetName(pet).isEmpty()) {
            var m = new HashMap<>(petNames);
            m.put(pet, cleanPetName(petName));
            petNames = Map.copyOf(m);
        }
        wearKnown = true;
        save();
    }

    /** Id of the active back cosmetic, or {@code ""} if none. */
    public static String getActiveBack() { return activeBack; }
    public static void setActiveBack(String activeBack) {
        CapesConfig.activeBack = activeBack == null ? "" : activeBack;
        save();
    }

    /** Ids ({@code <id>.zip}) of the local cosmetics, alphabetical. */
    public static List<String> listCosmeticIds() {
        if (!Files.isDirectory(COSMETICS_DIR)) return List.of();
        try (Stream<Path> entries = Files.list(COSMETICS_DIR)) {
            return entries.map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".zip"))
                    .map(name -> name.substring(0, name.length() - 4))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** The zip of a cosmetic, null if absent. */
    public static byte[] readCosmetic(String id) {
        try {
            return Files.readAllBytes(COSMETICS_DIR.resolve(id + ".zip"));
        } catch (IOException e) {
            return null;
        }
    }

    /** Imports a cosmetic with a timestamp id. */
    public static String importCosmetic(byte[] bytes) throws IOException {
        Files.createDirectories(COSMETICS_DIR);
        String id = Long.toString(System.currentTimeMillis());
        // Unlike importCustomCape, this has no collision probe. An id already present in the same
        // millisecond is overwritten.
        Files.write(COSMETICS_DIR.resolve(id + ".zip"), bytes);
        return id;
    }

    /** Deletes a cosmetic; if active, removes it from the wardrobe. */
    public static void deleteCosmetic(String id) {
        try {
            Files.deleteIfExists(COSMETICS_DIR.resolve(id + ".zip"));
            Files.deleteIfExists(COSMETICS_DIR.resolve(id + ".json")); // its author info
        } catch (IOException ignored) {
            // Best-effort.
        }
        // The wardrobe is cleared even if deleting the files failed.
        if (id.equals(activeBack)) setActiveBack("");
    }

    /** Saves title+author of a cosmetic (cosmetics/<id>.json — the GUI's display name + credit). */
    public static void writeCosmeticInfo(String id, String name, String author) {
        var obj = new com.google.gson.JsonObject();
        obj.addProperty("title", name);
        obj.addProperty("author", author);
        try {
            Files.writeString(COSMETICS_DIR.resolve(id + ".json"), obj.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Best-effort: only the credit line is lost.
        }
    }

    /** Title+author of a cosmetic (null if it has no info file or no title). */
    public static @org.jetbrains.annotations.Nullable CustomCapeInfo readCosmeticInfo(String id) {
        Path json = COSMETICS_DIR.resolve(id + ".json");
        if (!Files.isRegularFile(json)) return null;
        try {
            var obj = com.google.gson.JsonParser.parseString(
                    Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject();
            String title = obj.has("title") ? obj.get("title").getAsString() : "";
            String author = obj.has("author") ? obj.get("author").getAsString() : "";
            // A file without a title counts as no info. The author may still be empty. A
            // non-object JSON or a non-primitive field throws and is reported as null.
            return title.isEmpty() ? null : new CustomCapeInfo(title, author);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    // --- Shared cosmetics: the downloaded cosmetics (config/capesmod/shared_cosmetics/<id>.zip),
    // shared across accounts like the shared capes.

    public static byte[] readSharedCosmetic(String id) {
        try {
            return Files.readAllBytes(SHARED_COSMETICS_DIR.resolve(id + ".zip"));
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeSharedCosmetic(String id, byte[] bytes) {
        try {
            Files.createDirectories(SHARED_COSMETICS_DIR);
            Files.write(SHARED_COSMETICS_DIR.resolve(id + ".zip"), bytes);
        } catch (IOException ignored) {
            // Best-effort: a failed write is simply not cached.
        }
    }

    /**
     * Where the current account's cape library lives. The first time a real
     * account is seen, loose files from before the per-account folders are moved in.
     */
    private static Path customCapesDir() {
        String id = accountFolder();
        Path dir = CUSTOM_CAPES_ROOT.resolve(id);
        // The move runs at most once per run, and only for a real account. While the folder is
        // "local", loose files stay at the root so the first real account can claim them.
        if (!capesSorted && !id.equals("local")) {
            capesSorted = true;
            moveLooseCapesInto(dir);
        }
        return dir;
    }

    private static boolean capesSorted = false;

    /** The folder name of the account in use: its lowercased profile id, or "local" without one. */
    private static String accountFolder() {
        try {
            String id = MojangSession.profileId();
            // Lowercasing makes case variants of the same profile id share one folder.
            return id.isBlank() ? "local" : id.toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            // Any failure to get a profile id maps to the shared "local" folder.
            return "local"; // no session yet
        }
    }

    /** Loose cape files from before per-account folders: move them under the account in use. */
    private static void moveLooseCapesInto(Path dir) {
        if (!Files.isDirectory(CUSTOM_CAPES_ROOT)) return;
        try (Stream<Path> loose = Files.list(CUSTOM_CAPES_ROOT)) {
            List<Path> files = loose.filter(Files::isRegularFile)
                    .filter(p -> { String n = p.getFileName().toString();
                        return n.endsWith(".png") || n.endsWith(".json"); })
                    .toList();
            if (files.isEmpty()) return;
            Files.createDirectories(dir);
            for (Path file : files) {
                // A loose file replaces a same-named file that already sits in the account folder.
                Files.move(file, dir.resolve(file.getFileName()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // Best-effort: unmoved files stay where they are.
        }
    }

    /** Forgets the active cape when its file has vanished (and leaves CUSTOM mode). */
    public static void dropActiveCapeIfMissing() {
        // readCustomCape also returns null for an unreadable file, so such a cape is forgotten
        // too. Leaving CUSTOM mode avoids a mode that points at no cape.
        if (activeCustomCapeId.isEmpty() || readCustomCape(activeCustomCapeId) != null) return;
        activeCustomCapeId = "";
        if (mode == CapeMode.CUSTOM) mode = CapeMode.AUTO;
        save();
    }

    /** Has at least one cape been imported into the library. */
    public static boolean hasAnyCustomCape() {
        return !listCustomCapeIds().isEmpty();
    }

    /** Library ids in display order: the user-set order (order.txt) first, then any other id alphabetically. */
    public static List<String> listCustomCapeIds() {
        Path dir = customCapesDir();
        if (!Files.isDirectory(dir)) return List.of();
        List<String> ids;
        try (Stream<Path> entries = Files.list(dir)) {
            ids = entries.map(path -> path.getFileName().toString())
                    .filter(fileName -> fileName.endsWith(".png"))
                    .map(fileName -> fileName.substring(0, fileName.length() - 4))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            return List.of();
        }

        List<String> order = readCustomOrder(dir);
        // With no order file, the order is alphabetical. Millisecond ids of equal length therefore
        // sort oldest first.
        if (order.isEmpty()) return ids;

        Set<String> existing = new HashSet<>(ids);
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String id : order) {
            if (existing.contains(id)) result.add(id);
        }
        // addAll on a LinkedHashSet does not reorder ids already present. Ids listed in order.txt
        // with no PNG are dropped. Example: files a, b, c and order.txt "c, x, a" give [c, a, b].
        result.addAll(ids); // ids not in order.txt at the end
        return List.copyOf(result);
    }

    private static List<String> readCustomOrder(Path dir) {
        Path file = dir.resolve(CUSTOM_ORDER_FILE);
        // One id per line. Blank lines are skipped, and surrounding spaces are trimmed.
        if (!Files.isRegularFile(file)) return List.of();
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty())
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Moves a cape to a new position in the display order, saves it and returns
     * the actual position (-1 if it's not in the library; the old position if saving fails).
     */
    public static int moveCustomCape(String id, int newIndex) {
        // Positions refer to the display order from listCustomCapeIds, not to the file order.
        List<String> ids = new ArrayList<>(listCustomCapeIds());
        int from = ids.indexOf(id);
        if (from < 0) return -1;
        // Clamps to the list bounds. With 4 capes, -3 becomes 0 and 9 becomes 3. The full list is
        // then written, so order.txt afterwards names every current id.
        int to = Math.max(0, Math.min(ids.size() - 1, newIndex));
        if (to == from) return from;
        ids.remove(from);
        ids.add(to, id);
        try {
            Files.createDirectories(customCapesDir());
            // The directory is resolved again here, which returns the same folder because the
            // account move has already run once.
            Files.write(customCapesDir().resolve(CUSTOM_ORDER_FILE), ids, StandardCharsets.UTF_8);
            return to;
        } catch (IOException ignored) {
            // The order file is left as it was, so the old position is still the displayed one.
            return from;
        }
    }

    /** The library cape's PNG bytes, or {@code null} if missing/unreadable. */
    public static byte[] readCustomCape(String id) {
        try {
            return Files.readAllBytes(customCapesDir().resolve(id + ".png"));
        } catch (IOException e) {
            return null;
        }
    }

    /** A downloaded cape (PNG bytes), or {@code null} if absent. */
    public static byte[] readSharedCape(String id) {
        try {
            return Files.readAllBytes(SHARED_CAPES_DIR.resolve(id + ".png"));
        } catch (IOException e) {
            return null;
        }
    }

    /** Saves a downloaded cape in the shared folder (not in the account's library). */
    public static void writeSharedCape(String id, byte[] pngBytes) {
        try {
            Files.createDirectories(SHARED_CAPES_DIR);
            Files.write(SHARED_CAPES_DIR.resolve(id + ".png"), pngBytes);
        } catch (IOException ignored) {
            // Best-effort: a cape not written simply isn't cached.
        }
    }


    /** Display metadata of a cape or cosmetic, read from its info json. */
    public record CustomCapeInfo(String title, String author) {}

    /** Saves a library cape's title+author (display name + credit). */
    public static void writeCustomCapeInfo(String id, String title, String author) {
        JsonObject obj = new JsonObject();
        obj.addProperty("title", title);
        obj.addProperty("author", author);
        try {
            Files.createDirectories(customCapesDir());
            Files.writeString(customCapesDir().resolve(id + ".json"), obj.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Best-effort: the cape itself still shows without its info.
        }
    }

    /** Title+author of an imported cape, or null if there's no info (no json or no title). */
    @Nullable
    public static CustomCapeInfo readCustomCapeInfo(String id) {
        Path json = customCapesDir().resolve(id + ".json");
        if (!Files.isRegularFile(json)) return null;
        try {
            JsonObject obj = com.google.gson.JsonParser.parseString(
                    Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject();
            String title = obj.has("title") ? obj.get("title").getAsString() : "";
            String author = obj.has("author") ? obj.get("author").getAsString() : "";
            return title.isEmpty() ? null : new CustomCapeInfo(title, author);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Stores a new cape PNG in the library, assigns it a unique id from timestamp
     * and returns it.
     *
     * @return the id of the new cape
     */
    public static String importCustomCape(byte[] pngBytes) throws IOException {
        Path dir = customCapesDir();
        Files.createDirectories(dir);
        long stamp = System.currentTimeMillis();
        // Guarantee uniqueness even with several imports in the same millisecond.
        while (Files.exists(dir.resolve(stamp + ".png"))) stamp++;
        String id = Long.toString(stamp);
        // Writes the bytes as given. Nothing here checks that they are a PNG.
        Files.write(dir.resolve(id + ".png"), pngBytes);
        return id;
    }

    /** Deletes an imported cape and its info json. If active, deselects it. */
    public static void deleteCustomCape(String id) {
        try {
            Files.deleteIfExists(customCapesDir().resolve(id + ".png"));
            Files.deleteIfExists(customCapesDir().resolve(id + ".json"));
        } catch (IOException ignored) {
            // Best-effort.
        }
        // Exactly one save happens: setMode saves by itself, otherwise save() runs. The
        // deselection happens even if the file deletion failed.
        if (id.equals(activeCustomCapeId)) {
            activeCustomCapeId = "";
            // If custom was in use, go back to AUTO.
            if (mode == CapeMode.CUSTOM) setMode(CapeMode.AUTO);
            else save();
        }
    }
}
