package me.zalvivo.capesmod.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.cape.CapeManager;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.SharedCape;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

/** Resolves {@link CosmeticModel}s. A back key is a built-in id, a shared bundle hash, or a local cosmetic name. */
public final class CosmeticManager {

    /** Cosmetics bundled with the mod; the setting stores them behind this prefix. */
    public static final List<String> BUILT_IN = List.of("feather_wings", "angel_wings");
    /**
     * Built-in keys carry this prefix, e.g. "b:angel_wings" resolves to the id "angel_wings".
     */
    public static final String BUILT_IN_PREFIX = "b:";

    private static final Map<String, CosmeticModel> models = new ConcurrentHashMap<>();
    private static final Set<String> failed = ConcurrentHashMap.newKeySet();

    private static final Set<String> loading = ConcurrentHashMap.newKeySet();
    private static final Map<String, byte[]> builtInZips = new ConcurrentHashMap<>();

    private CosmeticManager() {}

    public static boolean isBuiltIn(String key) {
        return key != null && key.startsWith(BUILT_IN_PREFIX);
    }

    public static boolean isHash(String key) {
        // Only exactly 64 lowercase hex characters count; uppercase or any other length falls
        // through to a local name in byKey.
        return key != null && key.length() == 64
                && key.chars().allMatch(c -> c >= '0' && c <= '9' || c >= 'a' && c <= 'f');
    }

    /** The model behind a back-setting value: built-in id, shared bundle hash, or local cosmetic name. */
    public static @Nullable CosmeticModel byKey(@Nullable String key) {
        if (key == null || key.isEmpty()) return null;
        if (isBuiltIn(key)) return builtIn(key.substring(BUILT_IN_PREFIX.length()));
        if (isHash(key)) return shared(key);
        return local(key);
    }

    /**
     * The model a player wears: your own active back setting, the built-in or shared
     * cosmetic from another player's synced cape, or none.
     */
    public static @Nullable CosmeticModel forPlayer(@Nullable UUID uuid, @Nullable String name) {
        if (name == null || name.isEmpty()) return null;
        Minecraft mc = Minecraft.getInstance();
        // Your own player is matched by name, ignoring case, and reads the config directly, so a
        // change shows without waiting for sync.
        if (mc.player != null && mc.player.getGameProfile().name().equalsIgnoreCase(name)) {
            return byKey(CapesConfig.getActiveBack());
        }
        SharedCape link = CapeSyncClient.of(uuid, name);
        if (link != null && !link.back().isEmpty()) {
            String b = link.back();
            // Another player's local cosmetic name is never resolved; only built-in keys and
            // hashes are, anything else draws nothing.
            return isBuiltIn(b)
                    ? builtIn(b.substring(BUILT_IN_PREFIX.length()))
                    : isHash(b) ? shared(b) : null;
        }
        return null;
    }

    /**
     * The back key others get to see: built-in keys as they are, a local cosmetic as
     * its published hash, or empty when there is none.
     */
    public static String sharedBackKey() {
        String key = CapesConfig.getActiveBack();
        if (key.isEmpty()) return "";
        if (isBuiltIn(key)) return key;
        String bundle = CapeSyncHttp.publishedCosmetic(key);
        // An unpublished local cosmetic yields "", so others see no back cosmetic.
        return bundle == null ? "" : bundle;
    }

    /** The bundled cosmetic, parsed like any other cosmetic; {@code null} if unknown or broken. */
    public static @Nullable CosmeticModel builtIn(String id) {
        if (!BUILT_IN.contains(id)) return null;
        String key = BUILT_IN_PREFIX + id;
        CosmeticModel model = models.get(key);
        // A cached failure returns null at once, so a broken cosmetic is parsed and logged only
        // once rather than on every lookup.
        if (model != null || failed.contains(key)) return model;
        try {
            model = register(key, CosmeticBundle.parse(builtInZip(id)));
            models.put(key, model);
            return model;
        } catch (IOException | RuntimeException e) {
            failed.add(key);
            CapesLog.warn("Built-in cosmetic '{}' could not be loaded: {}", id, e.toString());
            return null;
        }
    }

