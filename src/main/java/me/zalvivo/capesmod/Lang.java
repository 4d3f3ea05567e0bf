/*
 * Resolves translation keys either through the game's own translation or through the mod's bundled
 * JSON language files when the config forces a language. Each file is read from the classpath and
 * cached per language code. text falls back to Component.translatable whenever AUTO is chosen or
 * the forced file lacks the key, and raw flattens that result to a plain string.
 */
package me.zalvivo.capesmod;

import static me.zalvivo.capesmod.CapesModClient.MOD_ID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.zalvivo.capesmod.config.CapesConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class Lang {

	public enum Choice {
		AUTO(null),
		ENGLISH("en_us"),
		ITALIAN("it_it");

		private final String file;

		Choice(String file) {
			this.file = file;
		}

		/**
		 * Cycles by ordinal, AUTO to ENGLISH to ITALIAN and back to AUTO, so reordering the
		 * constants changes the cycle.
		 */
		public Choice next() {
			Choice[] all = values();
			return all[(ordinal() + 1) % all.length];
		}

		public String labelKey() {
			return switch (this) {
				case AUTO -> "capesmod.language.auto";
				case ENGLISH -> "capesmod.language.english";
				case ITALIAN -> "capesmod.language.italian";
			};
		}
	}

	/**
	 * Language code to key to pattern; computeIfAbsent reads each file at most once, and a missing
	 * or unreadable file caches an empty map, so later lookups go straight to the game's
	 * translation without retrying.
	 */
	private static final Map<String, Map<String, String>> FILES = new ConcurrentHashMap<>();

	private Lang() {
	}

	public static MutableComponent text(String key, Object... args) {
		Choice choice = CapesConfig.getLanguage();
		if (choice != Choice.AUTO) {
			String pattern = load(choice.file).get(key);
			if (pattern != null) return Component.literal(fill(pattern, args));
		}
		return Component.translatable(key, args);
	}

	public static String raw(String key, Object... args) {
		return text(key, args).getString();
	}

	private static String fill(String pattern, Object... args) {
		if (args.length == 0) return pattern;
		// A Component argument is formatted as its text, as the game's translation does.
		Object[] shown = args.clone();
		for (int i = 0; i < shown.length; i++) {
			if (shown[i] instanceof Component component) shown[i] = component.getString();
		}
		try {
			// Uses Java format specifiers, so "Hello %s" with "Bob" gives "Hello Bob"; a malformed
			// pattern or mismatched arguments return the pattern unformatted instead of throwing.
			return String.format(pattern, shown);
		} catch (RuntimeException malformed) {
			return pattern;
		}
	}

	private static Map<String, String> load(String code) {
		return FILES.computeIfAbsent(code, key -> {
			Map<String, String> strings = new ConcurrentHashMap<>();
			try (InputStream in = Lang.class.getResourceAsStream("/assets/" + MOD_ID + "/lang/" + key + ".json")) {
				if (in != null) {
					JsonObject file = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
							.getAsJsonObject();
					// getAsString throws for a non-primitive value, which ends the read in the
					// catch below while keeping entries already stored.
					for (String entry : file.keySet()) strings.put(entry, file.get(entry).getAsString());
				}
			} catch (Exception failure) {
				CapesLog.warn("Language file '{}' could not be read: {}", key, failure.toString());
			}
			return strings;
		});
	}
}
