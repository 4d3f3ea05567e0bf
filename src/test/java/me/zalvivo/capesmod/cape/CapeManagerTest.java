/*
 * Runs the cape-choosing code against a loopback HTTP server that serves a snapshot and two cape
 * images, then checks which texture each player is given. Setup builds a client for the player
 * "Me", loads the settings, points the sync URL at the server and ticks until the snapshot is in;
 * teardown stops the server and puts the old URL back. The snapshot gives "other" and "pest" the
 * LEFT cape and blocks the look computed from TOP, so shared, blocked-player and blocked-look
 * cases can be told apart. All tests share the static client, settings and server.
 */
package me.zalvivo.capesmod.cape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.BlockedPlayers;
import me.zalvivo.capesmod.sync.CapeSyncHttp;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Which cape each player is drawn with, through a sync service served here on loopback. */
class CapeManagerTest {

	/**
	 * The client's User is built with this id, and the own-cape test resolves for the same id.
	 */
	private static final UUID ME = UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100");

	/** Front face bright on its left half / its top half: looks far apart. */
	private static final byte[] LEFT = cape(true);
	/**
	 * Both arrays hold PNG bytes made once when the class loads: LEFT is the cape shared by
	 * "other" and "pest", and TOP supplies the blocked look.
	 */
	private static final byte[] TOP = cape(false);

	/**
	 * Shared by every test: started in start and stopped in stop.
	 */
	private static HttpServer server;
	private static Minecraft minecraft;
	/**
	 * The sync URL from the settings before the tests changed it, restored in stop so the saved
	 * setting does not keep the loopback port.
	 */
	private static String syncApiUrl;

	@BeforeAll
	static void start() throws IOException {
		// A temporary game folder is used only when none is given, so the settings the tests write
		// go to a throwaway place.
		if (System.getProperty("fabric.gameDir") == null) {
			System.setProperty("fabric.gameDir", Files.createTempDirectory("capes").toString());
		}
		// Made first: the later steps tick this client and ask its texture manager.
		minecraft = new Minecraft(new User("Me", ME, "token"));
		CapesConfig.load();

		// TOP's look, taken from the decoded image, goes on the snapshot's blocked list and LEFT's
		// does not, so only TOP is withheld.
		String look = CapeImageUtil.look(NativeImage.read(TOP));
		// Both players carry the same cape id, LEFT's hash, so "pest" differs only in being
		// blocked later by a test.
		String snapshot = "{\"capes\":{\"other\":{\"kind\":\"CUSTOM\",\"capeId\":\"" + CapeSyncHttp.sha256Hex(LEFT)
				+ "\"},\"pest\":{\"kind\":\"CUSTOM\",\"capeId\":\"" + CapeSyncHttp.sha256Hex(LEFT)
				+ "\"}},\"blockedLooks\":[\"" + look + "\"]}";
		// Each request path maps to a body: the snapshot, plus each cape under /cape/ and its
		// hash. Any other path gets 404.
		Map<String, byte[]> files = Map.of(
				"/snapshot", snapshot.getBytes(StandardCharsets.UTF_8),
				"/cape/" + CapeSyncHttp.sha256Hex(LEFT), LEFT,
				"/cape/" + CapeSyncHttp.sha256Hex(TOP), TOP);
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// URL is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends no body, as the 404 needs; otherwise the exact length is
			// declared before the write.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		syncApiUrl = CapesConfig.getSyncApiUrl();
		CapesConfig.setSyncApiUrl("http://127.0.0.1:" + server.getAddress().getPort());
		// Starts fetching the snapshot. lookup gives null until it has arrived, so await ticks
		// until "other" is known and every test starts with the sync data loaded.
		CapeSyncHttp.refresh(null);
		await(() -> CapeSyncHttp.lookup("other"));
	}

	@AfterAll
	static void stop() {
		// A delay of 0 stops the server at once.
		server.stop(0);
		CapesConfig.setSyncApiUrl(syncApiUrl);
	}

	@Test
	void ownCustomCapeIsRegisteredWithTheGameWingsAndFreedWhenDeleted() throws IOException {
		// The returned id is made active and the mode set to CUSTOM before the cape is resolved.
		String id = CapesConfig.importCustomCape(LEFT);
		CapesConfig.setActiveCustomCapeId(id);
		CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);

		// Resolution can finish on a later tick, hence await; the identifier it yields must then
		// be known to the texture manager.
		Identifier cape = await(() -> CapeManager.resolveCapeOverride(ME, "Me", true, true));
		assertNotNull(minecraft.getTextureManager().getTexture(cape));
		// The picture has nothing in the wing area, so the game's elytra goes under it.
		assertTrue(CapeManager.wingsArePlain(cape));