    /** The bundled cosmetic's resource files packed as a zip bundle, cached after the first call. */
    public static byte[] builtInZip(String id) throws IOException {
        byte[] zip = builtInZips.get(id);
        if (zip != null) return zip;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (String file : List.of("cosmetic.json", "model.json", "texture.png", "animation.json")) {
                byte[] bytes = resource("cosmetics/" + id + "/" + file);
                if (bytes == null) {
                    // animation.json is optional; the other three files are required.
                    if (file.equals("animation.json")) continue;
                    throw new IOException(file + " missing for built-in cosmetic " + id);
                }
                zos.putNextEntry(new ZipEntry(file));
                zos.write(bytes);
                zos.closeEntry();
            }
        }
        // Cached only once every entry is written; a missing file throws before anything is
        // stored.
        builtInZips.put(id, zip = out.toByteArray());
        return zip;
    }

    private static @Nullable byte[] resource(String path) throws IOException {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                .getResource(Identifier.fromNamespaceAndPath("capesmod", path));
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().open()) {
            return in.readAllBytes();
        }
    }

    /** The model of a locally stored cosmetic, or {@code null} if it is missing or broken. */
    public static @Nullable CosmeticModel local(String name) {
        // The "local:" prefix keeps local names apart from hashes and "b:" keys in the shared
        // caches. A local name made of 64 lowercase hex characters is never reached, since byKey
        // tests for a hash first.
        String key = "local:" + name;
        CosmeticModel model = models.get(key);
        if (model != null || failed.contains(key)) return model;
        byte[] zip = CapesConfig.readCosmetic(name);
        if (zip == null) {
            failed.add(key);
            return null;
        }
        try {
            model = register(key, CosmeticBundle.parse(zip));
            models.put(key, model);
            return model;
        } catch (IOException | RuntimeException e) {
            failed.add(key);
            CapesLog.warn("Cosmetic '{}' could not be loaded: {}", name, e.toString());
            return null;
        }
    }

    /** Drops a local cosmetic's cached model and failure, so it is loaded again. */
    public static void forgetLocal(String name) {
        models.remove("local:" + name);
        failed.remove("local:" + name);
    }

    /** The model of a shared cosmetic; {@code null} until its bundle has been downloaded and parsed. */
    public static @Nullable CosmeticModel shared(String hash) {
        CosmeticModel model = models.get(hash);
        // add returns false while a download of this hash is already running, so only one request
        // is ever in flight per hash and callers get null until it finishes.
        if (model != null || failed.contains(hash) || !loading.add(hash)) return model;
        // The future may complete on any thread, so parsing and texture registration are moved
        // onto the client thread.
        CapeSyncHttp.loadSharedCosmetic(hash).thenAccept(zip -> Minecraft.getInstance().execute(() -> {
            try {
                if (zip == null) {
                    failed.add(hash);
                } else {
                    models.put(hash, register(hash, CosmeticBundle.parse(zip)));
                }
            } catch (IOException | RuntimeException e) {
                failed.add(hash);
                CapesLog.warn("Shared cosmetic {} could not be loaded: {}", hash.substring(0, 8), e.toString());
            } finally {
                // Cleared only after models or failed is set, so a later call sees the outcome
                // instead of starting a second download. A failed hash stays failed; forgetLocal
                // clears only local keys.
                loading.remove(hash);
            }
        }));
        return null;
    }

    /** The display name from a bundle's metadata, or {@code null} if it does not parse. */
    public static @Nullable String describe(byte[] zip) {
        try {
            return CosmeticBundle.parse(zip).meta().name();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Why a chosen file is not shareable, or {@code ""} when it parses cleanly. */
    public static String problemWith(byte[] zip) {
        try {
            CosmeticBundle.parse(zip);
        } catch (IOException | RuntimeException e) {
            // Some exceptions have no message, so the type name is shown instead.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return "";
    }

    private static CosmeticModel register(String key, CosmeticBundle bundle) throws IOException {
        NativeImage image = NativeImage.read(bundle.texture());
        try {
            CosmeticBundle.checkTexture(image.getWidth(), image.getHeight(),
                    bundle.textureWidth(), bundle.textureHeight());
        } catch (IOException e) {
            // The image is closed here only on rejection; once accepted it is handed to
            // registerTexture.
            image.close();
            throw e;
        }
        // ':' is not allowed in a resource path, e.g. "b:feather_wings" becomes
        // "cosmetic_b_feather_wings".
        Identifier id = CapeManager.registerTexture("cosmetic_" + key.replace(':', '_'), image);
        return CosmeticModel.build(bundle, id);
    }
}
