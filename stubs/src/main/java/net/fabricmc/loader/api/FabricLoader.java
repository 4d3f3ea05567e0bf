package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for Fabric Loader: reads every fabric.mod.json on the class path (id, version,
 * entrypoints, mixin configs) and gives the game and config folders (the game folder is set by
 * the launcher's --gameDir, default run/).
 */
public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;
    private final Map<String, JsonObject> mods = new LinkedHashMap<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (var in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                    mods.put(mod.get("id").getAsString(), mod);
                }
            }
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Set up by the launcher before anything asks for the loader. */
    public static synchronized void init(Path gameDir) {
        instance = new FabricLoader(gameDir.toAbsolutePath());
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) init(Path.of(System.getProperty("fabric.gameDir", "run")));
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /**
     * Only ids from a fabric.mod.json on the class path count; Fabric Loader also reports built-in
     * ids such as minecraft, java and fabricloader.
     */
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject mod = mods.get(id);
        if (mod == null) return Optional.empty();
        String version = mod.get("version").getAsString();
        ModMetadata meta = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return () -> version;
            }
        };
        return Optional.of(() -> meta);
    }

    /** The mixin configs the mods name. */
    public List<String> mixinConfigs() {
        List<String> out = new ArrayList<>();
        for (JsonObject mod : mods.values()) {
            if (mod.has("mixins")) for (JsonElement e : mod.getAsJsonArray("mixins")) {
                // An object entry's environment is ignored, so every config is listed; Fabric
                // Loader applies one only in the environment it names.
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        return out;
    }

    /** Creates every entrypoint of a kind ("main", "client"), in mod order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods.values()) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) continue;
            JsonArray list = mod.getAsJsonObject("entrypoints").getAsJsonArray(key);
            for (JsonElement e : list) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    // Each name is made with its no-argument constructor; Fabric's default adapter
                    // also takes Class::field and Class::method forms.
                    out.add(type.cast(Class.forName(name, true, FabricLoader.class.getClassLoader())
                            .getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Could not create entrypoint " + name, ex);
                }
            }
        }
        return out;
    }
}