		// Deleting the cape from the settings and invalidating its texture are two steps; after
		// both, the texture is gone and getOrRegister has nothing to register.
		CapesConfig.deleteCustomCape(id);
		CustomCapeTexture.invalidate(id);
		assertNull(minecraft.getTextureManager().getTexture(cape));
		assertNull(CustomCapeTexture.getOrRegister(id));
	}

	@Test
	void sharedCapeIsDrawnOnOthersButNotOnABlockedPlayer() {
		// The snapshot keys the name in lower case, and the lookup still finds it for "Other".
		Identifier cape = await(() -> CapeManager.resolveCapeOverride(UUID.randomUUID(), "Other", false, true));
		assertNotNull(minecraft.getTextureManager().getTexture(cape));

		// Pest has the same shared cape as Other, so the null below comes from the block alone.
		BlockedPlayers.block("Pest", null);
		assertNull(CapeManager.resolveCapeOverride(UUID.randomUUID(), "Pest", false, true));
	}

	@Test
	void aCapeWhoseLookIsBlockedIsWithheldEvenFromReview() {
		String hash = CapeSyncHttp.sha256Hex(TOP);
		// Polls until the cape is either marked blocked or handed out for review; returning hash
		// gives await a non-null value in the blocked case.
		await(() -> SharedCapeTexture.wasBlocked(hash) ? hash : SharedCapeTexture.getOrRequestForReview(hash));
		assertTrue(SharedCapeTexture.wasBlocked(hash));
		// Once the cape is blocked, a review request yields null instead of the image.
		assertNull(SharedCapeTexture.getOrRequestForReview(hash));
	}

	@Test
	void generatorPreviewOfAStripIsAnAnimation() {
		// A 64x96 strip is three 64x32 frames stacked. Each row's blue is (y / 32 + 1) * 0x40, so
		// frame 0 is 0x40, frame 1 is 0x80 and frame 2 is 0xC0, all opaque.
		BufferedImage strip = new BufferedImage(64, 96, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 64; x++) strip.setRGB(x, y, 0xFF000000 | (y / 32 + 1) * 0x40);
		}
		Identifier preview = CapeManager.registerNormalizedTexture("generator_preview", png(strip));

		// Pixel 5,5 lies inside the frame on show, so its colour tells which frame that is.
		int first = pixel(CapeAnimator.current(preview));
		// Two rounds of current, then tickAll; the assertion needs only that the frame moved, not
		// which frame it reached.
		for (int tick = 0; tick < 2; tick++) {
			CapeAnimator.current(preview);
			CapeAnimator.tickAll();
		}
		assertNotEquals(first, pixel(CapeAnimator.current(preview)));
		// The name given to registerNormalizedTexture maps back to the same identifier.
		assertEquals(preview, CapeManager.textureId("generator_preview"));
	}

	@Test
	void aStripWithArtBesideTheWingsInALaterFrameIsNoCape() throws IOException {
		// Two 64x32 sheets stacked; the second has art right of the wings, where a cape has none.
		BufferedImage strip = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		// One pixel in the first sheet; 50,40 is column 50, row 8 of the second sheet (40 - 32).
		strip.setRGB(2, 2, 0xFFFFFFFF);
		strip.setRGB(50, 40, 0xFFFFFFFF);
		assertFalse(CapeGenerator.inspect(png(strip)).cape());
	}

	private static int pixel(Identifier texture) {
		// Reads the drawn texture's pixel buffer at 5,5; the cast expects a DynamicTexture.
		return ((DynamicTexture) minecraft.getTextureManager().getTexture(texture)).getPixels().getPixel(5, 5);
	}

	/** Runs client ticks until the answer is there, for at most ten seconds. */
	private static <T> T await(Supplier<T> answer) {
		// 10 000 ms deadline. Each round ticks the client so pending work can land, asks, and
		// sleeps 10 ms; an interrupt fails the test.
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end) {
			minecraft.tick();
			T value = answer.get();
			if (value != null) return value;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no answer in time");
	}

	/** A 64x32 cape whose front face is bright on its left columns, or on its top rows. */
	private static byte[] cape(boolean left) {
		// Only columns 1-10 and rows 1-16 are painted, and the rest stays transparent. x < 6 makes
		// columns 1-5 white for LEFT, and y < 9 makes rows 1-8 white for TOP; the other painted
		// pixels are black.
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
		for (int y = 1; y < 17; y++) {
			for (int x = 1; x < 11; x++) {
				boolean bright = left ? x < 6 : y < 9;
				image.setRGB(x, y, bright ? 0xFFFFFFFF : 0xFF000000);
			}
		}
		return png(image);
	}

	private static byte[] png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The PNG is encoded in memory, and any IOException fails the test.
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
