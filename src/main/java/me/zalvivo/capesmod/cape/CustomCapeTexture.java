package me.zalvivo.capesmod.cape;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.zalvivo.capesmod.config.CapesConfig;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/** The capes of the local library as textures, read from disk once each. */
public final class CustomCapeTexture {

	/** By library id. */
	private static final Map<String, CapeManager.Load> loads = new ConcurrentHashMap<>();

	private CustomCapeTexture() {
	}

	/** The texture of a library cape, or null while it is read (or when it cannot be). */
	@Nullable
	public static Identifier getOrRegister(String customId) {
		if (customId == null || customId.isEmpty()) return null;
		return CapeManager.load(loads, customId, "custom/" + customId, true,
				() -> CompletableFuture.supplyAsync(() -> CapeManager.frames(CapesConfig.readCustomCape(customId)),
						Util.backgroundExecutor()));
	}

	/** Drops and releases the texture of a library cape, so its id can hold another one. */
	public static void invalidate(String customId) {
		CapeManager.Load load = customId == null ? null : loads.remove(customId);
		Identifier id = load == null ? null : load.id;
		if (id != null) CapeManager.free(id);
	}
}
