package me.zalvivo.capesmod.cape;

import static me.zalvivo.capesmod.CapesModClient.MOD_ID;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.BlockedPlayers;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.Notices;
import me.zalvivo.capesmod.sync.SharedCape;
import me.zalvivo.capesmod.sync.SkinChanger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's textures by name, and the cape drawn on each player. Everything a frame asks of it is
 * cheap: a download starts once, runs in the background and is registered on the client thread;
 * until then the answer is null.
 */
public final class CapeManager {

	/** The game's elytra, worn under a cape whose wings have no art of their own. */
	public static final Identifier VANILLA_WINGS = Identifier.withDefaultNamespace("textures/entity/equipment/wings/elytra.png");

	private static final String OPTIFINE_CAPES = "http://s.optifine.net/capes/";
	private static final String MOJANG_TEXTURES = "http://textures.minecraft.net/texture/";

	/** The same limit the shared upload fits frames to. */
	private static final int MAX_LONG_EDGE = 8192;

	private static final HttpClient CLIENT = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(5))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/** Cape textures without wing art of their own: a cape's id and the ids of its frames. */
	private static final Set<Identifier> plainWings = ConcurrentHashMap.newKeySet();

	/** OptiFine capes by lower-case player name. */
	private static final Map<String, Load> optifine = new ConcurrentHashMap<>();
	/** Textures of Mojang's texture server by hash. */
	private static final Map<String, Load> mojang = new ConcurrentHashMap<>();

	/** The texture hash of the account's worn Mojang cape: null until the profile answered, "" for none. */
	private static volatile String ownCape;
	private static final AtomicBoolean ownAsked = new AtomicBoolean();

	/** The last decision written to the log per player, so only changes are written. */
	private static final Map<String, String> logged = new ConcurrentHashMap<>();

	private CapeManager() {
	}

	/** A texture made in the background: its id once registered, and whether an answer came. */
	static final class Load {
		volatile @Nullable Identifier id;
		volatile boolean answered;
	}

	/** What a player is given, and why, for the log. */
	private record Choice(String why, @Nullable Identifier cape) {
	}

	// ---- Textures by name -------------------------------------------------------------

	/** The id a name is registered under: this mod's namespace, the name made a valid path. */
	public static Identifier textureId(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		StringBuilder path = new StringBuilder(lower.length());
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			boolean allowed = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.' || c == '_' || c == '-';
			path.append(allowed ? c : '_');
		}
		return Identifier.fromNamespaceAndPath(MOD_ID, path.toString());
	}

	/** Registers the texture under the name, replacing (and closing) what was there. */
	public static Identifier registerTexture(String name, DynamicTexture texture) {
		Identifier id = textureId(name);
		Minecraft.getInstance().getTextureManager().register(id, texture);
		return id;
	}

	/** Registers the picture under the name; the texture owns it from here on. */
	public static Identifier registerTexture(String name, NativeImage image) {
		DynamicTexture texture;
		try {
			texture = new DynamicTexture(() -> MOD_ID + "/" + name, image);
		} catch (RuntimeException failed) {
			image.close();
			throw failed;
		}
		return registerTexture(name, texture);
	}

	/** Decodes a PNG and registers it under the name. */
	public static Identifier registerPng(String name, byte[] png) {
		try {
			return registerTexture(name, NativeImage.read(png));
		} catch (IOException unreadable) {
			throw new UncheckedIOException(unreadable);
		}
	}

	/**
	 * Registers a cape picture of any layout as cape sheets under the name: a strip of stacked
	 * frames becomes an animation (see {@link CapeAnimator#current}). Null when it is no picture.
	 */
	@Nullable
	public static Identifier registerNormalizedTexture(String name, byte[] png) {
		NativeImage[] frames = frames(png);
		return frames == null ? null : register(name, frames);
	}

	/** The cape's sheets, several for an animated strip; null when the bytes are no picture. */
	static NativeImage @Nullable [] frames(byte @Nullable [] png) {
		if (png == null || png.length == 0) return null;
		NativeImage image;
		try {
			image = NativeImage.read(png);
		} catch (IOException | RuntimeException unreadable) {
			return null;
		}
		return frames(image);
	}

	/** The sheets of a decoded cape picture, which they take over. */
	static NativeImage[] frames(NativeImage image) {
		return CapeImageUtil.fitFrames(CapeImageUtil.normalizeToFrames(image), MAX_LONG_EDGE, CapeImageUtil.MAX_TOTAL_PIXELS);
	}

	/** Registers cape sheets under the name: one texture, or an animation for several. */
	static Identifier register(String name, NativeImage[] frames) {
		Identifier id = textureId(name);
		boolean plain = !CapeImageUtil.hasWingArt(frames[0]);
		forgetWings(id);
		if (frames.length > 1) {
			CapeAnimator.register(name, frames);
		} else {
			// A name that held an animation before holds a still picture now.
			CapeAnimator.forget(id);
			registerTexture(name, frames[0]);
		}
		if (plain) {
			plainWings.add(id);
			// The animator may fall back to one texture per frame, named after the cape.
			for (int i = 0; i < frames.length && frames.length > 1; i++) {
				plainWings.add(textureId(name + "/frame" + i));
			}
		}
		return id;
	}

	/** Releases a cape registered here, with its animation and frames. */
	static void free(Identifier id) {
		CapeAnimator.forget(id);
		Minecraft.getInstance().getTextureManager().release(id);
		forgetWings(id);
	}

	private static void forgetWings(Identifier id) {
		String frames = id.getPath() + "/frame";
		plainWings.removeIf(known -> known.equals(id)
				|| known.getNamespace().equals(id.getNamespace()) && known.getPath().startsWith(frames));
	}

	/** Whether the cape has no wing art of its own, so the game's elytra is worn under it. */
	public static boolean wingsArePlain(@Nullable Identifier cape) {
		return cape != null && plainWings.contains(cape);
	}

	// ---- Textures made in the background ----------------------------------------------

	/**
	 * The texture kept in the cache under the key, started by the first ask that may fetch: the
	 * sheets are made off the client thread (null: there is none) and registered on it under the
	 * name, unless the key was dropped meanwhile. Animated capes answer their current frame.
	 */
	@Nullable
	static Identifier load(Map<String, Load> cache, String key, String name, boolean fetch,
			Supplier<CompletableFuture<NativeImage @Nullable []>> make) {
		Load load = cache.get(key);
		if (load == null) {
			if (!fetch) return null;
			Load fresh = new Load();
			load = cache.putIfAbsent(key, fresh);
			if (load == null) {
				load = fresh;
				start(cache, key, name, fresh, make);
			}
		}
		Identifier id = load.id;
		return id == null ? null : CapeAnimator.current(id);
	}

	private static void start(Map<String, Load> cache, String key, String name, Load load,
			Supplier<CompletableFuture<NativeImage @Nullable []>> make) {
		CompletableFuture<NativeImage @Nullable []> made;
		try {
			made = make.get();
		} catch (RuntimeException failed) {
			made = CompletableFuture.failedFuture(failed);
		}
		made.whenComplete((frames, failure) -> Minecraft.getInstance().execute(() -> {
			if (cache.get(key) != load) {
				// Dropped or refreshed meanwhile: the answer belongs to nobody.
				if (frames != null) for (NativeImage frame : frames) frame.close();
				return;
			}
			if (failure != null) {
				CapesLog.detailWarn("Cape {} could not be loaded: {}", name, failure.toString());
			} else if (frames != null) {
				try {
					load.id = register(name, frames);
				} catch (RuntimeException failed) {
					CapesLog.warn("Cape {} could not be registered: {}", name, failed.toString());
				}
			}
			load.answered = true;
		}));
	}

	/** The picture at the address, as cape sheets; null when the server has none. */
	private static CompletableFuture<NativeImage @Nullable []> download(String address) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(address))
				.timeout(Duration.ofSeconds(10))
				.header("User-Agent", "CapesMod/" + CapesModClient.VERSION)
				.GET()
				.build();
		return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
			if (response.statusCode() != 200) {
				// 404 is the usual "no cape here".
				CapesLog.detail("{} answered {}", address, response.statusCode());
				return null;
			}
			return frames(response.body());
		});
	}

	/** The OptiFine cape of a name, from OptiFine's cape server; null while loading or when there is none. */
	@Nullable
	public static Identifier cachedOptifineCape(String playerName, boolean fetch) {
		if (playerName == null || playerName.isBlank()) return null;
		String key = playerName.toLowerCase(Locale.ROOT);
		return load(optifine, key, "optifine/" + key, fetch,
				() -> download(OPTIFINE_CAPES + URLEncoder.encode(playerName, StandardCharsets.UTF_8) + ".png"));
	}

	/** Whether OptiFine's cape server answered for this name, with a cape or without. */
	public static boolean isOptifineResolved(String playerName) {
		Load load = playerName == null ? null : optifine.get(playerName.toLowerCase(Locale.ROOT));
		return load != null && load.answered;
	}

	/** Forgets the OptiFine cape of a name and asks for it again. */
	public static void refreshOptifineCape(String playerName) {
		if (playerName == null || playerName.isBlank()) return;
		Load old = optifine.remove(playerName.toLowerCase(Locale.ROOT));
		Identifier id = old == null ? null : old.id;
		if (id != null) free(id);
		cachedOptifineCape(playerName, true);
	}

	/** The texture of one of the game's capes in {@link VanillaCapes}. */
	@Nullable
	public static Identifier cachedVanillaPreset(String presetId, boolean fetch) {
		VanillaCapes.Entry entry = VanillaCapes.byId(presetId);
		return entry == null ? null : cachedMojangTexture(entry.textureHash(), fetch);
	}

	/** A cape texture from Mojang's texture server, by its hash. */
	@Nullable
	public static Identifier cachedMojangTexture(String textureHash, boolean fetch) {
		if (textureHash == null || !textureHash.matches("[0-9a-f]{32,64}")) return null;
		return load(mojang, textureHash, "mojang/" + textureHash, fetch, () -> download(MOJANG_TEXTURES + textureHash));
	}

	/** The account's worn Mojang cape, after the account's profile has named it. */
	@Nullable
	public static Identifier ownMojangCapeTexture(boolean fetch) {
		String hash = ownCape;
		if (hash == null) {
			if (fetch && ownAsked.compareAndSet(false, true)) {
				SkinChanger.ownedCapes((result, capes) -> {
					String worn = "";
					for (SkinChanger.OwnedCape cape : capes) {
						if (cape.active()) worn = cape.texture();
					}
					// An unanswered profile counts as no cape, so it is not asked again every frame.
					ownCape = worn;
					CapesLog.detail("The account's own cape: {} ({})", worn.isEmpty() ? "none" : worn, result);
				});
			}
			return null;
		}
		return hash.isEmpty() ? null : cachedMojangTexture(hash, fetch);
	}

	/** Makes the next ask read the account's profile again: the skin changer changed the worn cape. */
	public static void forgetOwnCape() {
		ownCape = null;
		ownAsked.set(false);
	}

	// ---- The cape on each player ----------------------------------------------------------

	/**
	 * The cape to draw on a player, or null to keep the game's. Asked on every skin lookup and
	 * render-state extraction; only a targeted ask (the skin lookup) may start downloads.
	 */
	@Nullable
	public static Identifier resolveCapeOverride(UUID id, String name, boolean vanillaHasCape, boolean targeted) {
		Minecraft minecraft = Minecraft.getInstance();
		boolean own = id != null && (id.equals(minecraft.getUser().getProfileId())
				|| minecraft.player != null && id.equals(minecraft.player.getUUID()));
		Choice choice = own ? ownChoice(name, vanillaHasCape, targeted) : theirChoice(id, name, targeted);

		String who = name == null || name.isEmpty() ? String.valueOf(id) : name;
		String line = choice.why() + (choice.cape() == null ? " - nothing of ours drawn" : "");
		if (!line.equals(logged.put(who.toLowerCase(Locale.ROOT), line))) {
			CapesLog.detail("Cape of {}: {}", who, line);
		}
		return choice.cape();
	}

	private static Choice ownChoice(String name, boolean vanillaHasCape, boolean fetch) {
		return switch (CapesConfig.getMode()) {
			case AUTO -> {
				// The game's own cape comes first unless OptiFine's has priority.
				if (vanillaHasCape && !CapesConfig.isOptifinePriority()) {
					yield new Choice("auto, the game's cape", null);
				}
				yield optifineChoice("auto, the OptiFine cape", name, fetch);
			}
			case VANILLA_OWN -> vanillaHasCape
					? new Choice("own Mojang cape, the game's", null)
					: new Choice("own Mojang cape", ownMojangCapeTexture(fetch));
			case OPTIFINE -> optifineChoice("OptiFine cape", name, fetch);
			case CUSTOM -> new Choice("custom cape " + CapesConfig.getActiveCustomCapeId(),
					CustomCapeTexture.getOrRegister(CapesConfig.getActiveCustomCapeId()));
			case VANILLA_PRESET -> new Choice("preset " + CapesConfig.getVanillaPresetId(),
					cachedVanillaPreset(CapesConfig.getVanillaPresetId(), fetch));
		};
	}

	private static Choice theirChoice(UUID id, String name, boolean fetch) {
		if (BlockedPlayers.isBlocked(id, name)) return new Choice("blocked player", null);
		SharedCape shared = CapeSyncClient.of(id, name);
		if (shared == null) return new Choice("shares no cape", null);
		return switch (shared.kind()) {
			case NONE -> new Choice("shares no cape", null);
			case VANILLA_OWN -> new Choice("own Mojang cape, the game's", null);
			case OPTIFINE -> {
				// An OptiFine share names the player whose cape it is.
				String owner = shared.id().isEmpty() ? name : shared.id();
				yield optifineChoice("OptiFine cape of " + owner, owner, fetch);
			}
			case VANILLA_PRESET -> new Choice("preset " + shared.id(), cachedVanillaPreset(shared.id(), fetch));
			case CUSTOM -> {
				Identifier cape = SharedCapeTexture.getOrRequest(shared.id());
				yield new Choice((SharedCapeTexture.wasBlocked(shared.id()) ? "blocked shared cape " : "shared cape ")
						+ shared.id(), cape);
			}
		};
	}

	/** The OptiFine cape of a name, unless that cape is blocked here. */
	private static Choice optifineChoice(String why, String owner, boolean fetch) {
		if (CapesConfig.isCapeBlocked(Notices.blockKey("OPTIFINE", owner))) return new Choice(why + ", blocked", null);
		return new Choice(why, cachedOptifineCape(owner, fetch));
	}
}
