/*
 * Builds the tabbed settings screen for the mod's cosmetics: capes and privacy, name display, pets
 * and general options, and donor flair. init lays out only the rows of the current tab, and tab
 * clicks, popup choices and preview-mode buttons rebuild the widgets through rebuildWidgets.
 * Toggle rows write CapesConfig straight away and then relabel themselves. The badge, tag, colour
 * and accent pickers are drawn as a popup over the page, which takes every click while open. The
 * chosen tab and preview mode live in static fields, so they survive rebuilds and later instances.
 * When the screen is removed the config is persisted, and a changed pet gap is announced.
 */
package me.zalvivo.capesmod.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.ChristmasHat;
import me.zalvivo.capesmod.cosmetic.Purchases;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.FlairRenderer;
import me.zalvivo.capesmod.update.Updater;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class CapesSettingsScreen extends Screen {
	/**
	 * Every row is 280 px wide and 20 px tall, and each row moves the y cursor down by ROW_H +
	 * ROW_GAP = 24 px.
	 */
	private static final int ROW_W = 280, ROW_H = 20, ROW_GAP = 4;
	private static final int TEXT_WHITE = 0xFFFFFFFF;
	private static final int TEXT_GRAY = 0xFFAAAAAA;
	/**
	 * Fixed vertical anchors: the header title, the tab strip at 40 and the first settings row at
	 * 76, which the card and donor preview also offset from.
	 */
	private static final int TITLE_Y = 12, TABS_Y = 40, ROWS_Y = 76;

	/**
	 * One tab per section, each holding the language key of its label.
	 */
	private enum Section {
		CAPES("capesmod.settings.section.capes"), NAME("capesmod.settings.section.name"), OTHER("capesmod.settings.section.other"), DONOR("capesmod.settings.section.donor");

		/**
		 * Passed to Lang.text when the tab button is built.
		 */
		final String key;

		Section(String key) {
			this.key = key;
		}
	}

	/**
	 * Static so the last viewed tab survives rebuildWidgets and reopening the screen; privacy()
	 * resets it to CAPES.
	 */
	private static Section section = Section.CAPES;

	/**
	 * Shown again by onClose and handed to a new screen when the GUI mode is switched.
	 */
	private final Screen parent;
	private Button tagButton, badgeButton;
	private EditBox titleBox, colorBox;
	private Button colorButton, boldButton, italicButton;
	/**
	 * Set by init: rowsX is the left edge of the controls, previewX the left edge of the donor
	 * preview, and previewH the height shared by the donor card and preview pane.
	 */
	private int rowsX, previewX, previewH;
	/**
	 * Model rotation in degrees for the donor preview; mouseDragged changes it.
	 */
	private float previewYaw = 200;
	/**
	 * Read by drawDonorPreview; if serverName() returns null the preview still falls back to the
	 * account name.
	 */
	private static boolean serverTag; // the preview masquerading as the joined server (transient)

	// the DONOR tab's player preview sits right of the controls
	private static final int PREVIEW_W = 170, PREVIEW_GAP = 12;
	/**
	 * Set by the NAME branch of init 18 px below its last row; renderPage draws the sky-and-grass
	 * name scene from it.
	 */
	private int namePreviewY;

	/**
	 * The tab list is rebuilt on each init, so DONOR appears or disappears with
	 * CapesConfig.isDonor() at that moment; list order sets the left-to-right tab positions.
	 */
	private static List<Section> sections() {
		List<Section> l = new ArrayList<>(List.of(
				Section.CAPES, Section.NAME));
		l.add(Section.OTHER);
		if (CapesConfig.isDonor())
			l.add(Section.DONOR);
		return l;
	}

	public CapesSettingsScreen(Screen parent) {
		super(Lang.text("capesmod.settings.title"));
		this.parent = parent;
	}

	/** Opens on the CAPES page with the Privacy button highlighted for a moment. */
	public static CapesSettingsScreen privacy(Screen parent) {
		// The static section is set before construction so that the following init opens on CAPES.
		section = Section.CAPES;
		var s = new CapesSettingsScreen(parent);
		// The flash lasts 4000 ms; renderPage pulses the glow while time remains and fades it over
		// the last 600 ms.
		s.flashUntil = System.currentTimeMillis() + 4000;
		return s;
	}

	/**
	 * Only assigned on the CAPES page; renderPage checks it is non-null and visible before drawing
	 * the flash.
	 */
	private Button privacyButton;
	private long flashUntil;

	/**
	 * Runs on first show and on every rebuildWidgets: it picks the tabs, sizes the panel, adds the
	 * tab strip and then adds only the current section's rows, moving a y cursor down as it goes.
	 */
	@Override
	protected void init() {
		// init reruns on each rebuild, so icon entries for widgets from the previous layout are
		// dropped before new ones are added.
		icons.clear();
		var secs = sections();
		// The remembered tab may no longer be offered, for example if donor status is lost. In that
		// case it falls back to CAPES.
		if (!secs.contains(section)) section = Section.CAPES;
		// DONOR widens the panel to 280 + 12 + 170 = 462 px to fit the preview; on a 854 px wide
		// screen that centres it at sx = (854 - 462) / 2 = 196.
		int panelW = section == Section.DONOR ? ROW_W + PREVIEW_GAP + PREVIEW_W : ROW_W;
		int sx = (this.width - panelW) / 2;
		rowsX = sx;
		previewX = sx + ROW_W + PREVIEW_GAP;
		// tab strip — label tabs, evenly spread across the panel
		int tw = (panelW - (secs.size() - 1) * ROW_GAP) / secs.size();
		for (int i = 0; i < secs.size(); i++) {
			Section s = secs.get(i);
			// The lambda captures its own Section, stores it in the static field and rebuilds, so
			// init lays out the new tab.
			var tab = addRenderableWidget(Button.builder(Lang.text(s.key), b -> {
				section = s;
				rebuildWidgets();
			}).bounds(sx + i * (tw + ROW_GAP), TABS_Y, tw, ROW_H).build());
			// Highlights the tab that matches the current section.
			Ui.select(tab, s == section);
		}
		int y = ROWS_Y;
		switch (section) {
			case CAPES -> {
				addRenderableWidget(toggle(sx, y, CapesSettingsScreen::optifinePriorityLabel,
						() -> CapesConfig.setOptifinePriority(!CapesConfig.isOptifinePriority()),
						"capesmod.settings.optifine_priority.tooltip"));
				y += ROW_H + ROW_GAP;
				// PrivacyScreen is given this screen as its parent.
				privacyButton = addRenderableWidget(Button.builder(privacyLabel(),
						b -> minecraft.setScreenAndShow(new PrivacyScreen(this)))
						.bounds(sx, y, ROW_W, ROW_H)
						.tooltip(Tooltip.create(Lang.text("capesmod.settings.privacy.tooltip"))).build());
				icons.put(privacyButton, "eye");
				y += ROW_H + ROW_GAP;
			}
			case NAME -> {
				// the worn tag; the picker opens as a popup
				tagButton = addRenderableWidget(Button.builder(tagLabel(), b -> pop = Pop.TAG)
						.bounds(sx, y, ROW_W, ROW_H)
						.tooltip(Tooltip.create(Lang.text("capesmod.settings.tag_icon.tooltip"))).build());
				// With no worn tag a generic glyph is shown; otherwise renderPage blits the worn
				// tag's texture at the same spot.
				if (Flair.wornTag().isEmpty()) icons.put(tagButton, "tag");
				y += ROW_H + ROW_GAP;
				// Placed after the tag button so a refresh that changes owned tags can rebuild
				// this page.
				askTags();
				// your own name tag over your head
				addRenderableWidget(toggle(sx, y, CapesSettingsScreen::ownNameTagLabel,
						() -> CapesConfig.setShowOwnNameTag(!CapesConfig.isShowOwnNameTag()),
						"capesmod.settings.own_nametag.tooltip"));
				y += ROW_H + ROW_GAP;
				// a shadow on your own name
				addRenderableWidget(toggle(sx, y, CapesSettingsScreen::ownNameShadowLabel,
						() -> CapesConfig.setOwnNameShadow(!CapesConfig.isOwnNameShadow()),
						"capesmod.settings.own_name_shadow.tooltip"));
				y += ROW_H + ROW_GAP;
				// a translucent plate behind your own name; 0% turns it off
				var bg = addRenderableWidget(new BackgroundSlider(sx, y, ROW_W, ROW_H));
				bg.setTooltip(Tooltip.create(Lang.text("capesmod.settings.own_name_background.tooltip")));
				icons.put(bg, "sliders");
				y += ROW_H + ROW_GAP;
				// the name-plate preview sits under the NAME controls
				namePreviewY = y + 18;
				y += 58;
			}
			case OTHER -> {
				// The whole pet block, including the allay-call row, depends on petsRow().
				if (petsRow()) {
					addRenderableWidget(toggle(sx, y, CapesSettingsScreen::othersPetsLabel,
							() -> CapesConfig.setShowOthersPets(!CapesConfig.isShowOthersPets()),
							"capesmod.settings.others_pets.tooltip"));
					y += ROW_H + ROW_GAP;
					var petGap = addRenderableWidget(new PetGapSlider(sx, y, ROW_W, ROW_H));
					petGap.setTooltip(Tooltip.create(Lang.text("capesmod.settings.pet_gap.tooltip")));
					icons.put(petGap, "sliders");
					y += ROW_H + ROW_GAP;
					var petClimb = addRenderableWidget(new PetClimbSlider(sx, y, ROW_W, ROW_H));
					petClimb.setTooltip(Tooltip.create(Lang.text("capesmod.settings.pet_climb.tooltip")));
					icons.put(petClimb, "sliders");
					y += ROW_H + ROW_GAP;
					addRenderableWidget(toggle(sx, y, CapesSettingsScreen::petOnHeadLabel,
							() -> {
								CapesConfig.setPetOnHead(!CapesConfig.isPetOnHead());
								// others see this too, so re-announce
								CapeSyncClient.announce();
							}, "capesmod.settings.pet_on_head.tooltip"));
					y += ROW_H + ROW_GAP;
					// cycles through the allay call modes
					addRenderableWidget(toggle(sx, y, CapesSettingsScreen::allayCallLabel, () -> {
						var vs = CapesConfig.AllayCall.values();
						// Steps to the next enum constant and wraps with the modulo; with three
						// values, ordinal 2 goes to (2 + 1) % 3 = 0.
						CapesConfig.setAllayCall(vs[(CapesConfig.getAllayCall().ordinal() + 1) % vs.length]);
					}, "capesmod.settings.allay_call.tooltip"));
					y += ROW_H + ROW_GAP;
				}
				// switching the GUI mode reopens settings in the chosen style
				addRenderableWidget(toggle(sx, y, CapesSettingsScreen::guiLabel, () -> {
					// The flag is flipped first, then a screen of the newly chosen style opens;
					// the classic one gets a null parent, while the new one keeps this screen's
					// parent.
					CapesConfig.setClassicGui(!CapesConfig.isClassicGui());
					minecraft.setScreenAndShow(CapesConfig.isClassicGui()
							? new me.zalvivo.capesmod.gui.classic.CapesSettingsScreen(null)
							: new CapesSettingsScreen(parent));
				}, "capesmod.settings.gui.tooltip"));
				y += ROW_H + ROW_GAP;
				// Accent choice is offered only in the new GUI, and its button opens the ACCENT
				// popup instead of toggling.
				if (!CapesConfig.isClassicGui()) {
					addRenderableWidget(toggle(sx, y, CapesSettingsScreen::accentLabel,
							() -> pop = Pop.ACCENT, "capesmod.settings.ui_accent.tooltip"));
					y += ROW_H + ROW_GAP;
				}
				addRenderableWidget(toggle(sx, y, CapesSettingsScreen::christmasHatLabel,
						() -> CapesConfig.setChristmasHat(!CapesConfig.isChristmasHat()),
						"capesmod.settings.christmas_hat.tooltip"));
				y += ROW_H + ROW_GAP;
				addRenderableWidget(toggle(sx, y, CapesSettingsScreen::witchHatLabel,
						() -> CapesConfig.setWitchHat(!CapesConfig.isWitchHat()),
						"capesmod.settings.witch_hat.tooltip"));
				y += ROW_H + ROW_GAP;
				// the festive GUI option only shows in season
				if (ChristmasHat.season()) {
					addRenderableWidget(toggle(sx, y, CapesSettingsScreen::christmasGuiLabel,
							() -> CapesConfig.setChristmasGui(!CapesConfig.isChristmasGui()),
							"capesmod.settings.christmas_gui.tooltip"));
					y += ROW_H + ROW_GAP;
				}
			}
			// donorRows adds its widgets and returns the y below its last row.
			case DONOR -> y = donorRows(sx, y);
			default -> {}
		}
		// rowsBottom sizes the card on non-DONOR tabs; previewH is at least 200, e.g. the five
		// donor rows end at y = 76 + 5 * 24 = 196, and 196 - 76 + 16 = 136 rises to 200.
		rowsBottom = y;
		previewH = Math.max(y - ROWS_Y + 16, 200);
	}

	/** The donor flair rows: badge, title, colour, style and preview mode. Returns the next row y. */
	private int donorRows(int sx, int y) {
		// Opens the BADGE popup; the pick is applied in clickPopup.
		badgeButton = addRenderableWidget(Button.builder(badgeLabel(), b -> pop = Pop.BADGE)
				.bounds(sx, y, ROW_W, ROW_H)
				.tooltip(Tooltip.create(Lang.text("capesmod.settings.badge.tooltip"))).build());
		// empty badge slot shows a ghost icon
		if (CapesConfig.getBadge().isEmpty()) icons.put(badgeButton, "tag");
		y += ROW_H + ROW_GAP;
		// the title shown under your name
		titleBox = new EditBox(this.font, sx, y, ROW_W, ROW_H, Lang.text("capesmod.settings.title_hint"));
		// Titles are capped at 20 characters, and each edit is stored after Flair.clean.
		titleBox.setMaxLength(20);
		titleBox.setHint(Lang.text("capesmod.settings.title_hint"));
		titleBox.setValue(CapesConfig.getTitle());
		titleBox.setResponder(s -> CapesConfig.setTitle(Flair.clean(s)));
		addRenderableWidget(titleBox);
		y += ROW_H + ROW_GAP;
		// title colour: a hex field plus a button that opens the palette picker
		colorBox = new EditBox(this.font, sx, y, 70, ROW_H, Component.literal("#ffffff"));
		// Seven characters fit exactly a '#' and six hex digits.
		colorBox.setMaxLength(7);
		colorBox.setValue(CapesConfig.getTitleColor());
		colorBox.setResponder(s -> {
			// only a full #rrggbb value is taken
			var t = s.trim().toLowerCase();
			// Partial input such as "#ff" is ignored, so the config keeps the last full value;
			// "#FF8800" is lowercased and stored as "#ff8800".
			if (t.matches("#[0-9a-f]{6}")) {
				CapesConfig.setTitleColor(t);
				colorButton.setMessage(colorLabel());
			}
		});
		addRenderableWidget(colorBox);
		// Sits beside the 70 px hex box with a 4 px gap, filling the remaining 206 px of the row.
		colorButton = addRenderableWidget(Button.builder(colorLabel(), b -> pop = Pop.COLOR)
				.bounds(sx + 74, y, ROW_W - 74, ROW_H)
				.tooltip(Tooltip.create(Lang.text("capesmod.settings.color.tooltip"))).build());
		icons.put(colorButton, "palette");
		y += ROW_H + ROW_GAP;
		// style — two paired toggles
		boldButton = addRenderableWidget(Button.builder(boldLabel(), b -> {
			CapesConfig.setTitleBold(!CapesConfig.isTitleBold());
			boldButton.setMessage(boldLabel());
		}).bounds(sx, y, 138, ROW_H).build());
		italicButton = addRenderableWidget(Button.builder(italicLabel(), b -> {
			CapesConfig.setTitleItalic(!CapesConfig.isTitleItalic());
			italicButton.setMessage(italicLabel());
		}).bounds(sx + 142, y, 138, ROW_H).build());
		y += ROW_H + ROW_GAP;
		// preview mode — your plain name or the name the server shows
		var generic = addRenderableWidget(Button.builder(Lang.text("capesmod.settings.preview.generic"), b -> {
			serverTag = false;
			rebuildWidgets();
		}).bounds(sx, y, 138, ROW_H)
				.tooltip(Tooltip.create(Lang.text("capesmod.settings.preview.generic.tooltip"))).build());
		var server = addRenderableWidget(Button.builder(Lang.text("capesmod.settings.preview.server"), b -> {
			serverTag = true;
			rebuildWidgets();
		}).bounds(sx + 142, y, 138, ROW_H)
				.tooltip(Tooltip.create(Lang.text("capesmod.settings.preview.server.tooltip"))).build());
		// With no distinct server name the server button is disabled; onServer needs both flags,
		// so a leftover serverTag never highlights the disabled button.
		server.active = serverName() != null;
		boolean onServer = serverTag && server.active;
		Ui.select(generic, !onServer);
		Ui.select(server, onServer);
		icons.put(generic, "user");
		icons.put(server, "globe");
		y += ROW_H + ROW_GAP;
		return y;
	}

	/** The name the joined server shows for you — null outside a server or when it is just your account name. */
	private Component serverName() {
		LocalPlayer player = minecraft.player;
		// Needs both an in-world player and a connection; the main menu has neither.
		if (player == null || minecraft.getConnection() == null) return null;
		String me = minecraft.getUser().getName();
		var own = player.getDisplayName();
		// A display name that differs from the account name is taken first; only when it matches
		// is the tab-list entry checked.
		if (own != null && !own.getString().equals(me)) return own;
		PlayerInfo tab = minecraft.getConnection().getPlayerInfo(player.getUUID());
		// otherwise the tab list may carry a different name
		if (tab != null && tab.getTabListDisplayName() != null
				&& !tab.getTabListDisplayName().getString().equals(me))
			return tab.getTabListDisplayName();
		return null;
	}

	/** The donor preview pane: your name with badge and title above the live player model. */
	private void drawDonorPreview(GuiGraphicsExtractor g) {
		// The pane starts at ROWS_Y - 10, the same top as the settings card, and uses previewH so
		// both end level.
		int cx = previewX, cy = ROWS_Y - 10, cw = PREVIEW_W, ch = previewH;
		Ui.panel(g, cx, cy, cw, ch, 8, 0xFF16171D, 0x14FFFFFF);
		Ui.text(g, Ui.bold(Lang.text("capesmod.settings.preview")), cx + 10, cy + 9, Ui.INK);
		// Flair.local() supplies the badge and title drawn above the model.
		var tag = Flair.local();
		var baseName = serverTag ? serverName() : null;
		if (baseName == null) baseName = Component.literal(minecraft.getUser().getName());
		MutableComponent name = Ui.gameFont(baseName);
		int mcx = cx + cw / 2;
		var lp = minecraft.player;
		// top leaves 24 px for the pane header plus 34 px for a name plate with title, or 24 px
		// without.
		int top = cy + 24 + (tag.hasTitle() ? 34 : 24);
		int bot = cy + ch - 8;
		// Model scale is the smaller of half the free height and 36% of the pane width, but never
		// below 24; with ch = 200 and no title, top = 114, bot = 258, and min(72, 61) gives 61.
		int scale = Math.max(24, Math.min((int) ((bot - top) * 0.50f), (int) (cw * 0.36f)));
		// the name plate sits above the model's head
		int plateY = (top + bot) / 2 - Math.round(scale * 0.95f) - (tag.hasTitle() ? 24 : 14);
		int nameW = this.font.width(name);
		// The name is centred together with the 10 px a badge adds to its right, so name and badge
		// are centred as one.
		int nameX = mcx - (nameW + (tag.hasBadge() ? 10 : 0)) / 2;
		// A translucent plate one pixel wider than the text on each side, like an in-game name
		// tag.
		g.fill(nameX - 2, plateY - 1, nameX + nameW + 1, plateY + 9, 0x40000000);
		g.text(this.font, name, nameX, plateY, TEXT_WHITE, false);
		if (tag.hasBadge())
			Icons.badge(g, tag.badge(), nameX + nameW + 2, plateY);
		if (tag.hasTitle()) {
			MutableComponent t = Ui.gameFont(tag.titleComponent());
			// The title gets its own plate directly under the name, centred on the pane.
			g.fill(mcx - this.font.width(t) / 2 - 2, plateY + 9, mcx + this.font.width(t) / 2 + 1, plateY + 19, 0x40000000);
			g.text(this.font, t, mcx - this.font.width(t) / 2, plateY + 10, TEXT_WHITE, false);
		}
		// Without a player there is no model to draw, so only the name plate and a notice appear.
		if (lp == null) {
			Ui.centered(g, Lang.text("capesmod.ui.home.no_world"), mcx, (top + bot) / 2, Ui.DIM);
			return;
		}
		// show the chosen pet with the model only while it is drawn
		Pets.preview(Pets.chosen());
		// The finally calls Pets.preview(-2) even if rendering throws, so the previewed pet is
		// only active while the model is drawn.
		try {
			EntityPreviewUtil.render(g, lp, cx + 4, top, cx + cw - 4, bot,
					previewYaw, 0, scale, null, null, false, true, false,
					0, null, 0);
		} finally {
			Pets.preview(-2);
		}
	}

	/**
	 * Maps the slider's 0..1 value to a 0..100 percentage for the name background plate.
	 */
	private static final class BackgroundSlider extends AbstractSliderButton {
		BackgroundSlider(int x, int y, int w, int h) {
			super(x, y, w, h, Component.empty(), CapesConfig.getOwnNameBackground() / 100.0);
			// The label is set once after construction because the base constructor gets an empty
			// message.
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			// A value of 0.374 rounds to 37%; exactly 0 shows the "off" text instead of "0%".
			int p = (int) Math.round(value * 100);
			setMessage(Lang.text("capesmod.settings.own_name_background",
					p == 0 ? Lang.raw("capesmod.settings.own_name_background.off") : p + "%"));
		}

		@Override
		protected void applyValue() {
			CapesConfig.setOwnNameBackground((int) Math.round(value * 100));
		}
	}

	/** Pet follow gap in blocks, 1..5. */
	private static final class PetGapSlider extends AbstractSliderButton {
		PetGapSlider(int x, int y, int w, int h) {
			// A stored gap of 3 starts the slider at (3 - 1) / 4 = 0.5.
			super(x, y, w, h, Component.empty(), (CapesConfig.getPetGap() - 1) / 4.0);
			updateMessage();
		}

		private int blocks() {
			// Rounds to one of five steps: a value of 0.6 gives 1 + round(2.4) = 3 blocks.
			return 1 + (int) Math.round(value * 4.0);
		}

		@Override
		protected void updateMessage() {
			setMessage(Lang.text("capesmod.settings.pet_gap", blocks()));
		}

		@Override
		protected void applyValue() {
			CapesConfig.setPetGap(blocks());
		}
	}

	/** Pet climb height in blocks, 2..5. */
	private static final class PetClimbSlider extends AbstractSliderButton {
		PetClimbSlider(int x, int y, int w, int h) {
			// A stored climb of 4 starts the slider at (4 - 2) / 3 ≈ 0.67.
			super(x, y, w, h, Component.empty(), (CapesConfig.getPetClimb() - 2) / 3.0);
			updateMessage();
		}

		private int blocks() {
			// A value of 0.5 gives 2 + round(1.5) = 4 blocks, so the slider snaps to four steps
			// from 2 to 5.
			return 2 + (int) Math.round(value * 3.0);
		}

		@Override
		protected void updateMessage() {
			setMessage(Lang.text("capesmod.settings.pet_climb", blocks()));
		}

		@Override
		protected void applyValue() {
			CapesConfig.setPetClimb(blocks());
		}
	}

	private static Component allayCallLabel() {
		// The KEY mode includes the current binding of the allay-call key, so the label follows
		// rebinding.
		var call = switch (CapesConfig.getAllayCall()) {
			case CROUCH -> Lang.text("capesmod.settings.allay_call.crouch");
			case KEY -> Lang.text("capesmod.settings.allay_call.key", CapesModClient.allayCallKey.getTranslatedKeyMessage());
			case NEVER -> Lang.text("capesmod.settings.allay_call.never");
		};
		return Lang.text("capesmod.settings.allay_call", call);
	}

	private static Component accentLabel() {
		// The current accent index selects the suffix of the accent's name key.
		return Lang.text("capesmod.settings.ui_accent",
				Lang.text("capesmod.settings.ui_accent." + Ui.ACCENT_KEYS[Ui.accentNow()]));
	}

	private static Component christmasGuiLabel() {
		return Lang.text("capesmod.settings.christmas_gui", yesNo(CapesConfig.isChristmasGui()));
	}

	private static Component guiLabel() {
		return Lang.text("capesmod.settings.gui",
				Lang.text(CapesConfig.isClassicGui() ? "capesmod.welcome.classic_short" : "capesmod.welcome.new"));
	}

	private static Component witchHatLabel() {
		return Lang.text("capesmod.settings.witch_hat", yesNo(CapesConfig.isWitchHat()));
	}

	private static Component christmasHatLabel() {
		return Lang.text("capesmod.settings.christmas_hat", yesNo(CapesConfig.isChristmasHat()));
	}

	private static Component petOnHeadLabel() {
		return Lang.text("capesmod.settings.pet_on_head", yesNo(CapesConfig.isPetOnHead()));
	}

	/** Cycles the title colour through the chat palette. */
	private void cycleColor() {
		int cur = Flair.parseColor(CapesConfig.getTitleColor());
		var fs = colors();
		int idx = -1;
		for (int i = 0; i < fs.length; i++) {
			Integer v = Flair.colorOf(fs[i]);
			if (v != null && v == cur) idx = i;
		}
		var next = fs[(idx + 1) % fs.length];
		String hex = Flair.hex(Flair.colorOf(next));
		CapesConfig.setTitleColor(hex);
		colorBox.setValue(hex);
		colorButton.setMessage(colorLabel());
	}

	/** The chat formattings that carry a colour. */
	private static ChatFormatting[] colors() {
		return Arrays.stream(ChatFormatting.values()).filter(c -> Flair.colorOf(c) != null)
				.toArray(ChatFormatting[]::new);
	}

	/** The worn tag's name for the button, or "none". */
	private static Component tagLabel() {
		// An empty worn tag means none is worn.
		String w = Flair.wornTag();
		return Lang.text("capesmod.settings.tag_icon",
				Lang.raw(w.isEmpty() ? "capesmod.settings.badge.none" : "capesmod.badge." + w));
	}

	/** Refreshes owned tags once per screen; rebuilds the NAME page if they changed. */
	private void askTags() {
		// tagsAsked is an instance field, so rebuilds reuse the first request and only a new
		// screen refreshes again.
		if (tagsAsked) return;
		tagsAsked = true;
		// A snapshot taken before the refresh, compared in the callback to see if anything
		// changed.
		var before = Flair.ownTags();
		CapeSyncHttp.refresh(ok -> {
			// The callback rebuilds only if this screen is still shown, still on NAME, and the
			// owned tags differ from the snapshot.
			if (Minecraft.getInstance().gui.screen() == this && section == Section.NAME
					&& !before.equals(Flair.ownTags())) rebuildWidgets();
		});
	}

	/** Current badge for the button; unknown ids are shown with spaces for underscores. */
	private Component badgeLabel() {
		// Checked in order: empty shows "none", "crown" and known TAGS use their language keys,
		// and any other id is shown raw with underscores as spaces, e.g. "gold_star" becomes "gold
		// star".
		String b = CapesConfig.getBadge();
		String name = b.isEmpty() ? Lang.raw("capesmod.settings.badge.none")
				: "crown".equals(b) ? Lang.raw("capesmod.badge.crown")
				: Flair.TAGS.contains(b) ? Lang.raw("capesmod.badge." + b)
				: b.replace('_', ' ');
		return Lang.text("capesmod.settings.badge", name);
	}

	/** Current title colour: the palette name when it matches exactly, otherwise the hex. */
	private Component colorLabel() {
		// The nearest palette entry is named only when its colour equals the stored one exactly;
		// any off-palette colour falls back to its hex form.
		int c = Flair.parseColor(CapesConfig.getTitleColor());
		var f = Flair.nearestFormatting(c);
		Integer onPalette = Flair.colorOf(f);
		String name = onPalette != null && onPalette == c ? Flair.nameOf(f).replace('_', ' ') : Flair.hex(c);
		return Lang.text("capesmod.settings.color", name);
	}

	private Component boldLabel() {
		return Lang.text("capesmod.settings.bold", yesNo(CapesConfig.isTitleBold()));
	}

	private Component italicLabel() {
		return Lang.text("capesmod.settings.italic", yesNo(CapesConfig.isTitleItalic()));
	}

	/**
	 * Builds a full-width row button that runs its action and then reads the label again, so the
	 * text always shows the value just written.
	 */
	private Button toggle(int x, int y, Supplier<Component> label, Runnable action, String tip) {
		var b = Button.builder(label.get(), btn -> {
			action.run();
			btn.setMessage(label.get());
		}).bounds(x, y, ROW_W, ROW_H).tooltip(Tooltip.create(Lang.text(tip))).build();
		// The icon key comes from the tooltip key: "capesmod.settings.pet_on_head.tooltip" becomes
		// "pet_on_head", which maps to "cat"; keys not in ICONS get "settings".
		String key = tip.replace("capesmod.settings.", "").replace(".tooltip", "");
		icons.put(b, ICONS.getOrDefault(key, "settings"));
		return b;
	}

	/**
	 * Keyed by the tooltip keys with their prefix and suffix removed, as toggle derives them.
	 */
	private static final Map<String, String> ICONS = Map.ofEntries(
			Map.entry("optifine_priority", "optifine"),
			Map.entry("privacy", "eye"),
			Map.entry("own_nametag", "user"),
			Map.entry("own_name_shadow", "type"),
			Map.entry("others_pets", "users"),
			Map.entry("pet_on_head", "cat"),
			Map.entry("allay_call", "bell"),
			Map.entry("ui_accent", "palette"),
			Map.entry("christmas_hat", "gift"),
			Map.entry("gui", "layers"),
			Map.entry("witch_hat", "wand"),
			Map.entry("christmas_gui", "sparkles"),
			Map.entry("auto_update", "download"));

	/**
	 * Keyed by widget; renderPage draws each glyph at the widget's left edge, and insertion order
	 * sets the drawing order.
	 */
	private final Map<AbstractWidget, String> icons = new LinkedHashMap<>();

	/**
	 * The y below the last row, set at the end of init.
	 */
	private int rowsBottom;
	private boolean tagsAsked;

	/**
	 * While a popup is open, the page gets the mouse at -10000 so no page widget shows hover, and
	 * the popup is drawn on top.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
		boolean open = pop != Pop.NONE;
		renderPage(g, open ? -10000 : mouseX, open ? -10000 : mouseY, partialTicks);
		if (open) drawPopup(g, mouseX, mouseY);
	}

	// popup pickers drawn over the page: accent, title colour, badge and tag
	private enum Pop {
		NONE, ACCENT, COLOR, BADGE, TAG
	}

	/**
	 * NONE means the page takes input; any other value routes clicks to clickPopup and makes
	 * Escape close the picker.
	 */
	private Pop pop = Pop.NONE;

	/**
	 * The entry count of the open picker; the grid, hit tests and drawing all loop over it.
	 */
	private int popCount() {
		return switch (pop) {
			case ACCENT -> Ui.accentsNow().size();
			case COLOR -> colors().length;
			case BADGE -> BadgeScreen.choices().size();
			case TAG -> Flair.tagChoices().size();
			case NONE -> 0;
		};
	}

	/**
	 * The badge grid uses ceil(sqrt(2 * count)) columns, clamped to 6..12: 20 badges give
	 * ceil(6.32) = 7 columns.
	 */
	private int popCols() {
		return switch (pop) {
			case COLOR -> 8;
			case ACCENT -> 4;
			case TAG -> 3;
			default -> Math.max(6, Math.min(12, (int) Math.ceil(Math.sqrt(popCount() * 2.0))));
		};
	}

	/** Cell width in pixels. */
	private int popCell() {
		// Cells are square except TAG, whose height comes from popCellH.
		return switch (pop) {
			case COLOR -> 30;
			case ACCENT -> 48;
			case TAG -> 100;
			default -> 24;
		};
	}

	/**
	 * Tag cells are 48 px tall to fit an icon above a label.
	 */
	private int popCellH() {
		return pop == Pop.TAG ? 48 : popCell();
	}

	/** Popup x, y, width and height, centred on screen. */
	private int[] popupBox() {
		// Rows are a ceiling division; 16 colours in 8 columns give 2 rows, w = 8 * 30 + 16 = 256
		// and h = 2 * 30 + 34 + 14 = 108.
		int rows = (popCount() + popCols() - 1) / popCols();
		int w = popCols() * popCell() + 16;
		// The extra 14 px holds the help line, which the accent picker does not draw.
		int h = rows * popCellH() + 34 + (pop == Pop.ACCENT ? 0 : 14);
		// Centred on screen, with the top clamped to 4 px so a tall popup does not start above the
		// screen.
		return new int[] { (this.width - w) / 2, Math.max(4, (this.height - h) / 2), w, h };
	}

	/**
	 * The first cell starts 10 px in and 28 px down, below the title; each hit box is 4 px smaller
	 * than its pitch, so gaps and outside points return -1.
	 */
	private int cellAt(double x, double y) {
		int[] bx = popupBox();
		int c = popCell();
		for (int i = 0; i < popCount(); i++)
			if (Ui.inside(x, y, bx[0] + 10 + (i % popCols()) * c, bx[1] + 28 + (i / popCols()) * popCellH(), c - 4, popCellH() - 4)) return i;
		return -1;
	}

	/** Index of the currently chosen entry, or -1. */
	private int picked() {
		// Each case looks up the current config value in the same list the grid draws, so the
		// index matches a cell.
		return switch (pop) {
			case ACCENT -> Ui.accentsNow().indexOf(CapesConfig.getUiAccent());
			case COLOR -> {
				int cur = Flair.parseColor(CapesConfig.getTitleColor());
				var fs = colors();
				for (int i = 0; i < fs.length; i++) {
					Integer v = Flair.colorOf(fs[i]);
					if (v != null && v == cur) yield i;
				}
				yield -1;
			}
			case BADGE -> BadgeScreen.choices().indexOf(CapesConfig.getBadge());
			// Never -1: an unknown worn tag falls back to the first entry.
			case TAG -> Math.max(0, Flair.tagChoices().indexOf(Flair.wornTag()));
			case NONE -> -1;
		};
	}

	/** Stable hover animation key per (pop, slot). */
	private final Object[] popKeys = new Object[384];

	/**
	 * Each (picker, slot) pair gets one lazily created key object, so hover animations persist
	 * across frames; slots past 63 share the key of slot 63.
	 */
	private Object popKey(int i) {
		int k = Math.min(popKeys.length - 1, pop.ordinal() * 64 + Math.min(63, i));
		return popKeys[k] == null ? (popKeys[k] = new Object()) : popKeys[k];
	}

	private void drawPopup(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// The oversized fill dims the whole screen behind the popup.
		g.fill(-4000, -4000, this.width + 4000, this.height + 4000, 0x88000000);
		int[] bx = popupBox();
		Ui.panel(g, bx[0], bx[1], bx[2], bx[3], 8, 0xFF1A1B21, 0x22FFFFFF);
		String icon = pop == Pop.BADGE || pop == Pop.TAG ? "tag" : "palette";
		String title = switch (pop) {
			case ACCENT -> "capesmod.ui.accent";
			case COLOR -> "capesmod.settings.color.title";
			case TAG -> "capesmod.settings.tag_icon.title";
			default -> "capesmod.badge.title";
		};
		Ui.icon(g, icon, bx[0] + 10, bx[1] + 9, 9, Ui.ACCENT_BRIGHT);
		Ui.text(g, Ui.bold(Lang.text(title)), bx[0] + 24, bx[1] + 9, Ui.INK);
		// hov is the cell under the mouse and sel the current choice, each -1 when none.
		int hov = cellAt(mouseX, mouseY), sel = picked();
		int c = popCell(), w = c - 4, h = popCellH() - 4;
		for (int i = 0; i < popCount(); i++) {
			int x = bx[0] + 10 + (i % popCols()) * c, y = bx[1] + 28 + (i / popCols()) * popCellH();
			// The swatch colour is the accent's own colour, the palette colour made opaque, or the
			// UI accent for badges and tags.
			int cx = x + w / 2, sw = switch (pop) {
				case ACCENT -> Ui.ACCENTS[Ui.accentsNow().get(i)][0];
				case COLOR -> 0xFF000000 | Flair.colorOf(colors()[i]);
				default -> Ui.ACCENT;
			};
			// locked tiles never take the hover fill
			boolean locked = tagLocked(i);
			// Hover progress th drives the fill alpha from 10 up to 48; cells not hovered get a
			// faint white fill.
			float th = Ui.hover(popKey(i), hov == i && !locked);
			Ui.round(g, x, y, w, h, 6, th > 0 ? Ui.alpha(sw, (int) (10 + 38 * th)) : 0x0AFFFFFF);
			// The selected cell gets a solid ring, and a hovered one a ring that fades in with the
			// hover.
			if (i == sel || th > 0) Ui.ring(g, x, y, w, h, 6, i == sel ? sw : Ui.alpha(sw, (int) (255 * th)));
			switch (pop) {
				case ACCENT -> {
					Ui.round(g, cx - 9, y + 6, 18, 18, 9, sw);
					if (i == sel) Ui.icon(g, "check", cx - 4, y + 11, 8, 0xFFFFFFFF);
					Ui.centered(g, Lang.text("capesmod.settings.ui_accent." + Ui.ACCENT_KEYS[Ui.accentsNow().get(i)]),
							cx, y + 30, i == sel ? Ui.INK : Ui.DIM);
				}
				case COLOR -> {
					Ui.round(g, cx - 8, y + (h - 16) / 2, 16, 16, 8, sw);
					// The check is black on light swatches, using the colour's low 24 bits against
					// 0xA0A0A0, so a light colour such as 0xFFFF55 gets a black mark.
					if (i == sel) Ui.icon(g, "check", cx - 4, y + (h - 8) / 2, 8,
							(sw & 0x00FFFFFF) > 0x00A0A0A0 ? 0xFF000000 : 0xFFFFFFFF);
				}
				case TAG -> {
					// tags you don't hold are dimmed and show a lock
					String t = Flair.tagChoices().get(i);
					// The empty entry stands for wearing no tag and shows an "x".
					if (t.isEmpty()) Ui.icon(g, "x", cx - 6, y + 9, 12, Ui.DIM);
					else {
						g.blit(RenderPipelines.GUI_TEXTURED, Flair.tagTexture(t), cx - 8, y + 7, 0, 0, 16, 16, 64, 64, 64, 64,
								locked ? 0x50FFFFFF : 0xFFFFFFFF);
						if (locked) Ui.icon(g, "lock", x + w - 14, y + 5, 8, Ui.MUTE);
					}
					// Locked tags starting with "bug_" all show the shared bug label instead of
					// their own name.
					Ui.centered(g, Lang.text(t.isEmpty() ? "capesmod.settings.tag_icon.none"
							: locked && t.startsWith("bug_") ? "capesmod.badge.bug" : "capesmod.badge." + t),
							cx, y + 30, i == sel ? Ui.INK : locked ? Ui.MUTE : Ui.DIM);
				}
				default -> {
					// The BADGE grid: an empty id is the "no badge" choice.
					if (BadgeScreen.choices().get(i).isEmpty())
						Ui.icon(g, "x", cx - 4, y + (h - 8) / 2, 8, Ui.DIM);
					else Icons.badge(g, BadgeScreen.choices().get(i), cx - 4, y + (h - 9) / 2);
				}
			}
		}
		// per-picker help line at the bottom of the popup
		if (pop == Pop.COLOR) {
			// Shows the hovered colour's name, or the selected one when nothing is hovered.
			int who = hov >= 0 ? hov : sel;
			if (who >= 0)
				Ui.centered(g, Component.literal(Flair.nameOf(colors()[who]).replace('_', ' ')),
						bx[0] + bx[2] / 2, bx[1] + bx[3] - 16, Ui.DIM);
		} else if (pop == Pop.TAG)
			Ui.centered(g, Lang.text(hov >= 0 && tagLocked(hov)
					? "capesmod.settings.tag_icon.locked" : "capesmod.settings.tag_icon.one"),
					bx[0] + bx[2] / 2, bx[1] + bx[3] - 16, Ui.DIM);
		else if (pop == Pop.BADGE)
			Ui.centered(g, Lang.text("capesmod.badge.help"), bx[0] + bx[2] / 2, bx[1] + bx[3] - 16, Ui.DIM);
	}

	/** A tag shown in the picker that you don't hold. */
	private boolean tagLocked(int i) {
		// Only tag cells can be locked; a negative index from a miss is never locked.
		if (pop != Pop.TAG || i < 0) return false;
		String t = Flair.tagChoices().get(i);
		return !t.isEmpty() && !Flair.holdsTag(t);
	}

	/**
	 * Returns true in every case, so page widgets under the popup never get the click; a click
	 * outside any cell closes the popup without a change.
	 */
	private boolean clickPopup(double mx, double my) {
		int i = cellAt(mx, my);
		// The popup stays open and nothing changes.
		if (tagLocked(i)) return true; // locked tags swallow the click
		if (i >= 0) switch (pop) {
			case ACCENT -> CapesConfig.setUiAccent(Ui.accentsNow().get(i));
			case COLOR -> CapesConfig.setTitleColor(Flair.hex(Flair.colorOf(colors()[i])));
			case BADGE -> CapesConfig.setBadge(BadgeScreen.choices().get(i));
			case TAG -> Flair.wearTag(Flair.tagChoices().get(i));
			default -> {}
		}
		// Closing and rebuilding refreshes button labels and icons that show the new choice.
		pop = Pop.NONE;
		rebuildWidgets();
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		// An open popup takes the click before any widget.
		if (pop != Pop.NONE) return clickPopup(click.x(), click.y());
		return super.mouseClicked(click, doubled);
	}

	private void renderPage(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
		// The backdrop is drawn first so everything else lies over it.
		ChristmasGui.backdrop(g, this.width, this.height);
		// DONOR's card matches the preview height; elsewhere it ends below the last row
		int cardH = section == Section.DONOR ? previewH : Math.max(30, rowsBottom - ROWS_Y + 16);
		Ui.panel(g, rowsX - 10, ROWS_Y - 10, 300, cardH, 8, 0xFF16171D, 0x14FFFFFF);
		// The widgets render inside Frame.base, after the card and before the icons drawn over
		// them.
		Frame.base(this, () -> super.extractRenderState(g, mouseX, mouseY, partialTicks));
		// glyphs on the buttons
		for (var entry : icons.entrySet()) {
			var w = entry.getKey();
			// Hidden widgets get no glyph.
			if (!w.visible) continue;
			Ui.icon(g, entry.getValue(), w.getX() + 8, w.getY() + (w.getHeight() - 10) / 2, 10, 0xFFC9CCD4);
		}
		// the worn tag's texture as the tag button's icon
		if (section == Section.NAME && tagButton != null && !Flair.wornTag().isEmpty())
			g.blit(RenderPipelines.GUI_TEXTURED, Flair.tagTexture(Flair.wornTag()),
					tagButton.getX() + 8, tagButton.getY() + (tagButton.getHeight() - 10) / 2,
					0, 0, 10, 10, 64, 64, 64, 64);
		Ui.header(g, "settings", this.title, Lang.text("capesmod.settings.subtitle"));
		// the privacy flash — a pulsing glow around the privacy button that fades out
		long left = flashUntil - System.currentTimeMillis();
		if (left > 0 && privacyButton != null && privacyButton.visible) {
			float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 160.0);
			float fade = Math.min(1f, left / 600f);
			int px = privacyButton.getX(), py = privacyButton.getY();
			Ui.round(g, px, py, privacyButton.getWidth(), privacyButton.getHeight(), 5,
					Ui.alpha(Ui.ACCENT, (int) ((32 + 48 * pulse) * fade)));
			Ui.ring(g, px - 1, py - 1, privacyButton.getWidth() + 2, privacyButton.getHeight() + 2, 6,
					Ui.alpha(Ui.ACCENT, (int) (255 * fade)));
		}
		int cx = this.width / 2;
		String me = minecraft.getUser().getName();
		if (section == Section.NAME) {
			g.centeredText(this.font, Lang.text("capesmod.settings.own_name_background.preview"), cx,
					namePreviewY - 14, TEXT_GRAY);
			// The scene is at least 150 px wide, or the name's width plus 60.
			int w = Math.max(150, this.font.width(Ui.gameFont(Component.literal(me))) + 60);
			int px = cx - w / 2, py = namePreviewY - 2, ph = 34;
			// a small sky-and-grass scene behind your name
			Ui.round(g, px, py, w, ph, 8, 0xFF5E86C9);
			g.fill(px + 4, py + 10, px + w - 4, py + ph - 16, 0x2287A9D8);
			g.fill(px + 2, py + 16, px + w - 2, py + ph - 10, 0x3387B5E0);
			Ui.round(g, px, py + ph - 9, w, 9, 4, 0xFF4F7D33);
			g.fill(px, py + ph - 9, px + w, py + ph - 5, 0xFF5B8C3A);
			// the name background plate, as the background slider sets it
			int grey = FlairRenderer.listGrey();
			if (grey != 0) g.fill(cx - this.font.width(Ui.gameFont(Component.literal(me))) / 2 - 1, py + 11,
					cx + this.font.width(Ui.gameFont(Component.literal(me))) / 2 + 1, py + 21, grey);
			// The text shadow follows the own-name-shadow toggle, so the preview matches the
			// setting.
			g.text(this.font, Ui.gameFont(Component.literal(me)), cx - this.font.width(Ui.gameFont(Component.literal(me))) / 2, py + 12, TEXT_WHITE, CapesConfig.isOwnNameShadow());
		} else if (section == Section.DONOR) {
			// The chosen badge is drawn over the badge button's icon spot.
			if (badgeButton != null && !CapesConfig.getBadge().isEmpty())
				Icons.badge(g, CapesConfig.getBadge(), badgeButton.getX() + 6, badgeButton.getY() + 5);
			drawDonorPreview(g);
		}
	}

	/**
	 * Only the DONOR tab has a preview, and the hit area matches its pane.
	 */
	private boolean onPreview(double mx, double my) {
		return section == Section.DONOR
				&& Ui.inside(mx, my, previewX, ROWS_Y - 10, PREVIEW_W, previewH);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
		if (onPreview(click.x(), click.y())) { // drag the avatar to rotate
			// Two degrees per pixel of drag; the modulo keeps the yaw within ±360.
			previewYaw = (float) ((previewYaw + dx * 2) % 360);
			return true;
		}
		return super.mouseDragged(click, dx, dy);
	}

	/**
	 * Captured when the screen is created, so removed() can tell if the gap changed during this
	 * visit.
	 */
	private final int petGapAtOpen = CapesConfig.getPetGap();

	/** Saves the settings when the screen goes away. */
	@Override
	public void removed() {
		// Runs whenever the screen goes away, including when the GUI mode switch replaces it.
		CapesConfig.persist();
		// others see the pet gap too, so re-announce when it changed
		if (CapesConfig.getPetGap() != petGapAtOpen)
			CapeSyncClient.announce();
		super.removed();
	}

	@Override
	public void onClose() {
		// an open picker closes first
		if (pop != Pop.NONE) {
			// Escape with a picker open only closes it; the page widgets stay as they were.
			pop = Pop.NONE;
			return;
		}
		// Going back to the parent removes this screen, and removed() then saves.
		minecraft.setScreenAndShow(parent);
	}

	private static Component autoUpdateLabel() {
		var waiting = Updater.waiting();
		if (!waiting.isEmpty())
			return Lang.text("capesmod.settings.auto_update.waiting", waiting);
		return Lang.text("capesmod.settings.auto_update", yesNo(CapesConfig.isAutoUpdate()));
	}

	private static Component optifinePriorityLabel() {
		return Lang.text("capesmod.settings.optifine_priority", yesNo(CapesConfig.isOptifinePriority()));
	}

	private static Component privacyLabel() {
		return Lang.text("capesmod.settings.privacy", PrivacyScreen.privacyName());
	}

	/**
	 * The whole pet block in OTHER depends on the "kitten" pack being visible.
	 */
	private static boolean petsRow() {
		return Purchases.packVisible("kitten");
	}

	private static Component othersPetsLabel() {
		return Lang.text("capesmod.settings.others_pets", yesNo(CapesConfig.isShowOthersPets()));
	}

	private static Component ownNameTagLabel() {
		return Lang.text("capesmod.settings.own_nametag", yesNo(CapesConfig.isShowOwnNameTag()));
	}

	private static Component ownNameShadowLabel() {
		return Lang.text("capesmod.settings.own_name_shadow", yesNo(CapesConfig.isOwnNameShadow()));
	}

	/**
	 * Returns the translated yes or no string used inside the toggle labels.
	 */
	private static String yesNo(boolean z) {
		return Lang.raw(z ? "capesmod.yes" : "capesmod.no");
	}

}
