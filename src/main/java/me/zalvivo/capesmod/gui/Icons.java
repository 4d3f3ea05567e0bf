/*
 * Draws the mod's small GUI icons. It offers flair badges scaled around a fixed 9-pixel slot, item
 * icons that fall back to a plain texture when no level is loaded, and three pixel-art icons. Each
 * pixel-art icon is stored as rows of characters and painted one filled pixel per character. Every
 * method draws straight into the GuiGraphicsExtractor it is given and keeps no state between
 * calls.
 */
package me.zalvivo.capesmod.gui;

import me.zalvivo.capesmod.sync.Flair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Icon helpers: flair badges, item icons, and small pixel-art icons painted pixel by pixel.
 */
public final class Icons {
	private Icons() {
	}

	public static void badge(GuiGraphicsExtractor g, String key, int x, int y) {
		// px is used as the full texture width and height, so the whole badge texture is scaled
		// into a size-by-size square.
		int px = Flair.badgePixels(key);
		// Example: a scale of 2 gives size 18, and a scale of 0.5 gives Math.round(4.5) = 5.
		int size = Math.round(9.0F * Flair.badgeScale(key));
		// The (size - 9) / 2 offset keeps the badge centred on the 9-pixel slot at x, y. Size 18
		// shifts it 4 pixels up-left, and size 5 shifts it 2 pixels down-right because the offset
		// goes negative.
		g.blit(
			RenderPipelines.GUI_TEXTURED,
			Flair.badgeTexture(key),
			x - ((size - 9) / 2),
			y - ((size - 9) / 2),
			0.0F,
			0.0F,
			size,
			size,
			px,
			px,
			px,
			px
		);
	}

	public static void item(GuiGraphicsExtractor g, Item item, String fallbackSprite, int x, int y) {
		// A real ItemStack is rendered only while a level is loaded. Otherwise the vanilla texture
		// named textures/item/<fallbackSprite>.png is blitted at 16x16, so fallbackSprite must
		// match that file name.
		if (Minecraft.getInstance().level != null) {
			g.item(new ItemStack(item), x, y);
		} else {
			g.blit(
				RenderPipelines.GUI_TEXTURED,
				Identifier.withDefaultNamespace("textures/item/" + fallbackSprite + ".png"),
				x,
				y,
				0.0F,
				0.0F,
				16,
				16,
				16,
				16
			);
		}
	}

	public static void warning(GuiGraphicsExtractor g, int x, int y) {
		// The art is drawn one pixel to the right of x, unlike the globe.
		paint(g, WARNING, x + 1, y);
	}

	public static void lock(GuiGraphicsExtractor g, int x, int y, boolean secret) {
		// secret selects the closed shackle and false selects the open one; both share the
		// one-pixel shift used for the warning icon.
		paint(g, secret ? LOCK : UNLOCK, x + 1, y);
	}

	public static void globe(GuiGraphicsExtractor g, int x, int y) {
		paint(g, GLOBE, x, y);
	}

	/** Fills one pixel per art character; unknown characters are left transparent. */
	private static void paint(GuiGraphicsExtractor g, String[] art, int x, int y) {
		// Row index maps to y and column index maps to x, so rows may differ in length and each
		// character covers exactly one screen pixel.
		for (int row = 0; row < art.length; row++) {
			String line = art[row];
			for (int col = 0; col < line.length(); col++) {
				int c =
					switch (line.charAt(col)) {
						case 'O' -> OUTLINE;
						case 'Y' -> YELLOW;
						case 'y' -> YELLOW_DARK;
						case 'S' -> STEEL;
						// 's' and 'D' share a colour, so either letter may be used in art for the
						// dark steel edge.
						case 's', 'D' -> STEEL_DARK;
						case 'L' -> STEEL_LIGHT;
						case 'B' -> BODY;
						case 'b' -> BODY_DARK;
						case 'l' -> BODY_LIGHT;
						case 'K' -> KEYHOLE;
						case 'R' -> RIM;
						case 'W' -> SEA;
						case 'w' -> SEA_DARK;
						case 'G' -> LAND;
						case 'g' -> LAND_DARK;
						default -> 0;
					};
				// A result of 0 means transparent, which works because every palette colour below
				// has a full alpha byte and is never 0.
				if (c != 0) {
					g.fill(x + col, y + row, x + col + 1, y + row + 1, c);
				}
			}
		}
	}

