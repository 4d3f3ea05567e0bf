/*
 * Lets the player pick a skin PNG from a file picker, a dropped file, a downloaded link or the
 * recent list, preview it on their own figure with any cape, then upload it with classic or slim
 * arms or reset it, and equip or remove capes the account owns. init lays out three columns
 * (preview, controls, cape grid) and stores the coordinates in fields that drawing reuses.
 * Callbacks from file reading, downloads and SkinChanger calls store a status message and call
 * refresh, which sets which buttons are active; tick calls refresh too. Cape tiles are rebuilt
 * only at the start of the next render, after tilesWanted is set. Textures registered for the
 * picked skin and the recent skins are released in removed().
 */
package me.zalvivo.capesmod.gui.classic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.cape.CapeManager;
import me.zalvivo.capesmod.cape.CustomCapeTexture;
import me.zalvivo.capesmod.cape.VanillaCapes;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.EntityPreviewUtil;
import me.zalvivo.capesmod.gui.Heads;
import me.zalvivo.capesmod.gui.Icons;
import me.zalvivo.capesmod.sync.GalleryClient;
import me.zalvivo.capesmod.sync.MojangSession;
import me.zalvivo.capesmod.sync.SkinChanger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class SkinChangerScreen extends Screen {

	/**
	 * ARGB colours; the FF alpha byte makes each one opaque.
	 */
	private static final int TEXT_WHITE = 0xFFFFFFFF;
	private static final int TEXT_GRAY = 0xFFAAAAAA;
	private static final int TEXT_DIM = 0xFF777777;
	private static final int TEXT_GREEN = 0xFF7FDD7F;
	private static final int TEXT_RED = 0xFFDD7F7F;
	private static final int TEXT_GOLD = 0xFFFFAA00;

	/**
	 * Alpha 0x66 makes this a translucent black fill behind the preview.
	 */
	private static final int PANEL = 0x66000000;

	/**
	 * Left edge of the back button and the preview, and the inset on both sides of the bottom
	 * note.
	 */
	private static final int MARGIN = 20;
	// Gap between the side panels.
	private static final int GAP = 12;
	/**
	 * A recent skin's 8x8 face is drawn at this size; its button is FACE + 4 wide, which leaves a
	 * 2-pixel border.
	 */
	private static final int FACE = 18;
	// One cape tile in the grid.
	private static final int TILE_W = 24;
	/**
	 * The texture is drawn inset 2 pixels, so a 10x16 cape front fills 20x32.
	 */
	private static final int TILE_H = 36;
	/**
	 * Spacing between tiles in both directions, and between the remove and site buttons.
	 */
	private static final int TILE_GAP = 4;
	// Largest skin file read from disk.
	private static final long FILE_MAX = 1L << 20;

	private final Screen parent;

	// Every cape the "All" tab offers.
	private final List<CapeChoice> capes = new ArrayList<>();
	/**
	 * Index 1 is the "worn" entry, because gatherCapes adds "none" first.
	 */
	private int capeIndex = 1;
	/**
	 * Shared by both tabs; showMine resets it to 0 and layCapeTiles clamps it.
	 */
	private int capePage;
	// Set when the tiles need rebuilding; done at the next render.
	private boolean tilesWanted;
	// true: "My capes" - the capes Mojang says this account owns.
	private boolean mine;
	/**
	 * Same order as owned, so an index into owned also picks the matching entry here for
	 * chosenOwned and the green worn mark.
	 */
	private final List<SkinChanger.OwnedCape> ownedCapes = new ArrayList<>();
	private final List<CapeChoice> owned = new ArrayList<>();
	/**
	 * ownedLoaded becomes true after the first successful fetch; ownedLoading keeps showMine and
	 * toggleSite from starting a second fetch.
	 */
	private boolean ownedLoaded;
	private boolean ownedLoading;
	// Separate from capeIndex: switching tabs does not lose the other pick.
	private int mineIndex = -1;
	/**
	 * Disables the site button while a gallery request is pending.
	 */
	private boolean siteBusy;
	// Whether the preview figure wears an elytra.
	private boolean elytra;
	// Preview figure rotation, changed by dragging.
	private float yaw = 200f;

	// The picked skin file; these bytes are what gets uploaded.
	private byte @Nullable [] chosen;
	/**
	 * Arm model sent with the upload: take() reads it from the image, and the arm buttons or a
	 * recent skin can replace it.
	 */
	private boolean slim;
	/**
	 * Preview texture for chosen; null before the first pick and after removed() releases it.
	 */
	private @Nullable Identifier chosenTexture;
	private Component chosenName = Component.empty();
	/**
	 * Makes each registered preview name unique; it is incremented before use, so the first is
	 * "skinchanger/try1".
	 */
	private int uploads;

	// Recently used skins, read from disk.
	private final List<SkinChanger.Recent> recent = new ArrayList<>();
	/**
	 * Parallel to recent, with null where a file could not be read or decoded.
	 */
	private final List<Identifier> recentTextures = new ArrayList<>();
	/**
	 * Can be shorter than recent, because init only makes as many buttons as fit in the column.
	 */
	private final List<Button> recentButtons = new ArrayList<>();

	/**
	 * Tile buttons for the current page only; layCapeTiles removes and rebuilds them.
	 */
	private final List<Button> capeButtons = new ArrayList<>();
	// Index into shown() for each cape button.
	private final List<Integer> capeOnButton = new ArrayList<>();

	/**
	 * Status line drawn under the controls; it is a field, so a rebuild of the widgets keeps it.
	 */
	private Component message = Component.empty();
	private int messageColor = TEXT_GRAY;

	/**
	 * These two flags lock the skin controls in refresh while a pick or a download is in progress.
	 */
	private boolean choosingFile;
	private boolean downloading;

	private EditBox linkBox;
	private Button fileButton;
	private Button linkButton;
	private Button classicButton;
	private Button slimButton;
	private Button applyButton;
	private Button resetButton;
	private Button elytraButton;
	private Button pageBack;
	private Button pageNext;
	private Button allButton;
	private Button mineButton;
	private Button equipButton;
	private Button removeButton;
	private Button siteButton;

	// Where the layout actually landed, so drawing uses the same numbers.
	private int previewX0;
	private int previewY0;
	private int previewX1;
	private int previewY1;
	private int columnX;
	private int columnW;
	private int armsY;
	private int recentY;
	private int messageY;
	private int gridX0;
	private int gridY0;
	private int gridX1;
	private int gridY1;
	private int gridColumns;

	/**
	 * parent is the screen that onClose returns to.
	 */
	public SkinChangerScreen(Screen parent) {
		super(Lang.text("capesmod.skin.title"));
		this.parent = parent;
	}

	/**
	 * Runs again whenever the widgets are rebuilt; the fields that hold the pick, the tab and the
	 * page survive it, and the widgets and layout numbers are made anew.
	 */
	@Override
	protected void init() {
		addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
				.bounds(MARGIN, 8, 20, 20).build());

		// Below the back button (y 8 to 28) and the title.
		int panelY = 36;
		// Short windows drop the note line at the bottom.
		int note = height >= 300 ? 34 : 12;
		int panelBottom = height - note;

		// Preview, then the controls, then the cape grid filling the rest.
		previewX0 = MARGIN;
		// 28% of the width, clamped to 110..190: width 640 gives 179, and width 854 gives 239,
		// clamped to 190.
		int previewW = Math.max(110, Math.min(190, (int) (width * 0.28f)));
		previewY0 = panelY;
		previewX1 = previewX0 + previewW;
		previewY1 = panelBottom;

		columnX = previewX1 + GAP;
		// 30% of the width, clamped to 140..210: width 640 gives 192.
		columnW = Math.max(140, Math.min(210, (int) (width * 0.30f)));

		// The grid takes the rest of the width, ending 20 pixels from the right edge. At width
		// 640: previewX1 = 199, columnX = 211, gridX0 = 415, gridX1 = 620, a 205-pixel grid.
		gridX0 = columnX + columnW + GAP;
		gridX1 = width - 20;
		// 28 pixels are left above the tiles for the tab row and the label line at gridY0 - 12.
		gridY0 = panelY + 28;
		gridY1 = panelBottom;

		// Drawn over the preview, so inside it.
		elytraButton = addRenderableWidget(Button.builder(
						Component.empty(), b -> elytra = !elytra)
				.bounds(previewX1 - 22, panelY + 2, 20, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.elytra"))).build());

		int cx = columnX;
		int y = panelY + 4;

		fileButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.file"), b -> chooseFile())
				.bounds(cx, y, columnW, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.file.tooltip"))).build());
		y += 24;

		// The edit box gets the column minus the load button and a 4-pixel gap.
		int linkButtonW = 56;
		// y + 1 with height 18 centres the box against the 20-high button beside it.
		linkBox = new EditBox(font, cx, y + 1, columnW - linkButtonW - 4, 18,
				Lang.text("capesmod.skin.link"));
		linkBox.setMaxLength(512);
		linkBox.setHint(Lang.text("capesmod.skin.link.hint"));
		addRenderableWidget(linkBox);

		linkButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.link.load"), b -> loadLink())
				.bounds(cx + columnW - linkButtonW, y, linkButtonW, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.link.tooltip"))).build());
		y += 30;

		// The "arms" label goes at armsY; its buttons sit 13 pixels lower.
		armsY = y;
		y += 13;
		// The slim button takes the remainder, so an odd width still fills the column: 191 gives
		// 93 and 94.
		int armsW = (columnW - 4) / 2;
		classicButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.classic"), b -> setSlim(false))
				.bounds(cx, y, armsW, 20).build());
		slimButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.slim"), b -> setSlim(true))
				.bounds(cx + armsW + 4, y, columnW - armsW - 4, 20).build());
		y += 30;

		applyButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.apply"), b -> apply())
				.bounds(cx, y, columnW, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.apply.tooltip"))).build());
		y += 24;
		resetButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.reset"), b -> askToReset())
				.bounds(cx, y, columnW, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.reset.tooltip"))).build());
		y += 30;

		// Done on every init, so the row shows skins added since the last one; loadRecent releases
		// the old textures first.
		loadRecent();
		recentButtons.clear();
		if (recent.isEmpty()) {
			messageY = y;
		} else {
			recentY = y + 13;
			// How many 24-pixel slots fit: a column of 192 gives (192 + 4) / 24 = 8. It is at
			// least 1.
			int max = Math.max(1, (columnW + TILE_GAP) / 24);
			for (int i = 0; i < recent.size() && i < max; i++) {
				SkinChanger.Recent r = recent.get(i);
				// Each lambda keeps its own Recent r.
				recentButtons.add(addRenderableWidget(Button.builder(
								Component.empty(), b -> pickRecent(r))
						.bounds(cx + i * 24, recentY, FACE + 4, FACE + 4)
						.tooltip(Tooltip.create(Lang.text("capesmod.skin.recent.tooltip",
								r.slim()
										? Lang.raw("capesmod.skin.slim")
										: Lang.raw("capesmod.skin.classic")))).build()));
			}
			// The message starts below the recent row; without recent skins it takes the row's
			// place.
			messageY = recentY + FACE + 12;
		}

		gatherCapes();
		// Whole tiles of 24 plus a 4-pixel gap that fit: a 205-pixel grid gives 209 / 28 = 7
		// columns.
		gridColumns = Math.max(1, (gridX1 - gridX0 + TILE_GAP) / (TILE_W + TILE_GAP));
		pageBack = addRenderableWidget(Button.builder(
						Component.literal("<"), b -> turnPage(-1))
				.bounds(gridX1 - 42, panelY - 2, 20, 14)
				.build());
		pageNext = addRenderableWidget(Button.builder(
						Component.literal(">"), b -> turnPage(1))
				.bounds(gridX1 - 20, panelY - 2, 20, 14)
				.build());
		int gridW = gridX1 - gridX0;
		// 46 is left for the two 20-wide page buttons and the gap before them, and 2 separates the
		// tabs. A 205-pixel grid gives 78, clamped to 52.
		int tabW = Math.max(24, Math.min(52, (gridW - 46 - 2) / 2));
		allButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.capes.all"), b -> showMine(false))
				.bounds(gridX0, panelY - 2, tabW, 14)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.capes.all.tooltip"))).build());
		mineButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.capes.mine"), b -> showMine(true))
				.bounds(gridX0 + tabW + 2, panelY - 2, tabW, 14)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.capes.mine.tooltip"))).build());

		// A 205-pixel grid gives half = 100, and the site button gets 205 - 100 - 4 = 101.
		int half = (gridW - TILE_GAP) / 2;
		// Equip on its own row, remove and site share the one below.
		equipButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.capes.equip"), b -> equipChosen())
				.bounds(gridX0, gridY1 - 44, gridW, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.capes.equip.tooltip"))).build());
		removeButton = addRenderableWidget(Button.builder(
						Lang.text("capesmod.skin.capes.remove"), b -> takeCapeOff())
				.bounds(gridX0, gridY1 - 20, half, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.capes.remove.tooltip"))).build());
		siteButton = addRenderableWidget(Button.builder(
						siteLabel(), b -> toggleSite())
				.bounds(gridX0 + half + TILE_GAP, gridY1 - 20, gridW - half - TILE_GAP, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.skin.site.tooltip"))).build());

		// Needs gridColumns and both page buttons, so it must come after them.
		layCapeTiles();
		// The chosen bytes outlive one init, the texture does not.
		if (chosen != null && chosenTexture == null) {
			// removed() releases chosenTexture and sets it to null, so when the screen returns the
			// kept bytes are registered again under a fresh name. If that fails, the pick is
			// dropped.
			try {
				chosenTexture = CapeManager.registerTexture(
						"skinchanger/try" + (++uploads), prepared(chosen));
			} catch (IOException | RuntimeException e) {
				chosen = null;
			}
		}
		refresh();
	}

	/**
	 * choosingFile locks the controls until takeFile's main-thread part clears it. takeFile
	 * receives null when nothing was picked.
	 */
	private void chooseFile() {
		choosingFile = true;
		refresh();
		FilePicker.open(Lang.raw("capesmod.skin.file"), new String[]{"png"},
				Lang.raw("capesmod.dialog.skin"), SkinChangerScreen.this::takeFile);
	}

	/**
	 * Only the first path ending in png is taken; the rest of the drop is ignored.
	 */
	@Override
	public void onFilesDrop(List<Path> paths) {
		for (Path path : paths) {
			String name = path.toString();
			if (FilePicker.endsIn(name, "png")) {
				choosingFile = true;
				refresh();
				FilePicker.offThread(() -> takeFile(name));
				return;
			}
		}
	}

	/**
	 * A file over FILE_MAX, or one that can't be read, gives null bytes, which take() reports as
	 * unreadable. A null path only clears the lock.
	 */
	private void takeFile(@Nullable String picked) {
		byte @Nullable [] result = null;
		String name = "";
		if (picked != null) {
			// Size is checked before reading.
			try {
				Path path = Path.of(picked);
				// A path with no file name throws here, and the catch below treats that as a read
				// failure.
				name = path.getFileName().toString();
				if (Files.size(path) <= FILE_MAX) {
					result = Files.readAllBytes(path);
				}
			} catch (IOException | RuntimeException e) {
				result = null;
			}
		}
		// Effectively final copies for the lambda, which Minecraft.execute runs on the client
		// thread.
		byte @Nullable [] file = result;
		String fileName = name;
		boolean chose = picked != null;
		Minecraft.getInstance().execute(() -> {
			choosingFile = false;
			if (chose) take(file, Component.literal(fileName));
			refresh();
		});
	}

	private void loadLink() {
		String link = linkBox.getValue().trim();
		// SkinChanger.linkOf returns null for a link it rejects, so a bad link is reported before
		// any download starts.
		if (SkinChanger.linkOf(link) == null) {
			say(Lang.text("capesmod.skin.link.bad"), TEXT_RED);
			return;
		}
		downloading = true;
		say(Lang.text("capesmod.skin.link.loading"), TEXT_GRAY);
		refresh();
		// A null result from the download means it failed; otherwise the bytes go through the same
		// checks as a file.
		SkinChanger.download(link, bytes -> {
			downloading = false;
			if (bytes == null) {
				say(Lang.text("capesmod.skin.link.failed"), TEXT_RED);
			} else {
				take(bytes, Lang.text("capesmod.skin.from_link"));
			}
			refresh();
		});
	}

	/**
	 * The file is read on the calling thread. The identity test below holds only if take()
	 * accepted these very bytes; after a rejected file the earlier pick keeps its own model.
	 */
	private void pickRecent(SkinChanger.Recent r) {
		try {
			byte[] bytes = Files.readAllBytes(r.file());
			take(bytes, Lang.text("capesmod.skin.recent.one"));
			// The model saved with the recent skin replaces the one take() read from the image, once
			// take() has kept the bytes.
			if (chosen == bytes) setSlim(r.slim());
		} catch (IOException e) {
			say(Lang.text("capesmod.skin.unreadable"), TEXT_RED);
		}
	}

	/**
	 * Checks run in order: null bytes, then shape, then decoding. The earlier pick is released
	 * only after all of them pass, so a bad new file leaves the current pick in place.
	 */
	private void take(byte @Nullable [] bytes, Component label) {
		if (bytes == null) {
			say(Lang.text("capesmod.skin.unreadable"), TEXT_RED);
			return;
		}
		// A rejected file reports "not PNG" when pngSize gives null, otherwise its size, such as
		// "100x50".
		if (!SkinChanger.skinShaped(bytes)) {
			// Not a skin: report the size if it is a PNG at all.
			int[] size = SkinChanger.pngSize(bytes);
			say(size == null
					? Lang.text("capesmod.skin.not_png")
					: Lang.text("capesmod.skin.bad_size", size[0] + "x" + size[1]), TEXT_RED);
			return;
		}

		NativeImage image;
		boolean slim;
		try {
			slim = looksSlim(bytes);
			image = prepared(bytes);
		} catch (IOException | RuntimeException e) {
			say(Lang.text("capesmod.skin.unreadable"), TEXT_RED);
			return;
		}

		// The earlier preview texture is released before a new one is registered.
		releaseChosen();
		// A screen not shown keeps only the bytes; init registers the texture when it returns.
		if (minecraft.gui.screen() == this) {
			chosenTexture = CapeManager.registerTexture(
					"skinchanger/try" + (++uploads), image);
		} else {
			image.close();
		}
		// The bytes are kept even when no texture was made, so init can register one later.
		chosen = bytes;
		this.slim = slim;
		chosenName = label;
		say(Lang.text("capesmod.skin.ready"), TEXT_GRAY);
		refresh();
	}

	/**
	 * Used as a toggle: refresh enables only the button for the other model.
	 */
	private void setSlim(boolean value) {
		slim = value;
		refresh();
	}

	/**
	 * Upgrades a legacy 64x32 skin to the modern 64x64 layout and makes the
	 * base layer opaque.
	 */
	private static NativeImage prepared(byte[] bytes) throws IOException {
		// An image 32 pixels tall counts as legacy and is copied into a new 64x64 one; any other
		// height is used as it stands.
		NativeImage source = NativeImage.read(bytes);
		NativeImage image = source;
		if (source.getHeight() == 32) {
			image = new NativeImage(64, 64, true);
			for (int y = 0; y < 32; y++) {
				for (int x = 0; x < 64; x++) {
					image.setPixel(x, y, source.getPixel(x, y));
				}
			}
			// The legacy source is copied out, so it is closed here; in the 64-tall case the
			// source itself is returned.
			source.close();

			// Legacy skins have no left limbs: they are the right ones mirrored.
			copy(image, 4, 16, 16, 32, 4, 4);
			// Worked example for the call above: source x 4..7, y 16..19 lands at x 23..20 (16 + 4
			// + 3 - x), y 48..51. This call moves x 8..11 to x 27..24.
			copy(image, 8, 16, 16, 32, 4, 4);
			copy(image, 0, 20, 24, 32, 4, 12);
			copy(image, 4, 20, 16, 32, 4, 12);
			copy(image, 8, 20, 8, 32, 4, 12);
			copy(image, 12, 20, 16, 32, 4, 12);

			// Negative dx moves the arm left: x 44..47, y 16..19 lands at x 39..36, y 48..51, the
			// left arm's top.
			copy(image, 44, 16, -8, 32, 4, 4);
			copy(image, 48, 16, -8, 32, 4, 4);
			copy(image, 40, 20, 0, 32, 4, 12);
			copy(image, 44, 20, -8, 32, 4, 12);
			copy(image, 48, 20, -16, 32, 4, 12);
			copy(image, 52, 20, -8, 32, 4, 12);
		}
		// The base layer is drawn opaque, so clear pixels there are made solid.
		solid(image, 0, 0, 32, 16);
		// The three regions are the head base (0,0)-(32,16), the body and right limbs
		// (0,16)-(64,32), and the left limbs (16,48)-(48,64). Overlay areas keep their
		// transparency.
		solid(image, 0, 16, 64, 32);
		solid(image, 16, 48, 48, 64);
		return image;
	}

	/**
	 * Reads and writes the same image; the source and destination regions in the calls above do
	 * not overlap.
	 */
	private static void copy(NativeImage image, int sx, int sy, int dx, int dy, int w, int h) {
		// Copies a region mirrored horizontally, offset by dx, dy.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Column x is written to w - 1 - x, so the first source column becomes the last
				// target column.
				image.setPixel(dx + sx + (w - 1 - x), dy + sy + y, image.getPixel(sx + x, sy + y));
			}
		}
	}

	/** Forces a region opaque. */
	private static void solid(NativeImage image, int x0, int y0, int x1, int y1) {
		// The OR sets the top byte, which is alpha, and keeps the colour bytes.
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				image.setPixel(x, y, image.getPixel(x, y) | 0xFF000000);
			}
		}
	}

	private static boolean looksSlim(byte[] bytes) throws IOException {
		// Slim is read from the art as given, before prepared() makes it opaque: a slim skin
		// leaves these columns empty.
		try (NativeImage skin = NativeImage.read(bytes)) {
			// x 54..55, y 20..31 is the right arm's outer strip in the classic layout, which a
			// 3-pixel slim arm leaves empty.
			for (int y = 20; y < 32; y++) {
				for (int x = 54; x < 56; x++) {
					// Any pixel with non-zero alpha means classic arms.
					if ((skin.getPixel(x, y) >>> 24) != 0) return false;
				}
			}
		}
		// Reached only when all 24 pixels are fully transparent.
		return true;
	}

	/**
	 * applyButton is disabled without a pick, so the early return is a second guard.
	 */
	private void apply() {
		if (chosen == null) return;
		say(Lang.text("capesmod.skin.applying"), TEXT_GRAY);
		// On DONE the cached head is dropped, and the widgets are rebuilt so init reloads the
		// recent list. The message set just before survives the rebuild because init does not
		// reset it.
		SkinChanger.apply(chosen, slim, result -> {
			if (result == SkinChanger.Result.DONE) {
				say(Lang.text("capesmod.skin.done"), TEXT_GREEN);
				// Drop the cached account skin so the new one is fetched.
				forgetOwnSkin();
				// Rebuild so the recent list is reloaded; a screen not shown reloads it in init.
				if (minecraft.gui.screen() == this) rebuildWidgets();
				else refresh();
			} else {
				say(Lang.text(problemKey(result)), TEXT_RED);
				refresh();
			}
		});
		// Runs right after the request starts, so SkinChanger.busy() can lock the controls at
		// once.
		refresh();
	}

	private void askToReset() {
		// The confirmation replaces this screen, so removed() runs and init runs again on return;
		// the kept bytes get a new texture then.
		minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
			// This screen comes back whether or not the user confirmed.
			minecraft.setScreenAndShow(SkinChangerScreen.this);
			if (!confirmed) return;
			say(Lang.text("capesmod.skin.applying"), TEXT_GRAY);
			// Only a DONE reset drops the cached account skin; any other result shows its problem
			// text.
			SkinChanger.reset(result -> {
				boolean done = result == SkinChanger.Result.DONE;
				say(done ? Lang.text("capesmod.skin.reset.done") : Lang.text(problemKey(result)),
						done ? TEXT_GREEN : TEXT_RED);
				if (done) forgetOwnSkin();
				refresh();
			});
			refresh();
		}, Lang.text("capesmod.skin.reset.title"), Lang.text("capesmod.skin.reset.body")));
	}

	/**
	 * The cache entry is keyed by profile id and user name, the same pair that accountSkin reads.
	 */
	private void forgetOwnSkin() {
		Heads.forget(MojangSession.profileId(), minecraft.getUser().getName());
	}

	/**
	 * DONE and any result not listed fall to the generic failure key.
	 */
	private static String problemKey(SkinChanger.Result result) {
		return switch (result) {
			case SIGNED_OUT -> "capesmod.skin.signed_out";
			case REFUSED -> "capesmod.skin.refused";
			case TOO_MANY -> "capesmod.skin.too_many";
			case OFFLINE -> "capesmod.skin.offline";
			case BUSY -> "capesmod.skin.busy";
			default -> "capesmod.skin.failed";
		};
	}

	// The account's own skin, shown while no file is picked.
	private EntityPreviewUtil.SkinOverride accountSkin() {
		// The model flag passed on is true only for PlayerModelType.SLIM.
		PlayerSkin skin = Heads.skin(MojangSession.profileId(), minecraft.getUser().getName());
		return new EntityPreviewUtil.SkinOverride(
				skin.body().texturePath(), skin.model() == PlayerModelType.SLIM);
	}

	// A cape in the grid: its name, its texture if loaded, and whether a
	// missing texture is final.
	private record CapeChoice(Component label, Supplier<@Nullable Identifier> texture,
			BooleanSupplier settled) {
		/**
		 * These suppliers are called every frame, so a texture that finishes loading later shows
		 * up without a rebuild.
		 */
		CapeChoice(Component label, Supplier<@Nullable Identifier> texture) {
			this(label, texture, () -> false);
		}
	}

	private void gatherCapes() {
		capes.clear();

		// "None" has a null texture and is settled, so its tile shows "-".
		capes.add(new CapeChoice(Lang.text("capesmod.skin.cape.none"), () -> null, () -> true));

		// The cape the player wears right now.
		capes.add(new CapeChoice(Lang.text("capesmod.skin.cape.worn"),
				SkinChangerScreen::wornCape, () -> true));

		// The account's active Mojang cape.
		capes.add(new CapeChoice(Lang.text("capesmod.skin.cape.mojang"),
				() -> CapeManager.ownMojangCapeTexture(true), () -> true));

		// Settled once the OptiFine lookup has an answer.
		String me = minecraft.getUser().getName();
		// Settled once the lookup has answered; until then a missing texture shows "...".
		capes.add(new CapeChoice(Lang.text("capesmod.skin.cape.optifine"),
				() -> CapeManager.cachedOptifineCape(me, true),
				() -> CapeManager.isOptifineResolved(me)));

		// The user's own custom capes, then the vanilla presets.
		List<String> ids = CapesConfig.listCustomCapeIds();
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			// Without stored info the label is numbered from 1, so the third id gets 3.
			CapesConfig.CustomCapeInfo info = CapesConfig.readCustomCapeInfo(id);
			Component label = info == null
					? Lang.text("capesmod.card.custom", i + 1)
					: Component.literal(info.title());
			// Never settled: shows "..." while it has no texture.
			capes.add(new CapeChoice(label, () -> CustomCapeTexture.getOrRegister(id)));
		}

		for (VanillaCapes.Entry e : VanillaCapes.ALL) {
			capes.add(new CapeChoice(Component.literal(e.displayName()),
					() -> CapeManager.cachedVanillaPreset(e.id(), true)));
		}

		// capeIndex survives init while the custom cape list can shrink, so it is clamped to the
		// new list.
		capeIndex = Math.max(0, Math.min(capeIndex, capes.size() - 1));
	}

	/**
	 * Null when there is no player in a world or the player wears no cape.
	 */
	private static @Nullable Identifier wornCape() {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return null;
		ClientAsset.Texture cape = player.getSkin().cape();
		return cape == null ? null : cape.texturePath();
	}

	/**
	 * Every index into tiles, selection and paging is relative to this list.
	 */
	private List<CapeChoice> shown() {
		return mine ? owned : capes;
	}

	/**
	 * Can be -1 in the "My capes" tab when nothing is picked.
	 */
	private int selected() {
		return mine ? mineIndex : capeIndex;
	}

	/**
	 * Only refresh is needed: the selection outline is drawn each frame from selected().
	 */
	private void select(int index) {
		if (mine) mineIndex = index;
		else capeIndex = index;
		refresh();
	}

	private int rows() {
		// "My capes" keeps a strip at the bottom for its buttons.
		int bottom = mine ? gridY1 - 50 : gridY1;
		// Example: gridY0 64 and gridY1 446 give (446 - 64 + 4) / 40 = 9 rows for "All", and (396
		// - 64 + 4) / 40 = 8 for "My capes".
		return Math.max(1, (bottom - gridY0 + TILE_GAP) / (TILE_H + TILE_GAP));
	}

	/**
	 * 7 columns by 9 rows gives 63 tiles a page.
	 */
	private int perPage() {
		return gridColumns * rows();
	}

	private int pages() {
		// Rounds up, with at least 1 so an empty list still has one page: 70 capes at 63 a page
		// gives 2 pages.
		return Math.max(1, (shown().size() + perPage() - 1) / perPage());
	}

	/** The grid shows one page at a time, so nothing has to fit, only page. */
	private void layCapeTiles() {
		// Old tiles are removed from the screen before new ones are added.
		for (Button button : capeButtons) removeWidget(button);
		capeButtons.clear();
		capeOnButton.clear();

		// Clamped here because rows and list size change between tabs, and turnPage adds its delta
		// without limits.
		capePage = Math.max(0, Math.min(capePage, pages() - 1));
		List<CapeChoice> source = shown();
		int start = capePage * perPage();
		for (int slot = 0; slot < perPage() && start + slot < source.size(); slot++) {
			// A fresh i on each pass, so each tile's lambda selects its own cape.
			int i = start + slot;
			int x = gridX0 + (slot % gridColumns) * (TILE_W + TILE_GAP);
			int y = gridY0 + (slot / gridColumns) * (TILE_H + TILE_GAP);
			// No label; the name is in the tooltip.
			capeButtons.add(addRenderableWidget(Button.builder(Component.empty(), b -> select(i))
					.bounds(x, y, TILE_W, TILE_H)
					.tooltip(Tooltip.create(source.get(i).label())).build()));
			// Kept parallel to capeButtons for renderCapeGrid.
			capeOnButton.add(i);
		}

		// Back is enabled past the first page, next before the last.
		pageBack.active = capePage > 0;
		pageNext.active = capePage + 1 < pages();
	}

	private void turnPage(int delta) {
		// Paging can rebuild the buttons, and this is called from one of
		// them - so only say so here, and do it after the click is over.
		capePage += delta;
		// turnPage only sets the flag; the page is clamped when the tiles are rebuilt.
		tilesWanted = true;
	}

	/**
	 * Clicking the tab already shown does nothing.
	 */
	private void showMine(boolean value) {
		if (mine == value) return;
		mine = value;
		capePage = 0;
		tilesWanted = true;
		// The owned list is fetched the first time the tab opens, and again after a failed fetch,
		// since ownedLoaded stays false.
		if (value && !ownedLoaded && !ownedLoading) loadOwned();
		refresh();
	}

	/**
	 * Asks Mojang which capes belong to us, and mirrors that to the site when
	 * sharing is on.
	 */
	private void loadOwned() {
		// capeChanged calls this without checking ownedLoading.
		ownedLoading = true;
		refresh();
		SkinChanger.ownedCapes((result, found) -> {
			ownedLoading = false;
			// On failure the earlier list and ownedLoaded stay as they were.
			if (result != SkinChanger.Result.DONE) {
				say(Lang.text(problemKey(result)), TEXT_RED);
				refresh();
				return;
			}
			// ownedCapes and owned are filled from the same list in the same order.
			ownedLoaded = true;
			ownedCapes.clear();
			ownedCapes.addAll(found);

			owned.clear();
			// Reset, then set to an active cape's index; if several are active, the last one wins.
			mineIndex = -1;
			for (int i = 0; i < found.size(); i++) {
				SkinChanger.OwnedCape cape = found.get(i);
				owned.add(new CapeChoice(ownedName(cape),
						() -> CapeManager.cachedMojangTexture(cape.texture(), true)));
				if (cape.active()) mineIndex = i;
			}
			// With nothing worn, select the first cape.
			if (mineIndex < 0 && !owned.isEmpty()) mineIndex = 0;
			tilesWanted = true;

			// Site sharing follows each successful load while the setting is on, including the
			// loads after equip or remove.
			if (CapesConfig.isOwnedCapesOnSite()) sendToSite(true);
			refresh();
		});
	}

	// Known capes get their preset name, others the alias Mojang gives.
	private static Component ownedName(SkinChanger.OwnedCape cape) {
		// A cape whose texture matches a preset's textureHash gets the preset's name.
		for (VanillaCapes.Entry e : VanillaCapes.ALL) {
			if (e.textureHash().equals(cape.texture())) return Component.literal(e.displayName());
		}
		// An empty alias falls back to the generic Mojang cape label.
		return cape.alias().isEmpty() ? Lang.text("capesmod.skin.cape.mojang") : Component.literal(cape.alias());
	}

	/**
	 * The bounds test covers -1 and a list that shrank on reload.
	 */
	private @Nullable SkinChanger.OwnedCape chosenOwned() {
		return mineIndex >= 0 && mineIndex < ownedCapes.size() ? ownedCapes.get(mineIndex) : null;
	}

	/**
	 * Enables the remove button only while some owned cape is worn.
	 */
	private boolean anyCapeOn() {
		for (SkinChanger.OwnedCape cape : ownedCapes) {
			if (cape.active()) return true;
		}
		return false;
	}

	/**
	 * Does nothing unless an owned cape is picked.
	 */
	private void equipChosen() {
		SkinChanger.OwnedCape cape = chosenOwned();
		if (cape == null) return;
		say(Lang.text("capesmod.skin.applying"), TEXT_GRAY);
		SkinChanger.equipCape(cape.id(), result -> capeChanged(result,
				"capesmod.skin.capes.equipped"));
		refresh();
	}

	private void takeCapeOff() {
		say(Lang.text("capesmod.skin.applying"), TEXT_GRAY);
		// A null id asks for no cape at all.
		SkinChanger.equipCape(null, result -> capeChanged(result,
				"capesmod.skin.capes.removed"));
		refresh();
	}

	/**
	 * After a DONE the list is fetched again, so the active flags, the green mark and mineIndex
	 * follow the account.
	 */
	private void capeChanged(SkinChanger.Result result, String doneKey) {
		if (result == SkinChanger.Result.DONE) {
			say(Lang.text(doneKey), TEXT_GREEN);
			// Reload to show the account's new state.
			loadOwned();
		} else {
			// On failure the current list is left as it is.
			say(Lang.text(problemKey(result)), TEXT_RED);
		}
		refresh();
	}

	/**
	 * The label shows the stored on/off setting.
	 */
	private Component siteLabel() {
		return Lang.text(CapesConfig.isOwnedCapesOnSite()
				? "capesmod.skin.site.on" : "capesmod.skin.site.off");
	}

	/**
	 * The setting is saved before any request, so a load started here sends to the site when it
	 * finishes.
	 */
	private void toggleSite() {
		boolean on = !CapesConfig.isOwnedCapesOnSite();
		CapesConfig.setOwnedCapesOnSite(on);
		siteButton.setMessage(siteLabel());
		// Turning off sends the current list with present = false, even if it was never loaded and
		// is empty.
		if (!on) {
			sendToSite(false);
		} else if (ownedLoaded) {
			sendToSite(true);
		} else if (!ownedLoading) {
			// Sent once the owned list has loaded.
			loadOwned();
		}
		refresh();
	}

	/**
	 * present tells the gallery whether to add or remove these capes.
	 */
	private void sendToSite(boolean present) {
		JsonArray list = new JsonArray();
		for (SkinChanger.OwnedCape cape : ownedCapes) {
			JsonObject entry = new JsonObject();
			// Each entry carries only the texture and alias; ids and active flags are not sent.
			entry.addProperty("tex", cape.texture());
			entry.addProperty("alias", cape.alias());
			list.add(entry);
		}
		siteBusy = true;
		refresh();
		GalleryClient.ownedCapes(list, present, response -> {
			siteBusy = false;
			// Success needs an "ok" key; otherwise the reply's "error" text is shown, or "offline"
			// when there is no reply.
			if (response == null || !response.has("ok")) {
				String error = response != null && response.has("error")
						? response.get("error").getAsString() : "offline";
				say(Lang.text("capesmod.skin.site.failed", error), TEXT_RED);
			} else {
				say(Lang.text(present
						? "capesmod.skin.site.sent" : "capesmod.skin.site.removed"), TEXT_GREEN);
			}
			refresh();
		});
	}

	/**
	 * Texture names go by position (recent0, recent1 and so on) and are reused on each init, so
	 * the old ones are released first.
	 */
	private void loadRecent() {
		releaseRecent();
		recent.clear();
		recent.addAll(SkinChanger.recent());
		// Each file is read and prepared on the calling thread.
		for (int i = 0; i < recent.size(); i++) {
			Identifier texture = null;
			try {
				texture = CapeManager.registerTexture(
						"skinchanger/recent" + i,
						prepared(Files.readAllBytes(recent.get(i).file())));
			} catch (IOException | RuntimeException e) {
				// A broken file does not empty the row.
			}
			// A null is added too, so recentTextures stays index-aligned with recent.
			recentTextures.add(texture);
		}
	}

	/**
	 * chosen is kept; init can register it again.
	 */
	private void releaseChosen() {
		if (chosenTexture != null) {
			Minecraft.getInstance().getTextureManager().release(chosenTexture);
			chosenTexture = null;
		}
	}

	/**
	 * Nulls in the list are skipped.
	 */
	private void releaseRecent() {
		for (Identifier texture : recentTextures) {
			if (texture != null) Minecraft.getInstance().getTextureManager().release(texture);
		}
		recentTextures.clear();
	}

	/**
	 * Only stores the text and colour; the next frame draws them.
	 */
	private void say(Component text, int color) {
		message = text;
		messageColor = color;
	}

	/**
	 * The skin controls lock while SkinChanger reports busy, a file pick is open or a link is
	 * downloading.
	 */
	private void refresh() {
		boolean locked = SkinChanger.busy() || choosingFile || downloading;
		fileButton.active = !locked;
		linkButton.active = !locked;
		// Only the button for the model not in use is enabled, and only once a skin is picked.
		classicButton.active = !locked && chosen != null && slim;
		slimButton.active = !locked && chosen != null && !slim;
		applyButton.active = !locked && chosen != null;
		resetButton.active = !locked;

		// The tab buttons show which tab is open by disabling it.
		if (allButton != null) {
			allButton.active = mine;
			mineButton.active = !mine;

			SkinChanger.OwnedCape pick = chosenOwned();
			equipButton.visible = mine;
			removeButton.visible = mine;
			siteButton.visible = mine;
			// Equip is enabled only for a picked cape that is not already worn.
			equipButton.active = !locked && ownedLoaded && pick != null && !pick.active();
			removeButton.active = !locked && ownedLoaded && anyCapeOn();
			// The site button ignores the lock and waits only for its own request.
			siteButton.active = !siteBusy;
		}
	}

	@Override
	public void tick() {
		super.tick();
		// Polling here lets the locks follow SkinChanger.busy() even when no callback calls
		// refresh.
		refresh();
	}

	/**
	 * Tiles are rebuilt here, before super draws the widgets, so a page change asked for during a
	 * click happens outside that click.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		ChristmasGui.backdrop(graphics, width, height);
		if (tilesWanted) {
			tilesWanted = false;
			layCapeTiles();
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		ChristmasGui.title(graphics, font, title, width / 2, 13, TEXT_WHITE);

		// Preview panel background.
		graphics.fill(previewX0, previewY0, previewX1, previewY1, PANEL);

		LocalPlayer player = minecraft.player;
		List<CapeChoice> source = shown();
		// Null when the index is -1 or past the end of the list shown.
		CapeChoice selected = selected() >= 0 && selected() < source.size()
				? source.get(selected()) : null;

		if (player != null) {
			// The figure's scale is 42% of the free height: a preview from 36 to 446 gives 380, so
			// a scale of 159.
			int figureH = previewY1 - previewY0 - 30;
			EntityPreviewUtil.render(graphics, player,
					previewX0, previewY0 + 14, previewX1, previewY1 - 12,
					yaw, 0f, (int) (figureH * 0.42f),
					selected == null ? null : selected.texture().get(), null, elytra, true, false, 0f,
					chosenTexture != null
							? new EntityPreviewUtil.SkinOverride(chosenTexture, slim)
							: accountSkin(), 12);
		} else {
			drawWrapped(graphics, Lang.text("capesmod.skin.no_world"),
					previewX0 + 8, previewY0 + 30, previewX1 - previewX0 - 16, TEXT_GRAY, 5);
		}

		// Gold shows the picked skin's name; gray shows the account's own skin.
		Component status = chosenTexture != null
				? chosenName : Lang.text("capesmod.skin.yours");
		graphics.text(font, status, previewX0 + 4, previewY0 + 4,
				chosenTexture != null ? TEXT_GOLD : TEXT_GRAY, false);
		graphics.text(font, Lang.text("capesmod.skin.drag"),
				previewX0 + 4, previewY1 - 11, TEXT_DIM, false);

		// Elytra icon on its toggle, ringed while on.
		Icons.item(graphics, Items.ELYTRA, "elytra", elytraButton.getX() + 2, elytraButton.getY() + 2);
		if (elytra) outline(graphics, elytraButton.getX(), elytraButton.getY(),
				elytraButton.getWidth(), elytraButton.getHeight());

		graphics.text(font, Lang.text("capesmod.skin.arms"),
				columnX, armsY, TEXT_GRAY, false);

		if (!recent.isEmpty()) {
			graphics.text(font, Lang.text("capesmod.skin.recent"),
					columnX, recentY - 12, TEXT_GRAY, false);
			// Bounded by both lists, since there can be fewer buttons than recent skins.
			for (int i = 0; i < recentButtons.size() && i < recentTextures.size(); i++) {
				Identifier texture = recentTextures.get(i);
				Button button = recentButtons.get(i);
				if (texture != null) {
					// The 8x8 face at (8,8) of the 64x64 skin, scaled to FACE.
					graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
							button.getX() + 2, button.getY() + 2,
							8f, 8f, FACE, FACE, 8, 8, 64, 64);
					// The hat layer at (40,8) is drawn over the face.
					graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
							button.getX() + 2, button.getY() + 2,
							40f, 8f, FACE, FACE, 8, 8, 64, 64);
				}
			}
		}

		// As many 10-pixel lines as fit above the preview's bottom, and at least 1.
		drawWrapped(graphics, message, columnX, messageY, columnW, messageColor,
				Math.max(1, (previewY1 - messageY) / 10));

		renderCapeGrid(graphics, selected);

		// Same 300 threshold init used to reserve room for the note.
		if (height >= 300) {
			drawWrapped(graphics, Lang.text("capesmod.skin.note"),
					MARGIN, height - 26, width - MARGIN * 2 - 50, TEXT_DIM, 2);
		}
	}

	private void renderCapeGrid(GuiGraphicsExtractor graphics, @Nullable CapeChoice selected) {
		Component hovered = null;
		List<CapeChoice> source = shown();
		// Bounded by both lists, since they are filled together.
		for (int i = 0; i < capeButtons.size() && i < capeOnButton.size(); i++) {
			Button button = capeButtons.get(i);
			int index = capeOnButton.get(i);
			// Skips a tile whose index is past the list shown now.
			if (index >= source.size()) continue;
			CapeChoice cape = source.get(index);

			int x = button.getX() + 2;
			int y = button.getY() + 2;

			// Read every frame, so a texture that loads later appears in place of "...".
			Identifier texture = cape.texture().get();
			if (texture != null) {
				// The 10x16 region at (1,1) of a 64x32 cape texture is its front, stretched to
				// 20x32.
				graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y,
						1f, 1f, TILE_W - 4, TILE_H - 4, 10, 16, 64, 32);
			} else {
				// "-" when there is no texture, "..." while one may still come.
				graphics.centeredText(font,
						Component.literal(cape.settled().getAsBoolean() ? "-" : "..."),
						button.getX() + TILE_W / 2, button.getY() + TILE_H / 2 - 4, TEXT_DIM);
			}

			if (index == selected()) {
				outline(graphics, button.getX(), button.getY(), TILE_W, TILE_H);
			}
			// Green mark on the cape the account wears.
			if (mine && index < ownedCapes.size() && ownedCapes.get(index).active()) {
				// Owned and ownedCapes share their order, so index finds this tile's account
				// entry.
				graphics.fill(button.getX() + TILE_W - 7, button.getY() + 2,
						button.getX() + TILE_W - 2, button.getY() + 7, TEXT_GREEN);
			}
			if (button.isHovered()) hovered = cape.label();
		}

		// A hovered tile's name comes first, then the picked cape's name.
		Component label = hovered != null ? hovered : (selected != null
				? selected.label() : Component.empty());
		// In "My capes" the loading, unknown or none-owned text replaces the name, even while a
		// tile is hovered.
		if (mine && !ownedLoaded) {
			label = Lang.text(ownedLoading
					? "capesmod.skin.capes.loading" : "capesmod.skin.capes.unknown");
		} else if (mine && owned.isEmpty()) {
			label = Lang.text("capesmod.skin.capes.none_owned");
		}
		// Page numbers share the detail line, so the label is cut short of them.
		String page = pages() > 1 ? (capePage + 1) + "/" + pages() : "";
		// Room for the page text, such as "2/3", plus 6 pixels, is taken off the label, with at
		// least 10 pixels left.
		int labelWidth = Math.max(10, gridX1 - gridX0
				- (page.isEmpty() ? 0 : font.width(page) + 6));
		// Only the first wrapped line is drawn.
		List<FormattedText> lines = font.splitIgnoringLanguage(label, labelWidth);
		if (!lines.isEmpty()) {
			graphics.text(font, Component.literal(lines.get(0).getString()),
					gridX0, gridY0 - 12,
					hovered != null ? TEXT_WHITE : (mine && !ownedLoaded
							? TEXT_GRAY : TEXT_GOLD), false);
		}
		// Right-aligned to the grid's edge on the label line.
		if (!page.isEmpty()) {
			graphics.text(font, Component.literal(page),
					gridX1 - font.width(page), gridY0 - 12, TEXT_DIM, false);
		}
	}

	/**
	 * Draws a one-pixel gold frame just outside the w by h rectangle.
	 */
	private static void outline(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
		graphics.fill(x - 1, y - 1, x + w + 1, y, TEXT_GOLD);
		graphics.fill(x - 1, y + h, x + w + 1, y + h + 1, TEXT_GOLD);
		graphics.fill(x - 1, y, x, y + h, TEXT_GOLD);
		graphics.fill(x + w, y, x + w + 1, y + h, TEXT_GOLD);
	}

	/**
	 * Lines are 10 pixels apart; lines past maxLines are not drawn.
	 */
	private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y,
			int width, int color, int maxLines) {
		List<FormattedText> lines = font.splitIgnoringLanguage(text, width);
		for (int i = 0; i < lines.size() && i < maxLines; i++) {
			graphics.text(font, Component.literal(lines.get(i).getString()),
					x, y + i * 10, color, false);
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	private boolean overFigure(double mouseX, double mouseY) {
		return mouseX >= previewX0 && mouseX <= previewX1
				&& mouseY >= previewY0 && mouseY <= previewY1;
	}

	/**
	 * Both bounds are inclusive.
	 */
	private boolean overGrid(double mouseX, double mouseY) {
		return mouseX >= gridX0 && mouseX <= gridX1 && mouseY >= gridY0 && mouseY <= gridY1;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// The preview is not scrollable, only draggable.
		if (overGrid(mouseX, mouseY) && scrollY != 0 && pages() > 1) {
			// Scrolling up goes back a page.
			int before = capePage;
			// Scrolling down (negative scrollY) goes forward a page; the result is clamped to the
			// page range.
			capePage = Math.max(0, Math.min(pages() - 1,
					capePage + (scrollY < 0 ? 1 : -1)));
			if (capePage != before) tilesWanted = true;
			// The scroll is taken even at the first or last page, so it does not pass to other
			// widgets.
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// Button 1 is the right mouse button, so left clicks still reach the widgets over the
		// preview.
		if (event.button() == 1 && overFigure(event.x(), event.y())) {
			// 0.8 per pixel dragged: 50 pixels turns the figure by 40.
			yaw += (float) dragX * 0.8f;
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public void removed() {
		// Only textures are released; the picked bytes stay for a later init.
		releaseChosen();
		releaseRecent();
		super.removed();
	}

	@Override
	public void onClose() {
		// Returns to the screen this one was opened from.
		minecraft.setScreenAndShow(parent);
	}
}
