package me.zalvivo.capesmod.cape;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.Notices;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Shared custom capes from the web service as textures, by their sha256. A cape whose look is
 * blocked on the service is never registered, and one on this client's block list is not worn.
 */
public final class SharedCapeTexture {

	private static final Map<String, CapeManager.Load> loads = new ConcurrentHashMap<>();

	/** Capes withheld as blocked. */
	private static final Set<String> blocked = ConcurrentHashMap.newKeySet();

	private SharedCapeTexture() {
	}

	/** The shared cape to wear or show, or null until it is downloaded (or when it is withheld). */
	@Nullable
	public static Identifier getOrRequest(String sha256) {
		if (sha256 == null || sha256.isEmpty()) return null;
		if (CapesConfig.isCapeBlocked(Notices.blockKey("CUSTOM", sha256))) {
			blocked.add(sha256);
			return null;
		}
		return load(sha256);
	}

	/** The same for staff judging it: capes pending or on a block list are shown too. */
	@Nullable
	public static Identifier getOrRequestForReview(String sha256) {
		if (sha256 == null || sha256.isEmpty()) return null;
		return load(sha256);
	}

	/** Whether the cape was withheld as blocked. */
	public static boolean wasBlocked(String sha256) {
		return sha256 != null && blocked.contains(sha256);
	}

	/** The sha256 a library cape is shared under, without any network. */
	@Nullable
	public static String hashOfCustomCape(String customId) {
		return CapeSyncHttp.hashOfCustomCape(customId);
	}

	@Nullable
	private static Identifier load(String sha256) {
		return CapeManager.load(loads, sha256, "shared/" + sha256, true,
				() -> CapeSyncHttp.loadSharedCape(sha256).thenApplyAsync(png -> framesUnlessBlocked(sha256, png),
						Util.backgroundExecutor()));
	}

	/** The cape's sheets, or null when it is no picture or its look is blocked. */
	private static NativeImage @Nullable [] framesUnlessBlocked(String sha256, byte @Nullable [] png) {
		if (png == null) return null;
		NativeImage image;
		try {
			image = NativeImage.read(png);
		} catch (IOException | RuntimeException unreadable) {
			return null;
		}
		// Measured on the picture as uploaded, as the upload measures it.
		if (CapeSyncHttp.lookIsBlocked(CapeImageUtil.look(image))) {
			image.close();
			blocked.add(sha256);
			CapesLog.detail("Shared cape {} withheld: its look is blocked", sha256);
			return null;
		}
		return CapeManager.frames(image);
	}
}