	/**
	 * Palette colours are opaque ARGB values looked up by the character switch in paint.
	 */
	private static final int OUTLINE = 0xFF3B2A0A;
	private static final int YELLOW = 0xFFF5C542;
	private static final int YELLOW_DARK = 0xFFC9971E;
	private static final int STEEL = 0xFFB9BDC6;
	private static final int STEEL_DARK = 0xFF6F7580;
	private static final int STEEL_LIGHT = 0xFFE4E7EC;
	private static final int BODY = 0xFF8A6A2C;
	private static final int BODY_LIGHT = 0xFFC49A45;
	private static final int BODY_DARK = 0xFF5A4318;
	private static final int KEYHOLE = 0xFF2A1F0C;
	private static final int SEA = 0xFF3F8FE0;
	private static final int SEA_DARK = 0xFF2A64A8;
	private static final int LAND = 0xFF72C94F;
	private static final int LAND_DARK = 0xFF4E9A31;
	private static final int RIM = 0xFF17324F;

	/**
	 * The globe is 14 by 14 pixels, with the rim letter R tracing the circle around sea and land.
	 */
	private static final String[] GLOBE = {
		"....RRRRRR....",
		"..RRWWGGWWRR..",
		".RWWGGGgWWWWR.",
		".RWGGGgWWWGWR.",
		"RWWGGGgWWWWWWR",
		"RWWWGGWWWWGGWR",
		"RWWWWGWWWGGGgR",
		"RWWWWWWWWGGGgR",
		"RwWWWGGWWWGgwR",
		"RwWWGGGGWWWWwR",
		".RwWGGGgWWWwR.",
		".RwwWGgWWWwwR.",
		"..RRwwwwwwRR..",
		"....RRRRRR....",
	};

	private static final String[] WARNING = {
		"......OO........",
		".....OYYO.......",
		".....OYYO.......",
		"....OYYYYO......",
		"....OYOOYO......",
		"...OYYOOYYO.....",
		"...OYYOOYYO.....",
		"..OYYYOOYYYO....",
		"..OYYYYYYYYO....",
		".OYYYYOOYYYYO...",
		".OYYYYOOYYYYO...",
		"OYYYYYYYYYYYYO..",
		"OyyyyyyyyyyyyO..",
		"OOOOOOOOOOOOOO..",
		"................",
		"................",
	};

	/**
	 * Rows 3 to 6 hold both shackle legs of the closed lock.
	 */
	private static final String[] LOCK = {
		"................",
		"....DSSSSD......",
		"...DSLLLLSD.....",
		"...SL....LS.....",
		"...SL....LS.....",
		"...SL....LS.....",
		"...SL....LS.....",
		".DBBBBBBBBBBD...",
		".DbBBBBBBBBbD...",
		".DbBBBKKBBBbD...",
		".DbBBBKKBBBbD...",
		".DbBBBBKBBBbD...",
		".DbBBBBKBBBbD...",
		".DbbbbbbbbbbD...",
		".DDDDDDDDDDDD...",
		"................",
	};

	/**
	 * This matches LOCK except that rows 5 and 6 drop the left shackle leg, which draws the
	 * shackle open.
	 */
	private static final String[] UNLOCK = {
		"................",
		"....DSSSSD......",
		"...DSLLLLSD.....",
		"...SL....LS.....",
		"...SL....LS.....",
		".........LS.....",
		".........LS.....",
		".DBBBBBBBBBBD...",
		".DbBBBBBBBBbD...",
		".DbBBBKKBBBbD...",
		".DbBBBKKBBBbD...",
		".DbBBBBKBBBbD...",
		".DbBBBBKBBBbD...",
		".DbbbbbbbbbbD...",
		".DDDDDDDDDDDD...",
		"................",
	};
}
