package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's Language: the game's own language is en_us; its strings come from
 * every assets/&lt;namespace&gt;/lang/en_us.json on the class path (the game's own file among them).
 */
public final class Language {
    private static volatile Language instance;
    private final Map<String, String> strings = new HashMap<>();

    private Language() {
        try {
            ClassLoader loader = Language.class.getClassLoader();
            // Every namespace's en_us.json: the stand-in game's own strings and each mod's.
            for (String ns : namespaces(loader)) {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (var in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        // The first file to define a key keeps it. The game's client language lets
                        // later resource packs override earlier ones.
                        for (String key : json.keySet()) strings.putIfAbsent(key, json.get(key).getAsString());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("language files unreadable", e);
        }
    }

    private static Iterable<String> namespaces(ClassLoader loader) throws java.io.IOException {
        java.util.Set<String> found = new java.util.LinkedHashSet<>();
        found.add("minecraft");
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (var in = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                found.add(JsonParser.parseReader(in).getAsJsonObject().get("id").getAsString());
            }
        }
        return found;
    }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language();
            }
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }
}
