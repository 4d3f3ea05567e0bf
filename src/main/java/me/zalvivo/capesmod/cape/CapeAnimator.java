/*
 * Animates capes by advancing one frame every second tick that an animation is processed, keyed by
 * the cape's base texture id. Each animation first tries to share one DynamicTexture whose pixels
 * are overwritten and re-uploaded per frame. If that cannot be set up or an upload fails, it
 * registers one texture per frame and changes which id current returns. current maps a base id to
 * the id to draw and stamps the animation as seen; tickAll skips animations not seen for more than
 * 20 ticks. A throw while ticking removes and disposes that animation.
 */
package me.zalvivo.capesmod.cape;

import static me.zalvivo.capesmod.CapesModClient.MOD_ID;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CapeAnimator {

	private static final int TICKS_PER_FRAME = 2;

	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private static final Map<Identifier, Animation> animations = new ConcurrentHashMap<>();

	/**
	 * Incremented once per tickAll call; seen stamps are compared against it.
	 */
	private static long ticks;

	private static final int SEEN_TICKS = 20;

	private CapeAnimator() {
	}

	public static Identifier register(String digest, NativeImage[] frames) {
		// Replacing an existing animation for the same digest first disposes it, so its textures
		// are released before the new one takes the id.
		forget(CapeManager.textureId(digest));
		Animation animation = new Animation(digest, frames);
		animations.put(animation.base, animation);
		LOGGER.info("Animated cape {}: {} frames, {} texture", digest, frames.length, animation.strategy());
		return animation.base;
	}

	public static Identifier current(Identifier id) {
		if (id == null) return null;
		Animation animation = animations.get(id);
		// Ids without an animation pass through unchanged.
		if (animation == null) return id;
		animation.seen = ticks;
		return animation.current;
	}

	public static void forget(Identifier id) {
		Animation animation = animations.remove(id);
		if (animation != null) animation.dispose();
	}

	public static void tickAll() {
		ticks++;

		for (Animation animation : animations.values()) {
			// Example: seen at tick 100, the animation still advances at tick 120 but is skipped
			// from tick 121 until current() stamps it again.
			if (ticks - animation.seen > SEEN_TICKS) continue;
			try {
				animation.tick();
			} catch (Throwable ignored) {
				forget(animation.base);
			}
		}
	}

	private static final class Animation {

		private final String digest;
		private final NativeImage[] frames;
		private final Identifier base;
		private DynamicTexture texture;
		private Identifier[] perFrame;
		private volatile Identifier current;
		private int index;
		private int tickCounter;
		private volatile long seen;

		private Animation(String digest, NativeImage[] frames) {
			this.digest = digest;
			this.frames = frames;
			this.base = CapeManager.textureId(digest);
			this.current = base;
			if (!openShared()) fallbackToPerFrame();
		}

		private void tick() {
			// Single-frame animations never advance; skipped ticks do not count towards the
			// two-tick frame step.
			if (frames.length < 2 || ++tickCounter < TICKS_PER_FRAME) return;
			tickCounter = 0;
			index = (index + 1) % frames.length;
			if (perFrame != null) {
				current = perFrame[index];
			} else if (!uploadCurrentFrame()) {
				fallbackToPerFrame();
			}
		}

		private boolean openShared() {
			NativeImage backing;
			try {
				// A separate copy of frame 0 backs the shared texture, because later frame copies
				// write into it and would otherwise overwrite frames[0].
				backing = new NativeImage(frames[0].getWidth(), frames[0].getHeight(), true);
				backing.copyFrom(frames[0]);
			} catch (Throwable failed) {
				return false;
			}

			try {
				DynamicTexture dynamic = new DynamicTexture(() -> MOD_ID + "/" + digest, backing);
				CapeManager.registerTexture(digest, dynamic);
				texture = dynamic;
				return true;
			} catch (Throwable failed) {
				// Registration failed, so nothing owns the backing image and it is closed here.
				backing.close();
				return false;
			}
		}

		private boolean uploadCurrentFrame() {
			DynamicTexture dynamic = texture;
			if (dynamic == null) return false;
			try {
				NativeImage pixels = dynamic.getPixels();
				if (pixels == null || dynamic.getTexture() == null) return false;
				pixels.copyFrom(frames[index]);
				dynamic.upload();
				return true;
			} catch (Throwable failed) {
				return false;
			}
		}

		private String strategy() {
			return perFrame == null ? "shared" : "per-frame";
		}

		private void fallbackToPerFrame() {
			LOGGER.warn("Animated cape {} cannot share one texture; using {} per-frame textures instead", digest, frames.length);
			Identifier[] ids = new Identifier[frames.length];
			for (int i = 0; i < frames.length; i++) {
				ids[i] = CapeManager.registerTexture(digest + "/frame" + i, frames[i]);
			}
			perFrame = ids;
			// Taking the frame at the current index keeps the animation's position across the
			// switch.
			current = ids[index];

			// The shared texture registered under the base id is released only after the per-frame
			// ids exist.
			if (texture != null) {
				Minecraft.getInstance().getTextureManager().release(base);
				texture = null;
			}
		}

		private void dispose() {
			TextureManager textures = Minecraft.getInstance().getTextureManager();
			// In per-frame mode only the registered ids are released; in shared mode the frames
			// are still held here and are closed directly.
			if (perFrame != null) {
				for (Identifier id : perFrame) textures.release(id);
				perFrame = null;
			} else {
				for (NativeImage frame : frames) frame.close();
			}
			if (texture != null) {
				textures.release(base);
				texture = null;
			}
		}
	}
}
