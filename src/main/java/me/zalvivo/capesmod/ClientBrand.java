/*
 * Identifies the launching third-party client once, at class load. It checks system property
 * prefixes first, then loaded mod ids, and falls back to an empty string. nameShift returns a 5.0
 * offset only when both this client and the given brand are "lunar".
 */
package me.zalvivo.capesmod;

import net.fabricmc.loader.api.FabricLoader;

public final class ClientBrand {
	public static final String LOCAL = detect();

	private static final float LUNAR_SHIFT = 5.0f;

	private ClientBrand() {
	}

	private static String detect() {
		try {
			for (String key : System.getProperties().stringPropertyNames()) {
				if (key.startsWith("ichor.") || key.startsWith("lunar.")) return "lunar";
			}
			FabricLoader fabric = FabricLoader.getInstance();
			if (fabric.isModLoaded("dawn")) return "dawn";
			if (fabric.isModLoaded("feather")) return "feather";
			if (fabric.isModLoaded("labymod")) return "labymod";
		} catch (RuntimeException ignored) {
		}
		// Reached both when nothing matches and when a RuntimeException interrupts detection.
		return "";
	}

	public static float nameShift(String brand) {
		// A null or any other brand yields 0.0, as does any local brand other than "lunar".
		return "lunar".equals(LOCAL) && "lunar".equals(brand) ? LUNAR_SHIFT : 0.0f;
	}
}
