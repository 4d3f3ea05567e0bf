package me.zalvivo.capesmod.gui;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.sync.GalleryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;

/**
 * The player's face for the friends and for the gallery. Skins are looked
 * up by UUID through Minecraft's skin manager, or by name through the
 * gallery, and the lookups are cached.
 *
 * <p>Profiles are fetched on a background thread; the cache is updated on
 * the main thread.
 */
public final class Heads {

    /**
     * Skin lookups keyed by the lowercase UUID, or by {@code "name:"} and the
     * lowercase name when there is no UUID.
     */
    private static final Map<String, Supplier<PlayerSkin>> SKINS = new ConcurrentHashMap<>();
    /** Keys whose profile is being fetched right now. */
    private static final Set<String> ASKING = ConcurrentHashMap.newKeySet();

    private Heads() {
    }

    /**
     * Paints the face of the person with that UUID, or with that name when
     * there is no valid UUID.
     */
    public static void draw(GuiGraphicsExtractor g, @Nullable String uuid, String username, int x, int y, int size) {
        PlayerFaceExtractor.extractRenderState(g, skin(uuid, username), x, y, size);
    }

    /**
     * The friends icon: two overlapping default faces.
     */
    private static PlayerSkin[] iconFaces;

    public static void drawFriendsIcon(GuiGraphicsExtractor g, int x, int y) {
        if (iconFaces == null) {
            // Two fixed UUIDs, so the icon always shows the same two default skins. They are made
            // once and kept.
            iconFaces = new PlayerSkin[]{DefaultPlayerSkin.get(new UUID(0L, 3L)), DefaultPlayerSkin.get(new UUID(0L, 0L))};
        }
        // The second face is drawn 6 pixels lower and further left, on top of the first.
        PlayerFaceExtractor.extractRenderState(g, iconFaces[0], x + 6, y, 10);
        PlayerFaceExtractor.extractRenderState(g, iconFaces[1], x, y + 6, 10);
    }

    /**
     * Returns the skin for the face. A known UUID starts from Minecraft's
     * lookup and switches to the fetched profile once it arrives. A bare name
     * shows the offline default skin while the gallery resolves it to a UUID
     * in the background.
     */
    public static PlayerSkin skin(@Nullable String uuid, String username) {
        // A 32-character id is taken as a dashless UUID; anything else, including a dashed UUID,
        // is keyed by name.
        String id = uuid != null && uuid.length() == 32 ? uuid.toLowerCase(Locale.ROOT) : "name:" + username.toLowerCase(Locale.ROOT);
        Supplier<PlayerSkin> lookup = SKINS.get(id);
        if (lookup != null) return lookup.get();

        // The same "OfflinePlayer:" name hashing Minecraft uses for offline players.
        PlayerSkin fallback = DefaultPlayerSkin.get(UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)));

        // proper UUID from a known friend
        if (uuid != null && uuid.length() == 32) {
            UUID player = uuidOf(id);
            Supplier<PlayerSkin> first = lookupFor(new GameProfile(player, username));
            // Cached before the fetch so later draws reuse it. ASKING keeps a second fetch from
            // starting while one is running.
            SKINS.put(id, first);
            if (ASKING.add(id)) {
                Util.backgroundExecutor().execute(() -> {
                    GameProfile profile = fetchProfile(player);
                    // The cache is only written on the main thread; a failed fetch keeps
                    // Minecraft's first lookup.
                    if (profile != null) Minecraft.getInstance().execute(() -> SKINS.put(id, lookupFor(profile)));
                    ASKING.remove(id);
                });
            }
            return first.get();
        }

        // The gallery only knows the name: we search for the account and, if there is one, its proper UUID
        if (ASKING.add(id)) {
            Util.backgroundExecutor().execute(() -> {
                String found = GalleryClient.idOf(username);
                Supplier<PlayerSkin> resolved = null;
                if (found != null && found.length() == 32) {
                    GameProfile profile = fetchProfile(uuidOf(found));
                    // If the profile fetch fails, the found UUID still gives a better lookup than
                    // the offline skin.
                    resolved = lookupFor(profile != null ? profile : new GameProfile(uuidOf(found), username));
                }
                Supplier<PlayerSkin> finalResolved = resolved;
                // Until a UUID is found, nothing is cached and each draw returns the offline
                // default skin.
                if (finalResolved != null) Minecraft.getInstance().execute(() -> SKINS.put(id, finalResolved));
                ASKING.remove(id);
            });
        }
        return fallback;
    }

    /**
     * Drops the cached skin so the next draw looks it up again.
     */
    public static void forget(@Nullable String uuid, String username) {
        // Must build the key exactly as skin() does, or the entry is not dropped.
        String id = uuid != null && uuid.length() == 32 ? uuid.toLowerCase(Locale.ROOT) : "name:" + username.toLowerCase(Locale.ROOT);
        SKINS.remove(id);
    }

    // Minecraft's own skin lookup for that profile.
    private static Supplier<PlayerSkin> lookupFor(GameProfile profile) {
        return Minecraft.getInstance().getSkinManager().createLookup(profile, false);
    }

    /**
     * Fetches the full profile, with its textures, or {@code null} if that fails.
     */
    private static @Nullable GameProfile fetchProfile(UUID uuid) {
        try {
            // An empty answer and any thrown exception both end in null.
            return Minecraft.getInstance().services().profileResolver().fetchById(uuid).orElse(null);
        } catch (Exception e) {
            CapesLog.warn("Could not fetch the profile of {}: {}", uuid, e.toString());
            return null;
        }
    }

    /**
     * Parses a UUID written as 32 hex digits without dashes; any other string
     * gets a name-based UUID.
     */
    public static UUID uuidOf(String uuid) {
        if (uuid.length() != 32) return UUID.nameUUIDFromBytes(uuid.getBytes(StandardCharsets.UTF_8));
        // Each half is 16 hex digits. The unsigned parse accepts halves with the top bit set, such
        // as "ffffffffffffffff". Non-hex text throws NumberFormatException.
        return new UUID(Long.parseUnsignedLong(uuid.substring(0, 16), 16), Long.parseUnsignedLong(uuid.substring(16), 16));
    }
}
