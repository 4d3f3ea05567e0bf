package me.zalvivo.capesmod.gui.classic;

import com.mojang.blaze3d.Blaze3D;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.cape.CapeImageUtil;
import me.zalvivo.capesmod.cape.CapeManager;
import me.zalvivo.capesmod.cape.CustomCapeTexture;
import me.zalvivo.capesmod.cape.OptifineCapeEditor;
import me.zalvivo.capesmod.cape.SharedCapeTexture;
import me.zalvivo.capesmod.cape.VanillaCapes;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.CosmeticManager;
import me.zalvivo.capesmod.cosmetic.CosmeticModel;
import me.zalvivo.capesmod.cosmetic.HaloLayer;
import me.zalvivo.capesmod.cosmetic.HeadWearLayer;
import me.zalvivo.capesmod.cosmetic.Purchases;
import me.zalvivo.capesmod.cosmetic.WingsLayer;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.EntityPreviewUtil;
import me.zalvivo.capesmod.gui.Heads;
import me.zalvivo.capesmod.gui.Icons;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.Favorites;
import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.GalleryClient;
import me.zalvivo.capesmod.sync.MojangSession;
import me.zalvivo.capesmod.sync.Submissions;
import me.zalvivo.capesmod.update.Updater;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Schermata principale del mod. Le linguette in cima cambiano il contenuto
 * della griglia sotto, che mostra quattro carte per pagina, con {@code <} e
 * {@code >} per cambiare pagina. Ogni carta ha un'anteprima 3D del giocatore
 * e un bottone di azione, con eventuali bottoni-icona a fianco.
 */
public class CapesScreen extends Screen {

	private static final int TEXT_WHITE = 0xFFFFFFFF;
	private static final int TEXT_GOLD = 0xFFFFD700;
	private static final int TEXT_GRAY = 0xFFAAAAAA;

	/** Identificatore dei toast di selezione e di pubblicazione. */
	private static final SystemToast.SystemToastId CAPE_SELECTED_TOAST = new SystemToast.SystemToastId();

	/**
	 * Identificatore del toast "cape ricaricata" mostrato dopo
	 * l'aggiornamento della cape OptiFine del proprio account.
	 */
	private static final SystemToast.SystemToastId CAPE_REFRESHED_TOAST = new SystemToast.SystemToastId();

	/** Icona del bottone delle impostazioni. */
	private static final Identifier COMPASS_ICON = Identifier.withDefaultNamespace("textures/item/compass_16.png");

	private static final Identifier LANGUAGE_ICON = Identifier
			.withDefaultNamespace("textures/gui/sprites/icon/language.png");

	private static final Identifier PUBLISH_ICON = Identifier
			.withDefaultNamespace("textures/gui/sprites/icon/link.png");

	private static final Identifier BUG_ICON = Identifier
			.withDefaultNamespace("textures/gui/sprites/statistics/item_broken.png");

	private static final Identifier HIDE_ICON = Identifier
			.withDefaultNamespace("textures/gui/sprites/pending_invite/reject.png");

	private static final Identifier INFO_ICON = Identifier
			.withDefaultNamespace("textures/gui/sprites/icon/info.png");

	private static final int SMALL_ICON = 15;

	private static final Identifier GIFT_ICON = Identifier
			.fromNamespaceAndPath("capesmod", "textures/gui/gift.png");

	private static final int HIDE_ICON_SIZE = 18;

	/** Pagina per segnalare i bug. */
	private static final String BUG_URL = "https://www.modportal.example/supporto";

	private static final Identifier NOTIFICATIONS_ICON = Identifier
			.withDefaultNamespace("textures/gui/sprites/icon/invite.png");

	private static final Identifier UNSEEN_ICON = Identifier
			.withDefaultNamespace("textures/gui/sprites/icon/unseen_notification.png");

	private static final int ICON_SIZE = 16;

	/** Quante carte su ogni pagina. */
	private static final int COLUMNS = 4;

	/** Margine fra la griglia e i bordi laterali. */
	private static final int MARGIN = 20;

	private static final int CARD_GAP = 16;

	/** Altezza della zona testo sopra l'anteprima. */
	private static final int NAME_H = 12;

	static final float HEADROOM = 0.25F;

	/** Altezza del bottone alla base di ogni carta. */
	private static final int BUTTON_H = 20;

	/** Larghezza di ogni bottone-icona sul piede della carta. */
	private static final int DELETE_W = 16;

	/** Margine fra la griglia e il bordo inferiore. */
	private static final int GRID_BOTTOM_MARGIN = 22;

	/** Durata in millisecondi dell'animazione di transizione. */
	private static final int TRANSITION_MS = 180;

	private enum Tab {
		OPTIFINE("capesmod.tab.optifine"),
		VANILLA("capesmod.tab.vanilla"),
		CUSTOM("capesmod.tab.custom"),
		COSMETICS("capesmod.tab.cosmetics"),
		COMMUNITY("capesmod.tab.community"),
		STORE("capesmod.tab.store"),
		SKIN_CHANGER("capesmod.tab.skin_changer"),
		GENERATE("capesmod.tab.generate");

		final String key;

		Tab(String key) {
			this.key = key;
		}
	}

	/** Che cosa rappresenta una carta della griglia. */
	private enum CardKind {
		OPTIFINE_SELF,
		VANILLA_SELF,
		PRESET,
		CUSTOM_CAPE,
		CUSTOM_IMPORT,
		COMMUNITY_CAPE,
		COSMETIC_NONE,
		COSMETIC_BUILTIN,
		COSMETIC_LOCAL,
		COSMETIC_IMPORT,
		COSMETIC_COMMUNITY,
		HALO,
		EARS,
		BANDANA,
		PET,
		WINGS
	}

	/** Le sottosezioni della linguetta Store. */
	private enum StoreSection {
		HALOS("capesmod.store.halos", ""),
		EARS("capesmod.store.ears", ""),
		BANDANAS("capesmod.store.bandanas", ""),
		PETS("capesmod.store.pets", ""),
		WINGS("capesmod.store.wings", "wings");

		final String key;
		/** Il pacchetto del catalogo che rende visibile la sottosezione, o vuoto. */
		final String pack;

		StoreSection(String key, String pack) {
			this.key = key;
			this.pack = pack;
		}

		/** Se la sezione va mostrata; i pet sono visibili se lo è almeno un tipo. */
		boolean visible() {
			// PETS has an empty pack, so its visibility comes from the pet kinds instead.
			if (this == PETS) {
				for (Pets.Kind kind : Pets.Kind.values())
					if (Purchases.packVisible(kind.pack()))
						return true;
				return false;
			}

			return Purchases.packVisible(pack);
		}
	}

	/**
	 * Un elemento cliccabile della griglia. {@code id} è l'hash nella community,
	 * l'indice della variante nello store o l'id locale; {@code extra} è il
	 * secondo rigo sotto il titolo, o vuoto.
	 */
	private record Card(CardKind kind, String label, @Nullable VanillaCapes.Entry preset,
			String id,
			String extra) {

		Card(CardKind kind, String label, @Nullable VanillaCapes.Entry preset, String id) {
			this(kind, label, preset, id, "");
		}
	}

	/** Un bottone della griglia con la posizione di base da cui la transizione lo sposta. */
	private record CardButton(Button button, int baseX, int baseY) {
	}

	private Tab tab = Tab.OPTIFINE;
	private int cardW;
	private int cardH;
	private int gridY0;
	private int gridY1;
	private int previewScale;
	private static final float PREVIEW_PITCH = 0.0F;

	/** Rotazione comune delle anteprime; {@code mouseDragged} la cambia. */
	private float sharedYaw = 0.0F;

	/** Inclinazione verticale delle anteprime nello store. */
	private float storePitch = 0F;

	/** La linguetta dello store, su cui si disegna il distintivo. */
	private Button storeTab;

	/** Quale sezione della linguetta Store é attiva. */
	private StoreSection storeSection = StoreSection.HALOS;
	/** Un bottone per sezione, nello stesso ordine dell'enum. */
	private final List<Button> storeSectionButtons = new ArrayList<>();

	/**
	 * Nella linguetta vanilla, se la griglia mostra i preset ufficiali (vero)
	 * o la cape del proprio account (falso).
	 */
	private boolean vanillaPresets;

	private Button vanillaMineButton;
	private Button vanillaPresetsButton;
	private int page;
	private boolean showElytraPreview;
	/** Nasconde l'equipaggiamento nelle anteprime. */
	private boolean hideEquipment;

	/** Tick contati dall'ultimo aggiornamento della galleria. */
	private int sinceGallery;
	/** 30 secondi a 20 tick al secondo. */
	private static final int GALLERY_POLL_TICKS = 600;

	/** Quando è iniziata la transizione in corso, o zero se non ce n'è stata. */
	private long transitionStart;

	/** Spostamento orizzontale da cui parte la transizione. */
	private float transitionFromX;

	private float transitionFromY;

	private Button optifineChangeButton;
	private Button optifineRefreshButton;
	private Button optifineBannersButton;
	private Button elytraButton;
	private Button barrierButton;
	private Button settingsButton;
	private Button languageButton;
	private Button playersButton;
	private Button accountButton;
	private Button bugButton;
	private Button changelogButton;

	/** Centro dei controlli di pagina. */
	private int pageX;

	private Button heartButton;
	private Button siteButton;

	/** Vero finché il login al sito è in corso. */
	private boolean siteBusy;

	/** Ultimo annuncio fatto aprendo la schermata. */
	private static long lastAnnounceFromScreen;

	private static final String DONATE_URL = "https://ko-fi.com/sampleauthor";

	private static final String BANNERS_URL = "https://optifine.net/banners";

	private Button notificationsButton;
	private EditBox searchBox;
	private Button galleryRefreshButton;
	private Button moderationButton;

	/** Hash della cape personalizzata indossata, o vuoto; calcolato in background. */
	private volatile String wornHash = "";

	/** Hash del cosmetico indossato sulla schiena, o vuoto. */
	private volatile String wornBackHash = "";

	/** Tutte le carte della linguetta corrente. */
	private final List<Card> allCards = new ArrayList<>();

	/** I bottoni delle carte della pagina corrente. */
	private final List<CardButton> cardButtons = new ArrayList<>();

	/** Vero mentre si disegnano i widget: in quel momento le carte non si ricostruiscono. */
	private boolean drawingWidgets;

	/** Le carte vanno ricostruite al prossimo frame. */
	private boolean cardsWanted;

	public CapesScreen() {
		super(Lang.text("capesmod.title"));
	}

	@Override
	protected void init() {
		// The timestamp is static, so opening or rebuilding the screen announces at most once a
		// minute.
		long now = System.currentTimeMillis();
		if (now - lastAnnounceFromScreen > 60_000L) {
			lastAnnounceFromScreen = now;
			CapeSyncClient.announce();
		}
		Favorites.lookSoon();
		addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose()).bounds(MARGIN, 8, 20, 20).build());

		// The page controls span pageX - 60 to pageX + 60. This keeps them at least 4 px left of
		// the changelog button at width - MARGIN - 248. Example: width 854 gives 427. Width 400
		// would give 68, which is raised to 104 so the left arrow stays clear of the back button.
		pageX = Math.max(104, Math.min(width / 2, width - MARGIN - 248 - 64));
		addRenderableWidget(Button.builder(Component.literal("<"),
				b -> changePage(-1))
				.bounds(pageX - 60, 8, 20, 20).build());

		addRenderableWidget(Button.builder(Component.literal(">"),
				b -> changePage(1))
				.bounds(pageX + 40, 8, 20, 20).build());

		heartButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> {
					if (!CapesConfig.isDonor())
						askToDonate();
				}).bounds(width - 21, height - 21, 20, 20).build());
		heartButton.active = !CapesConfig.isDonor();

		siteButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> openSite())
				.bounds(width - 45, height - 21, 20, 20).build());
		// siteBusy survives a widget rebuild, so a login in progress keeps the button off.
		siteButton.active = !siteBusy && CapeSyncHttp.enabled();

		bugButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> askThenOpen(BUG_URL))
				.bounds(width - MARGIN - 220, 8, 24, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.bug")))
				.build());

		changelogButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> minecraft.setScreenAndShow(new ChangelogScreen(this)))
				.bounds(width - MARGIN - 248, 8, 24, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.changelog", CapesModClient.VERSION)))
				.build());

		accountButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> minecraft.setScreenAndShow(new AccountScreen(this)))
				.bounds(width - MARGIN - 192, 8, 24, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.account")))
				.build());

		playersButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> minecraft.setScreenAndShow(new PlayerListScreen(this)))
				.bounds(width - MARGIN - 164, 8, 24, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.players")))
				.build());

		notificationsButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> minecraft.setScreenAndShow(new NotificationsScreen(this)))
				.bounds(width - MARGIN - 136, 8, 24, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.notifications")))
				.build());
		Submissions.check(pending -> {
			if (pending > 0) toastPublish("capesmod.notifications.arrived");
		});

		languageButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> {
					CapesConfig.setLanguage(CapesConfig.getLanguage().next());
					/* Con la nuova lingua la schermata si ricostruisce da capo. */
					rebuildWidgets();
				})
				.bounds(width - MARGIN - 108, 8, 24, 20)
				.tooltip(Tooltip.create(
						Lang.text("capesmod.tooltip.language")
								.copy().append(": ").append(Lang.text(CapesConfig.getLanguage().labelKey()))))
				.build());

		settingsButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> minecraft.setScreenAndShow(new CapesSettingsScreen(this)))
				.bounds(width - MARGIN - 80, 8, 24, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.settings")))
				.build());

		barrierButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> hideEquipment = !hideEquipment)
				.bounds(width - MARGIN - 52, 8, 24, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.hide_equipment")))
				.build());

		elytraButton = addRenderableWidget(Button.builder(Component.empty(),
				b -> showElytraPreview = !showElytraPreview)
				.bounds(width - MARGIN - 24, 8, 24, 20)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.elytra")))
				.build());

		List<Tab> visibleTabs = new ArrayList<>();
		for (Tab candidate : Tab.values())
			if (candidate != Tab.COSMETICS)
				visibleTabs.add(candidate);

		// Seven tabs, since COSMETICS gets no button. Example at width 854: (854 - 40 - 24) / 7 =
		// 112, capped at 104, so the row starts at (854 - 752) / 2 = 51.
		int tabWidth = Math.min(104, (width - MARGIN * 2 - 4 * (visibleTabs.size() - 1)) / visibleTabs.size());
		int tabsX0 = (width - (tabWidth * visibleTabs.size() + 4 * (visibleTabs.size() - 1))) / 2;
		int tabX = tabsX0;
		for (Tab tab : visibleTabs) {
			boolean remember = tab == Tab.STORE;
			Button tabButton = Button
					.builder(tabLabel(tab), b -> selectTab(tab))
					.bounds(tabX, 32, tabWidth, 20)
					.build();
			if (remember)
				storeTab = tabButton;
			/* Il generatore è solo per i donatori: per gli altri resta visibile ma disattivato. */
			if (tab == Tab.GENERATE && !CapesConfig.isDonor()) {
				tabButton.active = false;
				tabButton.setTooltip(Tooltip.create(Lang.text("capesmod.tab.generate.locked")));
			}
			addRenderableWidget(tabButton);
			tabX += tabWidth + 4;
		}

		optifineChangeButton = addRenderableWidget(Button.builder(
				Lang.text("capesmod.button.change_cape"),
				b -> OptifineCapeEditor.open(this))
				.bounds(width / 2 - 131, 58, 140, 18)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.change_cape")))
				.build());

		optifineRefreshButton = addRenderableWidget(Button.builder(
				Lang.text("capesmod.button.refresh"),
				b -> refreshOwnOptifineCape())
				.bounds(width / 2 + 13, 58, 54, 18)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.refresh")))
				.build());

		optifineBannersButton = addRenderableWidget(Button.builder(
				Lang.text("capesmod.button.banners"),
				b -> askThenOpen(BANNERS_URL))
				.bounds(width / 2 + 71, 58, 60, 18)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.banners")))
				.build());

		searchBox = new EditBox(font, width / 2 - 130, 58, 120, 18, Lang.text("capesmod.label.search"));
		searchBox.setMaxLength(32);
		searchBox.setHint(Lang.text("capesmod.hint.search"));
		searchBox.setResponder(q -> {
			// Typing rebuilds only in the Community tab, and each change returns to the first
			// page.
			if (tab == Tab.COMMUNITY) {
				page = 0;
				buildCards();
			}
		});
		addRenderableWidget(searchBox);

		galleryRefreshButton = addRenderableWidget(Button.builder(
				Lang.text("capesmod.button.refresh"),
				b -> refreshGallery())
				.bounds(width / 2 - 6, 58, 60, 18)
				.build());

		moderationButton = addRenderableWidget(Button.builder(
				Lang.text("capesmod.button.moderation"),
				b -> minecraft.setScreenAndShow(new CapeModerationScreen(this)))
				.bounds(width / 2 + 58, 58, 72, 18)
				.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.moderation")))
				.build());

		/* Un bottone per sottosezione dello store, centrati nella stessa fila. */
		storeSectionButtons.clear();
		int sectionWidth = 84;
		int sectionsX0 = width / 2 - (StoreSection.values().length * (sectionWidth + 4) - 4) / 2;
		int sectionX = sectionsX0;
		for (StoreSection section : StoreSection.values()) {
			storeSectionButtons.add(addRenderableWidget(Button.builder(
					Lang.text(section.key),
					b -> selectStoreSection(section))
					.bounds(sectionX, 58, sectionWidth, 18)
					.build()));
			sectionX += sectionWidth + 4;
		}

		vanillaMineButton = addRenderableWidget(Button.builder(
				Lang.text("capesmod.vanilla.mine"),
				b -> selectVanillaSection(false))
				.bounds(width / 2 - sectionWidth - 2, 58, sectionWidth, 18)
				.build());

		vanillaPresetsButton = addRenderableWidget(Button.builder(
				Lang.text("capesmod.vanilla.presets"),
				b -> selectVanillaSection(true))
				.bounds(width / 2 + 2, 58, sectionWidth, 18)
				.build());

		// init keeps tab, page, storeSection and vanillaPresets, so a rebuild after a language
		// change or resize returns to the same view; buildCards re-clamps page.
		gridY0 = gridTop(tab);
		gridY1 = height - GRID_BOTTOM_MARGIN;

		// Example at width 854: (854 - 40 - 48) / 4 = 191, which leaves 2 px of rounding on the
		// right.
		cardW = (width - MARGIN * 2 - CARD_GAP * (COLUMNS - 1)) / COLUMNS;
		// Floor of 150 px, so on short windows the grid can run past gridY1.
		cardH = Math.max(150, gridY1 - gridY0);

		// Built from gridY1 and the 82 px header whatever the tab, so the preview size stays the
		// same when switching tabs. Example: gridY1 458 gives (458 - 125) * 0.3 = 99.
		previewScale = (int) (Math.max(120, gridY1 - 82 - 21 - BUTTON_H - 2) * 0.3F);

		buildCards();
		updateWidgetVisibility();
	}

	/** Ricostruisce i bottoni delle carte della pagina corrente. */
	private void rebuildCardButtons() {
		// Old card buttons are removed before new ones are added, or the previous page's buttons
		// would stay on screen and clickable.
		for (CardButton old : cardButtons)
			removeWidget(old.button());
		cardButtons.clear();

		List<Card> pageCards = currentPageCards();
		int buttonY = gridY0 + cardH - BUTTON_H;
		for (int i = 0; i < pageCards.size(); i++) {
			Card card = pageCards.get(i);
			int left = cardX(i);
			int buttonSlots = iconButtons(card);
			/* Il bottone di azione e i bottoni-icona a fianco sono centrati insieme nella carta. */
			int iconsWidth = buttonSlots * (DELETE_W + 3);
			// The action button is 72 px wide unless the card is too narrow; then it shrinks so
			// the whole group fits in cardW - 4. Example: cardW 98 with two icons (38 px) gives
			// min(94, 110) - 38 = 56.
			int actionW = Math.min(cardW - 4, 72 + iconsWidth) - iconsWidth;
			// Centres action and icons together. With cardW 98 and a 94 px group, the action
			// starts 2 px in.
			int actionX = left + (cardW - (actionW + iconsWidth)) / 2;
			cardButtons.add(new CardButton(addRenderableWidget(Button
					.builder(actionLabel(card), b -> onCardSelected(card))
					.bounds(actionX, buttonY, actionW, BUTTON_H).build()), actionX, buttonY));

			int iconX = actionX + actionW + 3;
			if (card.kind() == CardKind.CUSTOM_CAPE || card.kind() == CardKind.COSMETIC_LOCAL) {
				cardButtons.add(new CardButton(addRenderableWidget(Button
						.builder(Component.empty(), b -> askToPublish(card))
						.bounds(iconX, buttonY, DELETE_W, BUTTON_H)
						.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.publish")))
						.build()), iconX, buttonY));
				iconX += DELETE_W + 3;
				cardButtons.add(new CardButton(addRenderableWidget(Button
						.builder(Component.empty(), b -> deleteCustomCape(card))
						.bounds(iconX, buttonY, DELETE_W, BUTTON_H)
						.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.delete")))
						.build()), iconX, buttonY));
			} else if (card.kind() == CardKind.COMMUNITY_CAPE
					|| card.kind() == CardKind.COSMETIC_COMMUNITY) {
				cardButtons.add(new CardButton(addRenderableWidget(Button
						.builder(Component.empty(), b -> saveCommunityCape(card))
						.bounds(iconX, buttonY, DELETE_W, BUTTON_H)
						.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.save_community")))
						.build()), iconX, buttonY));
				/* Il bottone per rimuovere c'è solo se se ne hanno i permessi. */
				if (buttonSlots > 1) {
					iconX += DELETE_W + 3;
					cardButtons.add(new CardButton(addRenderableWidget(Button
							.builder(Component.empty(), b -> askToRemove(card))
							.bounds(iconX, buttonY, DELETE_W, BUTTON_H)
							.tooltip(Tooltip.create(Lang.text("capesmod.tooltip.remove_community")))
							.build()), iconX, buttonY));
				}
			} else if (storeCard(card)) {
				Button gift = addRenderableWidget(Button.builder(Component.empty(),
						b -> giveInStore(card))
						.bounds(iconX, buttonY, DELETE_W, BUTTON_H)
						.tooltip(Tooltip.create(Lang.text("capesmod.store.gift")))
						.build());
				gift.active = giftable(card);
				cardButtons.add(new CardButton(gift, iconX, buttonY));
				/* Si può dare un nome solo ai pet posseduti. */
				if (card.kind() == CardKind.PET && ownedCard(card)) {
					iconX += DELETE_W + 3;
					cardButtons.add(new CardButton(addRenderableWidget(Button.builder(Component.empty(),
							b -> askToNamePet(card))
							.bounds(iconX, buttonY, DELETE_W, BUTTON_H)
							.tooltip(Tooltip.create(Lang.text("capesmod.pets.name.tooltip")))
							.build()), iconX, buttonY));
				}
			}
		}
	}

	/** Quanti bottoni-icona stanno a fianco del bottone di azione della carta. */
	private int iconButtons(Card card) {
		// Must match the buttons rebuildCardButtons creates for each kind. refreshCardButtonLabels
		// and the icon loop in extractRenderState both step through the buttons by this count.
		return switch (card.kind()) {
			case CUSTOM_CAPE, COSMETIC_LOCAL -> 2;
			case COMMUNITY_CAPE, COSMETIC_COMMUNITY -> GalleryClient.owns(ownName()) ? 2 : 1;
			case HALO, EARS, BANDANA, WINGS -> 1;
			case PET -> ownedCard(card) ? 2 : 1;
			default -> 0;
		};
	}

	/** Aggiorna le scritte dei bottoni di azione senza ricostruirli. */
	private void refreshCardButtonLabels() {
		List<Card> pageCards = currentPageCards();
		/*
		 * Ogni carta occupa un bottone principale più uno per ogni icona;
		 * il bottone regalo segue subito quello principale.
		 */
		for (int i = 0, btn = 0; i < pageCards.size(); i++) {
			Card card = pageCards.get(i);
			if (btn < cardButtons.size()) {
				cardButtons.get(btn).button().setMessage(actionLabel(card));
				if (storeCard(card) && btn + 1 < cardButtons.size())
					cardButtons.get(btn + 1).button().active = giftable(card);
			}
			// Relies on rebuildCardButtons adding exactly one action button plus iconButtons(card)
			// icon buttons per card, in page order. If the two ever disagree, later labels and
			// gift states land on another card's buttons.
			btn += 1 + iconButtons(card);
		}
	}

	/** Mostra solo i bottoni della linguetta corrente. */
	private void updateWidgetVisibility() {
		boolean optifine = tab == Tab.OPTIFINE;
		optifineChangeButton.visible = optifine;
		optifineRefreshButton.visible = optifine;
		optifineBannersButton.visible = optifine;
		boolean community = tab == Tab.COMMUNITY;
		searchBox.visible = community;
		galleryRefreshButton.visible = community;
		moderationButton.visible = community && GalleryClient.moderates(ownName());
		vanillaMineButton.visible = tab == Tab.VANILLA;
		vanillaPresetsButton.visible = tab == Tab.VANILLA;
		/* Le sezioni visibili dello store si ricentrano. */
		int sectionWidth = 84;
		long visibleSections = Arrays.stream(StoreSection.values()).filter(StoreSection::visible).count();
		// Only visible sections take a slot; hidden buttons keep their old position. Example:
		// three visible sections give a row 3 * 88 - 4 = 260 px wide, starting at width / 2 - 130.
		int sectionX = width / 2 - (int) (visibleSections * (sectionWidth + 4) - 4L) / 2;
		for (StoreSection section : StoreSection.values()) {
			Button button = storeSectionButtons.get(section.ordinal());
			button.visible = tab == Tab.STORE && section.visible();
			if (section.visible()) {
				button.setX(sectionX);
				sectionX += sectionWidth + 4;
			}
		}
	}

	/** Passa fra la propria cape vanilla e i preset. */
	private void selectVanillaSection(boolean presets) {
		if (presets == vanillaPresets)
			return;
		startTransition(0, 10);
		vanillaPresets = presets;
		page = 0;
		buildCards();
	}

	/** Cambia la sottosezione dello store. */
	private void selectStoreSection(StoreSection section) {
		if (section == storeSection)
			return;
		startTransition(0, 10);
		storeSection = section;
		page = 0;
		buildCards();
	}

	/** Il nome del giocatore locale, o vuoto. */
	private String ownName() {
		LocalPlayer player = Minecraft.getInstance().player;
		return player == null ? "" : player.getGameProfile().name();
	}

	/** Il bordo superiore della griglia: più in basso nelle linguette con una fila di bottoni. */
	private static int gridTop(Tab tab) {
		return switch (tab) {
			// These tabs have a row of buttons at y 58, 18 px high, so the grid starts below it.
			case OPTIFINE, VANILLA, COMMUNITY, STORE -> 82;
			default -> 60;
		};
	}

	private void selectTab(Tab tab) {
		// Generate and Skin Changer open their own screens and leave the current tab unchanged.
		if (tab == Tab.GENERATE) {
			minecraft.setScreenAndShow(new CapeGeneratorScreen(this));
			return;
		}
		if (tab == Tab.SKIN_CHANGER) {
			minecraft.setScreenAndShow(new SkinChangerScreen(this));
			return;
		}
		if (tab != this.tab)
			startTransition(0, 10);
		this.tab = tab;
		page = 0;
		gridY0 = gridTop(tab);
		// gridTop depends on the tab, so card height is recomputed here; gridY1 comes from init.
		cardH = Math.max(150, gridY1 - gridY0);
		if (tab == Tab.COMMUNITY || tab == Tab.COSMETICS) {
			// The gallery answers later; buildCards below shows what is already loaded in the
			// meantime.
			GalleryClient.refresh(false, () -> {
				buildCards();
				updateWidgetVisibility();
			});
		}
		if (tab == Tab.STORE) {
			CapeSyncClient.announce();
		}
		refreshWornHash();
		buildCards();
		updateWidgetVisibility();
	}

	/**
	 * Ricalcola {@link #wornHash} in background; il risultato si scarta se
	 * nel frattempo la cape attiva è cambiata.
	 */
	private void refreshWornHash() {
		final String myId = CapesConfig.getActiveCustomCapeId();
		if (myId.isEmpty()) {
			wornHash = "";
			return;
		}
		// Hashing runs on a worker thread. The field is volatile because the render thread reads
		// it in isCardSelected.
		Util.backgroundExecutor().execute(() -> {
			String hash = SharedCapeTexture.hashOfCustomCape(myId);
			if (myId.equals(CapesConfig.getActiveCustomCapeId()))
				wornHash = hash == null ? "" : hash;
		});
	}

	/** Ricarica la galleria; alla risposta le carte si ricostruiscono. */
	private void refreshGallery() {
		GalleryClient.refresh(true, true, () -> {
			buildCards();
			updateWidgetVisibility();
		});
	}

	/** Chiede il nome del pet; "-" lo cancella. */
	private void askToNamePet(Card card) {
		final String pack = storeId(card);
		minecraft.setScreenAndShow(new TextPromptScreen(this,
				"capesmod.pets.name.title", "capesmod.pets.name.help", "capesmod.pets.name.hint",
				"capesmod.pets.name.confirm", 16, title -> {
					// A "-" after trimming clears the name; any other input is stored as typed, up
					// to 16 characters.
					CapesConfig.setPetName(pack, "-".equals(title.trim()) ? "" : title);
					CapeSyncClient.announce();
				}));
	}

	/** Chiede il titolo e invia la cape o il cosmetico alla galleria. */
	private void askToPublish(Card card) {
		if (!GalleryClient.enabled()) {
			toastPublish("capesmod.publish.failed");
			return;
		}
		final String id = card.id();
		final boolean wearable = card.kind() == CardKind.COSMETIC_LOCAL;
		minecraft.setScreenAndShow(new TextPromptScreen(this,
				"capesmod.publish.popup.title", "capesmod.publish.popup.hint",
				"capesmod.hint.cape_title", "capesmod.publish.popup.confirm", 32,
				title -> publishCustomCape(id, title, wearable)));
	}

	/** Invia alla galleria l'elemento già caricato e mostra l'esito. */
	private void publishCustomCape(String id, String title, boolean wearable) {
		/* Serve l'hash con cui l'elemento è già stato caricato; se manca, il caricamento è ancora in corso. */
		final String hash = wearable
				? CapeSyncHttp.publishedCosmetic(id)
				: CapeSyncHttp.publishedCustomCape(id);
		if (hash == null) {
			toastPublish("capesmod.publish.uploading");
			return;
		}
		toastPublish("capesmod.publish.sending");
		GalleryClient.submit(hash, title, wearable ? "back" : "cape", offer -> {
			String status = offer.state();
			if (offer.barred()) {
				// The answer may arrive after the player has left. The alert opens only if this
				// screen is still showing; otherwise a toast is used.
				boolean onScreen = minecraft.gui.screen() == this;
				Submissions.barred(hash, title, offer.by(), offer.at(), offer.reason(), onScreen);
				if (onScreen) {
					minecraft.setScreenAndShow(new AlertScreen(() -> minecraft.setScreenAndShow(this),
							Lang.text("capesmod.blacklist.notice.title"),
							Lang.text("capesmod.blacklist.notice.body", offer.by(),
									BARRED_WHEN.format(Instant.ofEpochMilli(offer.at())), offer.reason())));
				} else {
					toastPublish("capesmod.publish.blacklisted");
				}
				return;
			}
			// Only pending or approved offers are recorded; every other status only produces a
			// toast.
			if ("pending".equals(status) || "approved".equals(status))
				Submissions.offered(hash, title, status);
			String text = switch (status) {
				case "pending" -> "capesmod.publish.pending";
				case "approved" -> "capesmod.publish.approved";
				case "error:rejected" -> "capesmod.publish.rejected";
				case "error:too many waiting" -> "capesmod.publish.too_many";
				case "error:no-keypair", "error:no-account" -> "capesmod.publish.no_keypair";
				case "error:stale-challenge" -> "capesmod.publish.clock";
				case "error:expired" -> "capesmod.publish.expired";
				case "error:unproven", "error:absent", "error:no-profile",
						"error:no-signature", "error:profile", "error:certificate",
						"error:challenge", "error:malformed" -> "capesmod.publish.unproven";
				// Unknown statuses fall back to the generic failure text.
				default -> "capesmod.publish.failed";
			};
			toastPublish(text);
		});
	}

	/** Chiede conferma prima di ritirare l'elemento dalla galleria. */
	private void askToRemove(Card card) {
		minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
			// Returns to this screen before acting, for either answer.
			minecraft.setScreenAndShow(this);
			if (confirmed) {
				GalleryClient.remove(card.id(), done -> {
					toastPublish(done ? "capesmod.publish.removed" : "capesmod.publish.failed");
					// The gallery is reloaded whatever the result.
					refreshGallery();
				});
			}
		}, Lang.text("capesmod.remove.title"), Lang.text("capesmod.remove.body", card.label())));
	}

	/** Formato della data del blocco nell'avviso di blacklist. */
	private static final DateTimeFormatter BARRED_WHEN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
			.withZone(ZoneId.systemDefault());

	/** Toast con una sola riga di testo, usato per la pubblicazione. */
	private static void toastPublish(String key) {
		SystemToast.add(Minecraft.getInstance().gui.toastManager(), CAPE_SELECTED_TOAST,
				Lang.text("capesmod.publish.title"),
				Lang.text(key));
	}

	/** Dimensioni delle frecce per riordinare le cape personalizzate. */
	private static final int ARROW_W = 12;
	private static final int ARROW_H = 18;

	/** Ricarica la propria cape OptiFine e lo notifica con un toast. */
	private void refreshOwnOptifineCape() {
		LocalPlayer player = minecraft.player;
		if (player == null)
			return;
		String name = player.getGameProfile().name();
		CapeManager.refreshOptifineCape(name);
		buildCards();
		SystemToast.add(
				minecraft.gui.toastManager(),
				CAPE_REFRESHED_TOAST,
				Lang.text("capesmod.toast.refresh.title"),
				Lang.text("capesmod.toast.refresh.body", name));
	}

	/** Ricostruisce le carte della linguetta corrente. */
	public void refreshCards() {
		buildCards();
	}

	/** Gli acquisti sono cambiati: le carte si ricostruiscono al prossimo frame. */
	public void purchasesChanged() {
		cardsWanted = true;
	}

	/**
	 * Ricostruisce le carte della linguetta corrente e i loro bottoni. Mentre
	 * si disegnano i widget si limita a rimandare al prossimo frame.
	 */
	private void buildCards() {
		// The widgets are drawn from the same list this method edits. So during that pass it only
		// sets a flag, and extractRenderState rebuilds at the start of the next frame. This also
		// keeps the subList view of the page valid for the icon loop that runs after the widgets
		// are drawn.
		if (drawingWidgets) {
			cardsWanted = true;
			return;
		}
		cardsWanted = false;
		allCards.clear();
		switch (tab) {
			case OPTIFINE -> allCards.add(new Card(CardKind.OPTIFINE_SELF, Lang.raw("capesmod.card.optifine_self"), null, ""));
			case VANILLA -> {
				if (vanillaPresets) {
					for (VanillaCapes.Entry entry : VanillaCapes.ALL)
						allCards.add(new Card(CardKind.PRESET, entry.displayName(), entry, entry.id()));
				} else {
					allCards.add(new Card(CardKind.VANILLA_SELF, Lang.raw("capesmod.card.vanilla_self"), null, ""));
				}
			}
			case CUSTOM -> {
				List<String> ids = CapesConfig.listCustomCapeIds();
				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i);
					CapesConfig.CustomCapeInfo extracted = CapesConfig.readCustomCapeInfo(id);
					allCards.add(extracted == null
							? new Card(CardKind.CUSTOM_CAPE, Lang.raw("capesmod.card.custom", i + 1), null, id)
							: new Card(CardKind.CUSTOM_CAPE, extracted.title(), null, id,
									Lang.raw("capesmod.card.by", extracted.author())));
				}
				allCards.add(new Card(CardKind.CUSTOM_IMPORT, Lang.raw("capesmod.card.new"), null, ""));
			}
			case COSMETICS -> {
				allCards.add(new Card(CardKind.COSMETIC_NONE, Lang.raw("capesmod.card.no_cosmetic"), null, ""));
				for (String key : CosmeticManager.BUILT_IN)
					allCards.add(new Card(CardKind.COSMETIC_BUILTIN, Lang.raw("capesmod.cosmetic." + key), null, "b:" + key));
				List<String> ids = CapesConfig.listCosmeticIds();
				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i);
					CapesConfig.CustomCapeInfo meta = CapesConfig.readCosmeticInfo(id);
					CosmeticModel parsed = meta == null ? CosmeticManager.local(id) : null;
					String label = meta != null ? meta.title()
							: (parsed != null && !parsed.title.isEmpty() ? parsed.title
									: Lang.raw("capesmod.card.cosmetic", i + 1));
					allCards.add(meta == null
							? new Card(CardKind.COSMETIC_LOCAL, label, null, id)
							: new Card(CardKind.COSMETIC_LOCAL, label, null, id,
									Lang.raw("capesmod.card.by", meta.author())));
				}
				/* I cosmetici della community già salvati in locale compaiono una sola volta. */
				for (GalleryClient.Entry entry : GalleryClient.entries()) {
					if (!entry.cosmetic() || localCosmeticOf(entry.hash()) != null)
						continue;
					allCards.add(new Card(CardKind.COSMETIC_COMMUNITY, entry.title(), null, entry.hash(),
							Lang.raw("capesmod.card.by", entry.author())));
				}
				allCards.add(new Card(CardKind.COSMETIC_IMPORT, Lang.raw("capesmod.card.new_cosmetic"), null, ""));
			}
			case COMMUNITY -> {
				String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(
						Locale.ROOT);
				for (GalleryClient.Entry entry : GalleryClient.entries()) {
					if (entry.cosmetic())
						continue;
					if (!query.isEmpty()) {
						// La ricerca confronta titolo e autore.
						if (!entry.title().toLowerCase(Locale.ROOT).contains(query) && !entry.author().toLowerCase(Locale.ROOT).contains(query))
							continue;
					}
					allCards.add(new Card(CardKind.COMMUNITY_CAPE, entry.title(), null, entry.hash(),
							Lang.raw("capesmod.card.by", entry.author())));
				}
			}
			case STORE -> {
				/* Se la sezione scelta non è più visibile si torna agli aloni. */
				if (!storeSection.visible())
					storeSection = StoreSection.HALOS;
				switch (storeSection) {
					case HALOS -> {
						for (HaloLayer.Variant variant : HaloLayer.Variant.values())
							allCards.add(new Card(CardKind.HALO, Lang.raw(variant.key()), null, String.valueOf(variant.ordinal())));
					}
					case EARS -> {
						for (HeadWearLayer.Ears ears : HeadWearLayer.Ears.values()) {
							if (Purchases.packVisible(ears.pack))
								allCards.add(new Card(CardKind.EARS, Lang.raw(ears.key()), null, String.valueOf(ears.ordinal())));
						}
					}
					case BANDANAS -> {
						for (HeadWearLayer.Bandana bandana : HeadWearLayer.Bandana.values())
							allCards.add(new Card(CardKind.BANDANA, Lang.raw(bandana.key()), null, String.valueOf(bandana.ordinal())));
					}
					case PETS -> {
						for (Pets.Kind pet : Pets.Kind.values()) {
							if (Purchases.packVisible(pet.pack()))
								allCards.add(new Card(CardKind.PET, Lang.raw(pet.key()), null, String.valueOf(pet.ordinal())));
						}
					}
					case WINGS -> {
						for (WingsLayer.Wings wings : WingsLayer.Wings.values()) {
							if (Purchases.packVisible(wings.pack))
								allCards.add(new Card(CardKind.WINGS, Lang.raw(wings.key()), null, String.valueOf(wings.ordinal())));
						}
					}
				}
			}
		}
		// Keeps page in range when the card count shrinks, for example after a deletion empties
		// the last page.
		page = Mth.clamp(page, 0, Math.max(0, totalPages() - 1));
		rebuildCardButtons();
	}

	private int totalPages() {
		// Ceiling division with a floor of one page, so an empty list still shows page 1 of 1 and
		// page clamps to 0. Example: 9 cards give (9 + 3) / 4 = 3 pages.
		return Math.max(1, (allCards.size() + COLUMNS - 1) / COLUMNS);
	}

	/** Cambia pagina nella direzione richiesta, se c'è, con una transizione laterale. */
	private void changePage(int delta) {
		int before = page;
		page = Mth.clamp(page + delta, 0, totalPages() - 1);
		if (page != before) {
			// The new page slides in from 35% of a card width on the side it came from; with cardW
			// 191 that is about 67 px.
			startTransition(delta > 0 ? cardW * 0.35F : -cardW * 0.35F, 0);
		}
		rebuildCardButtons();
	}

	/** Avvia una transizione che parte dallo spostamento dato. */
	private void startTransition(float fromX, float fromY) {
		transitionStart = Util.getMillis();
		transitionFromX = fromX;
		transitionFromY = fromY;
	}

	/** Avanzamento della transizione con easing cubico: 0 all'inizio, 1 alla fine. */
	private float transitionEase() {
		// transitionStart stays zero until the first startTransition, and that counts as a
		// finished transition.
		if (transitionStart == 0)
			return 1;
		float t = 1.0F - Mth.clamp((Util.getMillis() - transitionStart) / (float) TRANSITION_MS, 0, 1);
		// Cubic ease-out: at 90 of 180 ms, t = 0.5 and the result is 1 - 0.125 = 0.875, so most of
		// the movement happens early.
		return 1.0F - t * t * t;
	}

	/** Le carte della pagina corrente, non più di {@link #COLUMNS}, nel loro ordine. */
	private List<Card> currentPageCards() {
		// Returns a subList view of allCards, not a copy. Every buildCards call clears allCards,
		// so a view must not be used after a rebuild. Example: page 2 with 9 cards gives start 8
		// and end 9, one card.
		int start = page * COLUMNS;
		int end = Math.min(allCards.size(), start + COLUMNS);
		return start >= end ? List.of() : allCards.subList(start, end);
	}

	private void onCardSelected(Card card) {
		switch (card.kind()) {
			case OPTIFINE_SELF -> CapesConfig.setMode(CapesConfig.CapeMode.OPTIFINE);
			case VANILLA_SELF -> CapesConfig.setMode(CapesConfig.CapeMode.VANILLA_OWN);
			case PRESET -> {
				// preset() is set only on PRESET cards, so it is read without a check here, in
				// cardTexture and in isCardSelected.
				CapesConfig.setVanillaPresetId(card.preset().id());
				CapesConfig.setMode(CapesConfig.CapeMode.VANILLA_PRESET);
			}
			case CUSTOM_CAPE -> {
				CapesConfig.setActiveCustomCapeId(card.id());
				CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);
			}
			case CUSTOM_IMPORT -> {
				importCustomCape();
				return;
			}
			case COMMUNITY_CAPE -> {
				wearCommunityCape(card);
				return;
			}
			case COSMETIC_NONE -> CapesConfig.setActiveBack("");
			case COSMETIC_BUILTIN, COSMETIC_LOCAL ->
				CapesConfig.setActiveBack(card.id());
			case COSMETIC_IMPORT -> {
				importCosmetic();
				return;
			}
			case COSMETIC_COMMUNITY -> {
				keepCommunityCosmetic(card, true);
				return;
			}
			case HALO -> {
				// Items not owned open the store instead, and no selection toast is shown.
				if (!ownedCard(card)) {
					offerInStore(card);
					return;
				}
				// Store card ids are variant ordinals. Choosing -1 takes the item off, so a second
				// click on the worn variant removes it.
				int picked = Integer.parseInt(card.id());
				/* Un secondo clic sulla variante indossata la toglie. */
				HaloLayer.Halo.choose(HaloLayer.Halo.chosen() == picked ? -1 : picked);
				refreshCardButtonLabels();
				return;
			}
			case EARS -> {
				if (!ownedCard(card)) {
					offerInStore(card);
					return;
				}
				int picked = Integer.parseInt(card.id());
				HeadWearLayer.Wear.chooseEars(HeadWearLayer.Wear.ears() == picked ? -1 : picked);
				refreshCardButtonLabels();
				return;
			}
			case BANDANA -> {
				if (!ownedCard(card)) {
					offerInStore(card);
					return;
				}
				int picked = Integer.parseInt(card.id());
				HeadWearLayer.Wear.chooseBandana(HeadWearLayer.Wear.bandana() == picked ? -1 : picked);
				refreshCardButtonLabels();
				return;
			}
			case PET -> {
				if (!ownedCard(card)) {
					offerInStore(card);
					return;
				}
				int picked = Integer.parseInt(card.id());
				Pets.choose(Pets.chosen() == picked ? -1 : picked);
				refreshCardButtonLabels();
				return;
			}
			case WINGS -> {
				if (!ownedCard(card)) {
					offerInStore(card);
					return;
				}
				int picked = Integer.parseInt(card.id());
				WingsLayer.Wear.choose(WingsLayer.Wear.chosen() == picked ? -1 : picked);
				refreshCardButtonLabels();
				return;
			}
		}
		// Only changes to the back slot need a new hash and an announce. Store items and imports
		// returned earlier.
		if (card.kind() == CardKind.COSMETIC_NONE || card.kind() == CardKind.COSMETIC_BUILTIN
				|| card.kind() == CardKind.COSMETIC_LOCAL) {
			refreshWornBackHash();
			CapeSyncClient.announce();
		}
		showSelectedToast(card.label());
		refreshCardButtonLabels();
	}

	/**
	 * Ricalcola in background l'hash del cosmetico indossato; vuoto per
	 * nessun cosmetico o per quelli integrati.
	 */
	private void refreshWornBackHash() {
		String mine = CapesConfig.getActiveBack();
		// Empty means no cosmetic. Built-in cosmetics are not matched by hash, so nothing is
		// computed for them.
		if (mine.isEmpty() || CosmeticManager.isBuiltIn(mine)) {
			wornBackHash = "";
			return;
		}
		Util.backgroundExecutor().execute(() -> {
			byte[] png = CapesConfig.readCosmetic(mine);
			// Same stale check as refreshWornHash. The stored value is the SHA-256 hex of the PNG
			// bytes, the same form as a community card id, so isCardSelected compares them
			// directly.
			if (mine.equals(CapesConfig.getActiveBack()))
				wornBackHash = png == null ? "" : CapeSyncHttp.sha256Hex(png);
		});
	}

	/**
	 * Salva in locale un cosmetico della community, scaricandolo se serve, e
	 * se richiesto lo indossa. L'id della carta è l'hash del cosmetico.
	 */
	private void keepCommunityCosmetic(Card card, boolean wearIt) {
		final String id = card.id();
		// The gallery entry is looked up on the calling thread before the worker starts, so title
		// and author come from the listing as it was at click time. If no entry matches, the
		// cosmetic is still saved, just without them.
		GalleryClient.Entry entry = GalleryClient.entries().stream()
				.filter(e -> e.hash().equals(id)).findFirst().orElse(null);
		Util.backgroundExecutor().execute(() -> {
			String mine = localCosmeticOf(id);
			boolean freshlyAdded = false;
			if (mine == null) {
				// join() blocks only this worker thread. A download that fails the same check as
				// an imported file counts as unavailable.
				byte[] png = CapeSyncHttp.loadSharedCosmetic(id).join();
				if (png != null && CosmeticManager.problemWith(png).isEmpty()) {
					try {
						mine = CapesConfig.importCosmetic(png);
						freshlyAdded = true;
					} catch (IOException ignored) {
						mine = null;
					}
				}
			}
			/* Titolo e autore si scrivono per le nuove copie o per quelle che non li hanno. */
			if (mine != null && entry != null
					&& (freshlyAdded || CapesConfig.readCosmeticInfo(mine) == null))
				CapesConfig.writeCosmeticInfo(mine, entry.title(), entry.author());
			final String saved = mine;
			// Config and widget changes go back to the client thread.
			Minecraft.getInstance().execute(() -> {
				if (saved == null) {
					toastPublish("capesmod.publish.unavailable");
					return;
				}
				if (wearIt) {
					CapesConfig.setActiveBack(saved);
					// The card id is already the hash of these bytes, so it is stored directly
					// instead of being recomputed.
					wornBackHash = id;
					CapeSyncClient.announce();
					showSelectedToast(card.label());
				} else {
					toastPublish("capesmod.publish.saved");
				}
				buildCards();
			});
		});
	}

	/** L'id del cosmetico locale con questo hash, o {@code null}. */
	@Nullable
	private static String localCosmeticOf(String hash) {
		// Reads and hashes every local cosmetic on each call; buildCards calls this once per
		// community cosmetic in the gallery.
		for (String id : CapesConfig.listCosmeticIds()) {
			byte[] png = CapesConfig.readCosmetic(id);
			if (png != null && hash.equals(CapeSyncHttp.sha256Hex(png)))
				return id;
		}
		return null;
	}

	/** File trascinati sulla schermata: i PNG diventano cape, gli ZIP cosmetici. */
	public void onFilesDrop(List<Path> paths) {
		for (Path path : paths) {
			String name = path.toString();
			// Only the file extension decides; other files are ignored. Reading and checking
			// happen off the client thread, and the take methods post their config changes back to
			// it.
			if (FilePicker.endsIn(name, "png"))
				FilePicker.offThread(() -> takeCustomCape(name));
			else if (FilePicker.endsIn(name, "zip"))
				FilePicker.offThread(() -> takeCosmetic(name));
		}
	}

	private void importCosmetic() {
		FilePicker.open(Lang.raw("capesmod.dialog.import_cosmetic"), new String[] { "zip" },
				Lang.raw("capesmod.dialog.zip"), this::takeCosmetic);
	}

	private void takeCosmetic(@Nullable String path) {
		if (path == null)
			return;
		byte[] png;
		try {
			png = Files.readAllBytes(Path.of(path));
		} catch (IOException ignored) {
			return;
		}
		String problem = CosmeticManager.problemWith(png);
		// The verdict is shown on the client thread. A non-empty problem string rejects the file
		// and appears as the toast text.
		Minecraft.getInstance().execute(() -> {
			if (!problem.isEmpty()) {
				SystemToast.add(Minecraft.getInstance().gui.toastManager(), CAPE_SELECTED_TOAST,
						Lang.text("capesmod.cosmetic.rejected"), Component.literal(problem));
				return;
			}
			try {
				CapesConfig.setActiveBack(CapesConfig.importCosmetic(png));
				refreshWornBackHash();
				CapeSyncClient.announce();
				buildCards();
			} catch (IOException ignored) {
			}
		});
	}

	/** Toast che conferma la selezione. */
	private static void showSelectedToast(String label) {
		SystemToast.add(
				Minecraft.getInstance().gui.toastManager(),
				CAPE_SELECTED_TOAST,
				Lang.text("capesmod.toast.selected"),
				Component.literal(label));
	}

	/** Cancella una cape personalizzata o un cosmetico locale. */
	private void deleteCustomCape(Card card) {
		if (card.kind() == CardKind.COSMETIC_LOCAL) {
			CapesConfig.deleteCosmetic(card.id());
			// The parsed model is forgotten along with the file, and the worn hash is recomputed
			// in case this was the worn cosmetic.
			CosmeticManager.forgetLocal(card.id());
			refreshWornBackHash();
			CapeSyncClient.announce();
			buildCards();
			return;
		}
		if (card.kind() != CardKind.CUSTOM_CAPE) {
			return;
		}
		Favorites.deletedHere(card.id());
		CapesConfig.deleteCustomCape(card.id());
		/* La texture in cache va scartata: un'altra cape potrebbe riusare lo stesso id. */
		CustomCapeTexture.invalidate(card.id());
		buildCards();
	}

	/** Salva in locale e indossa una cape della community. */
	private void wearCommunityCape(Card card) {
		keepCommunityCape(card, true);
	}

	/** Salva in locale una cape o un cosmetico della community senza indossarlo. */
	private void saveCommunityCape(Card card) {
		if (card.kind() == CardKind.COSMETIC_COMMUNITY) {
			keepCommunityCosmetic(card, false);
			return;
		}
		keepCommunityCape(card, false);
	}

	/**
	 * Salva in locale una cape della community, scaricandola se serve, e se
	 * richiesto la indossa. L'id della carta è l'hash della cape.
	 */
	private void keepCommunityCape(Card card, boolean wearIt) {
		final String sharedHash = card.id();
		GalleryClient.Entry entry = GalleryClient.entries().stream()
				.filter(e -> e.hash().equals(sharedHash)).findFirst().orElse(null);
		Util.backgroundExecutor().execute(() -> {
			// A cape already saved with the same hash is reused, so repeated clicks never create
			// duplicate copies.
			String mineHash = localCopyOf(sharedHash);
			boolean freshlyAdded = false;
			if (mineHash == null) {
				byte[] png = CapeSyncHttp.loadSharedCape(sharedHash).join();
				if (png != null) {
					try {
						mineHash = CapesConfig.importCustomCape(png);
						freshlyAdded = true;
					} catch (IOException ignored) {
						mineHash = null;
					}
				}
			}
			/* Titolo e autore si scrivono per le nuove copie o per quelle che non li hanno. */
			if (mineHash != null && entry != null
					&& (freshlyAdded || CapesConfig.readCustomCapeInfo(mineHash) == null)) {
				CapesConfig.writeCustomCapeInfo(mineHash, entry.title(), entry.author());
			}
			/* Il download si conta solo per le nuove copie. */
			if (freshlyAdded)
				GalleryClient.reportDownload(sharedHash);
			final String saved = mineHash;
			Minecraft.getInstance().execute(() -> {
				if (saved == null) {
					toastPublish("capesmod.publish.unavailable");
					return;
				}
				if (wearIt) {
					CapesConfig.setActiveCustomCapeId(saved);
					CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);
					// Set directly so the community card shows as active without waiting for a
					// rehash.
					wornHash = sharedHash;
					showSelectedToast(card.label());
				} else {
					toastPublish("capesmod.publish.saved");
				}
				buildCards();
			});
		});
	}

	/** L'id della cape personalizzata locale con questo hash, o {@code null}. */
	@Nullable
	private static String localCopyOf(String hash) {
		for (String id : CapesConfig.listCustomCapeIds()) {
			if (hash.equals(SharedCapeTexture.hashOfCustomCape(id)))
				return id;
		}
		return null;
	}

	private void importCustomCape() {
		FilePicker.open(Lang.raw("capesmod.dialog.import"), new String[] { "png" },
				Lang.raw("capesmod.dialog.png"), this::takeCustomCape);
	}

	private void takeCustomCape(@Nullable String path) {
		if (path == null) {
			return;
		}
		byte[] png;
		try {
			png = Files.readAllBytes(Path.of(path));
		} catch (IOException ignored) {
			return;
		}
		// A PNG that does not look like a cape is dropped without any message.
		if (!CapeImageUtil.looksLikeValidCape(png)) {
			return;
		}
		Minecraft.getInstance().execute(() -> {
			try {
				CapesConfig.setActiveCustomCapeId(CapesConfig.importCustomCape(png));
				CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);
				buildCards();
			} catch (IOException ignored) {
			}
		});
	}

	/** La texture della cape da mostrare nell'anteprima della carta, o {@code null}. */
	@Nullable
	private Identifier cardTexture(Card card) {
		LocalPlayer player = Minecraft.getInstance().player;
		return switch (card.kind()) {
			case OPTIFINE_SELF -> player == null ? null
					: CapeManager.cachedOptifineCape(player.getGameProfile().name(), true);
			case VANILLA_SELF -> realVanillaCapeTexture();
			case PRESET -> CapeManager.cachedVanillaPreset(card.preset().id(), true);
			case CUSTOM_CAPE -> CustomCapeTexture.getOrRegister(card.id());
			case COMMUNITY_CAPE -> SharedCapeTexture.getOrRequest(card.id());
			case CUSTOM_IMPORT, COSMETIC_NONE, COSMETIC_BUILTIN, COSMETIC_LOCAL, COSMETIC_IMPORT,
					COSMETIC_COMMUNITY -> null;
			/* Le carte dello store mostrano la cape indossata. */
			case HALO, EARS, BANDANA, PET, WINGS -> wornCape(player);
		};
	}

	/** Il cosmetico da applicare sull'anteprima della carta, o {@code null}. */
	@Nullable
	private CosmeticModel cardCosmetic(Card card) {
		return switch (card.kind()) {
			case COSMETIC_BUILTIN, COSMETIC_LOCAL -> CosmeticManager.byKey(card.id());
			case COSMETIC_COMMUNITY -> CosmeticManager.shared(card.id());
			default -> null;
		};
	}

	@Nullable
	private Identifier realVanillaCapeTexture() {
		Identifier mojangOwn = CapeManager.ownMojangCapeTexture(true);
		if (mojangOwn != null)
			return mojangOwn;
		// Falls back to the cape the server's player list reports for the local player.
		return serverVanillaCapeTexture();
	}

	@Nullable
	private Identifier serverVanillaCapeTexture() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.getConnection() == null) {
			return null;
		}
		PlayerInfo info = minecraft.getConnection().getPlayerInfo(minecraft.player.getUUID());
		if (info == null) {
			return null;
		}

		ClientAsset.Texture capeTexture = info.getSkin().cape();
		return capeTexture == null ? null : capeTexture.texturePath();
	}

	private boolean isCardSelected(Card card) {
		CapesConfig.CapeMode mode = CapesConfig.getMode();
		return switch (card.kind()) {
			case OPTIFINE_SELF -> mode == CapesConfig.CapeMode.OPTIFINE;
			case VANILLA_SELF -> mode == CapesConfig.CapeMode.VANILLA_OWN;
			case PRESET -> mode == CapesConfig.CapeMode.VANILLA_PRESET
					&& card.preset().id().equals(CapesConfig.getVanillaPresetId());
			case CUSTOM_CAPE -> mode == CapesConfig.CapeMode.CUSTOM
					&& card.id().equals(CapesConfig.getActiveCustomCapeId());
			case CUSTOM_IMPORT -> false;
			// A community card counts as worn only in custom mode, and only when its hash matches
			// the hash of the worn custom cape.
			case COMMUNITY_CAPE ->
				mode == CapesConfig.CapeMode.CUSTOM && card.id().equals(wornHash);
			case COSMETIC_NONE -> CapesConfig.getActiveBack().isEmpty();
			case COSMETIC_BUILTIN, COSMETIC_LOCAL -> card.id().equals(CapesConfig.getActiveBack());
			case COSMETIC_IMPORT -> false;
			case COSMETIC_COMMUNITY -> card.id().equals(wornBackHash);
			case HALO -> ownedCard(card) && HaloLayer.Halo.chosen() == Integer.parseInt(card.id());
			case EARS -> ownedCard(card) && HeadWearLayer.Wear.ears() == Integer.parseInt(card.id());
			case BANDANA -> ownedCard(card) && HeadWearLayer.Wear.bandana() == Integer.parseInt(card.id());
			case PET -> ownedCard(card) && Pets.chosen() == Integer.parseInt(card.id());
			case WINGS -> ownedCard(card) && WingsLayer.Wear.chosen() == Integer.parseInt(card.id());
		};
	}

	/** La scritta del bottone di azione: importa, indossa, compra, attivo o seleziona. */
	private Component actionLabel(Card card) {
		// Order matters: import cards first, then unworn community items, then store items not
		// owned (maintenance before price), then owned store items not worn, and last the active
		// or select label.
		if (card.kind() == CardKind.CUSTOM_IMPORT) {
			return Lang.text("capesmod.button.import");
		}
		if (card.kind() == CardKind.COSMETIC_IMPORT) {
			return Lang.text("capesmod.button.import_zip");
		}
		if ((card.kind() == CardKind.COMMUNITY_CAPE || card.kind() == CardKind.COSMETIC_COMMUNITY)
				&& !isCardSelected(card)) {
			return Lang.text("capesmod.button.wear");
		}
		/* Per gli oggetti non posseduti si mostra la manutenzione, il prezzo o "presto". */
		if (storeCard(card) && !ownedCard(card) && Purchases.maintenance()) {
			return Lang.text("capesmod.store.maintenance").copy().withStyle(ChatFormatting.GRAY);
		}
		if (storeCard(card) && !ownedCard(card)) {
			String price = Purchases.price(storeId(card));
			return price.isEmpty()
					? Lang.text("capesmod.store.soon").copy().withStyle(ChatFormatting.GRAY)
					: Lang.text("capesmod.store.buy", price).copy().withStyle(ChatFormatting.GOLD);
		}
		if (storeCard(card) && !isCardSelected(card)) {
			return Lang.text("capesmod.button.wear");
		}
		return isCardSelected(card)
				? Lang.text("capesmod.button.active").withStyle(ChatFormatting.GREEN)
				: Lang.text("capesmod.button.select");
	}

	/** Se la carta è un oggetto dello store. */
	private static boolean storeCard(Card card) {
		return card.kind() == CardKind.HALO || card.kind() == CardKind.EARS
				|| card.kind() == CardKind.BANDANA || card.kind() == CardKind.PET
				|| card.kind() == CardKind.WINGS;
	}

	/** L'id d'acquisto dell'oggetto dello store, o vuoto. */
	private static String storeId(Card card) {
		// Call only for store cards. Their id is a variant ordinal, and Integer.parseInt throws on
		// the empty or non-numeric ids that other kinds carry.
		int picked = Integer.parseInt(card.id());
		return switch (card.kind()) {
			case HALO -> Purchases.haloId(picked);
			case EARS -> Purchases.earsId(picked);
			case BANDANA -> Purchases.bandanaId(picked);
			// An ordinal with no pet kind maps to an empty id.
			case PET -> Pets.Kind.of(picked) == null ? "" : Pets.Kind.of(picked).id();
			case WINGS -> Purchases.wingsId(picked);
			default -> "";
		};
	}

	private static boolean ownedCard(Card card) {
		return Purchases.owns(storeId(card));
	}

	/** Apre lo store per un oggetto in vendita e resta in attesa dell'acquisto. */
	private void offerInStore(Card card) {
		if (Purchases.maintenance())
			return;
		// With no price, the item is shown as coming soon and nothing opens. Purchases.watch
		// starts only when the store page is offered.
		if (!Purchases.price(storeId(card)).isEmpty()) {
			askThenOpen("https://www.modportal.example/store");
			Purchases.watch();
		}
	}

	/** Si può regalare solo ciò che è in vendita, fuori dalla manutenzione. */
	private static boolean giftable(Card card) {
		return !Purchases.maintenance() && !Purchases.price(storeId(card)).isEmpty();
	}

	private void giveInStore(Card card) {
		if (giftable(card))
			askThenOpen("https://www.modportal.example/store?regala=" + storeId(card));
	}

	/** L'etichetta della linguetta; quella dello store è dorata. */
	private static Component tabLabel(Tab tab) {
		if (tab == Tab.STORE)
			return Lang.text(tab.key).copy().withStyle(ChatFormatting.GOLD);
		return Lang.text(tab.key);
	}

	@Nullable
	private static Identifier wornCape(@Nullable LocalPlayer player) {
		if (player == null) {
			return null;
		}
		ClientAsset.Texture texture = player.getSkin().cape();
		return texture == null ? null : texture.texturePath();
	}

	private int cardX(int column) {
		return MARGIN + column * (cardW + CARD_GAP);
	}

	@Override
	public void tick() {
		super.tick();
		// Leaving the gallery tabs resets the counter, so coming back waits a full interval before
		// the next poll.
		if (tab != Tab.COMMUNITY && tab != Tab.COSMETICS) {
			sinceGallery = 0;
			return;
		}
		if (++sinceGallery >= GALLERY_POLL_TICKS) {
			sinceGallery = 0;
			GalleryClient.refresh(true, () -> {
				/* Alla risposta la linguetta potrebbe essere cambiata. */
				if (tab == Tab.COMMUNITY || tab == Tab.COSMETICS) {
					buildCards();
					updateWidgetVisibility();
				}
			});
		}
	}

	/** Fa il login al sito e lo apre nel browser. */
	private void openSite() {
		siteBusy = true;
		siteButton.active = false;
		GalleryClient.webLogin(url -> {
			siteBusy = false;
			if (siteButton != null)
				siteButton.active = CapeSyncHttp.enabled();
			// Failures come back as "error:" followed by a reason, and only the reason is shown.
			if (url.startsWith("error:")) {
				SystemToast.add(Minecraft.getInstance().gui.toastManager(), CAPE_SELECTED_TOAST,
						Lang.text("capesmod.account.site"),
						Lang.text("capesmod.account.site.failed", url.substring("error:".length())));
				return;
			}
			Blaze3D.openUri(URI.create(url));
		});
	}

	private void askToDonate() {
		/* Il nick va negli appunti, da incollare nella donazione. */
		String handle = "nick: " + minecraft.getUser().getName();
		// The nick is copied before the confirm screen, so it stays on the clipboard whichever
		// answer is chosen.
		minecraft.keyboardHandler.setClipboard(handle);
		minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
			minecraft.setScreenAndShow(this);
			if (confirmed) {
				Blaze3D.openUri(URI.create(DONATE_URL));
			}
		}, Lang.text("capesmod.donor.ask.title"), Lang.text("capesmod.donor.ask", handle),
				Lang.text("capesmod.donor.ask.go"), CommonComponents.GUI_CANCEL));
	}

	/** Disegna una nota in stile tooltip sopra il bottone, se il mouse ci passa sopra. */
	private void cornerNote(GuiGraphicsExtractor graphics, Button button, String key) {
		if (button == null || !button.isHovered())
			return;
		List<FormattedCharSequence> lines = font.split(Lang.text(key), 170);
		int width = 0;
		for (FormattedCharSequence line : lines)
			width = Math.max(width, font.width(line));
		int height = lines.size() * 10 - 2;
		// Right-aligned with the button and wrapped at 170 px with 10 px per line. It is kept at
		// least 4 px from the left and top edges. Example: two lines give height 18 and a top 26
		// px above the button.
		int x = Math.max(4, button.getX() + button.getWidth() - width);
		int y = Math.max(4, button.getY() - height - 8);
		graphics.fill(x - 3, y - 4, x + width + 3, y + height + 4, 0xF0100010);
		graphics.fill(x - 3, y - 3, x + width + 3, y - 2, 0x505000FF);
		graphics.fill(x - 3, y + height + 2, x + width + 3, y + height + 3, 0x5028007F);
		graphics.fill(x - 3, y - 2, x - 2, y + height + 2, 0x505000FF);
		graphics.fill(x + width + 2, y - 2, x + width + 3, y + height + 2, 0x505000FF);
		for (int i = 0; i < lines.size(); i++)
			graphics.text(font, lines.get(i), x, y + i * 10, TEXT_WHITE, true);
	}

	/** Apre l'indirizzo dopo la schermata di conferma del link. */
	private void askThenOpen(String url) {
		ConfirmLinkScreen.confirmLinkNow(this, URI.create(url), true);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		ChristmasGui.backdrop(graphics, width, height);
		// Deferred rebuilds happen here, before pageCards and the card buttons are read for this
		// frame.
		if (cardsWanted) {
			buildCards();
			updateWidgetVisibility();
		}
		LocalPlayer player = Minecraft.getInstance().player;
		List<Card> pageCards = currentPageCards();
		float ease = transitionEase();
		// Offsets shrink from transitionFrom to zero as ease goes from 0 to 1.
		int shiftX = Math.round(transitionFromX * (1.0F - ease));
		int shiftY = Math.round(transitionFromY * (1.0F - ease));
		/* Durante la transizione le carte entrano in dissolvenza. */
		float fade = 0.15F + 0.85F * ease;
		// Alpha runs from round(255 * 0.15) = 38 at the start of a transition to 255 at its end.
		int alpha = Math.round(255.0F * fade);
		for (CardButton cardButton : cardButtons) {
			// Positions are reapplied every frame from the stored base. A card button moved any
			// other way is put back on the next frame, so layout changes must go into the
			// CardButton base coordinates.
			cardButton.button().setX(cardButton.baseX() + shiftX);
			cardButton.button().setY(cardButton.baseY() + shiftY);
			cardButton.button().setAlpha(fade);
		}
		for (int i = 0; i < pageCards.size(); i++) {
			Card card = pageCards.get(i);
			int x = cardX(i) + shiftX;
			int top = gridY0 + shiftY;
			boolean selected = isCardSelected(card);
			int buttonTop = top + cardH - BUTTON_H - 2;
			int art = (int) (previewScale * 2.2F);
			int namesH = card.extra().isEmpty() ? NAME_H : NAME_H + 9;
			// Example with previewScale 99 and a card from y 82 to 458: art is 217, buttonTop 436,
			// so artTop = max(94, 219) = 219.
			int artTop = Math.max(top + namesH, buttonTop - art);
			int titleFrame = fade(selected ? TEXT_GOLD : TEXT_WHITE, alpha);
			boolean showArt = card.kind() != CardKind.CUSTOM_IMPORT && card.kind() != CardKind.COSMETIC_IMPORT;
			/* L'anteprima si alza di un po', nei limiti dello spazio sopra, e i titoli con lei. */
			int liftArt = showArt ? Math.max(0, Math.min(Math.round(previewScale * HEADROOM), artTop - top - namesH)) : 0;
			// Titles rise with the preview plus 2 px. In the example above, liftArt is
			// min(round(99 * 0.25) = 25, 219 - 82 - 12 = 125) = 25.
			int nameLift = showArt ? liftArt + 2 : 0;
			if (card.extra().isEmpty()) {
				graphics.centeredText(font, Component.literal(card.label()),
						x + cardW / 2, artTop - NAME_H + 2 - nameLift, titleFrame);
			} else {
				int labelY = artTop - NAME_H - 7 - nameLift;
				graphics.centeredText(font, Component.literal(card.label()),
						x + cardW / 2, labelY, titleFrame);
				graphics.centeredText(font, Component.literal(card.extra()),
						x + cardW / 2, labelY + 9, fade(TEXT_GRAY, alpha));
			}
			if (!showArt) {
				graphics.centeredText(font, Component.literal("+"),
						x + cardW / 2, (artTop + buttonTop) / 2, fade(TEXT_GRAY, alpha));
				continue;
			}
			if (player == null) {
				continue;
			}
			boolean previewingStore = storeCard(card);
			if (card.kind() == CardKind.HALO) {
				// Store previews set a per-card override from the variant ordinal in the card id;
				// the finally block below ends it.
				HaloLayer.Halo.preview(Integer.parseInt(card.id()));
			} else if (card.kind() == CardKind.EARS) {
				HeadWearLayer.Wear.previewEars(Integer.parseInt(card.id()));
			} else if (card.kind() == CardKind.BANDANA) {
				HeadWearLayer.Wear.previewBandana(Integer.parseInt(card.id()));
			} else if (card.kind() == CardKind.PET) {
				Pets.preview(Integer.parseInt(card.id()));
			} else if (card.kind() == CardKind.WINGS) {
				WingsLayer.Wear.preview(Integer.parseInt(card.id()));
			}
			try {
				EntityPreviewUtil.render(graphics, player, x, artTop, x + cardW, buttonTop,
						/* Nello store il giocatore si vede di spalle, tranne per le ali. */
						tab == Tab.STORE && card.kind() != CardKind.WINGS ? sharedYaw + 180.0F : sharedYaw,
						tab == Tab.STORE ? storePitch : PREVIEW_PITCH, previewScale, cardTexture(card),
						cardCosmetic(card), showElytraPreview, hideEquipment, false, 0.0F, null, liftArt);
			} finally {
				/* L'anteprima dello store vale solo per questa carta. */
				if (previewingStore) {
					// These run even if the render throws, so one card's variant never carries
					// over to the next card.
					HaloLayer.Halo.preview(-2);
					HeadWearLayer.Wear.previewEars(-2);
					HeadWearLayer.Wear.previewBandana(-2);
					Pets.preview(-2);
					WingsLayer.Wear.preview(-2);
				}
			}
		}

		if (pageCards.isEmpty()) {
			String emptyText = switch (tab) {
				case COMMUNITY -> Lang.raw(!GalleryClient.loaded() ? "capesmod.empty.loading"
						: searchBox != null && !searchBox.getValue().isBlank() ? "capesmod.empty.search"
								: "capesmod.empty.community");
				default -> Lang.raw("capesmod.empty.none");
			};
			graphics.centeredText(font, Component.literal(emptyText),
					width / 2, gridY0 + 40 + shiftY, fade(TEXT_GRAY, alpha));
		}

		graphics.centeredText(font, Lang.text("capesmod.page", page + 1, totalPages()),
				pageX - 10, 13, TEXT_WHITE);

		// While this is set, buildCards only records the request. Callbacks fired while widgets
		// draw therefore cannot change the widget list or allCards mid-draw.
		drawingWidgets = true;
		try {
			super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		} finally {
			drawingWidgets = false;
		}

		if (storeTab != null) {
			// Drawn after the widgets so the badge sits on top of the tab button.
			StoreBadge.draw(graphics, font, storeTab);
		}

		if (tab == Tab.STORE)
			drawActiveOutline(graphics, storeSectionButtons.get(storeSection.ordinal()));
		if (tab == Tab.VANILLA)
			drawActiveOutline(graphics, vanillaPresets ? vanillaPresetsButton : vanillaMineButton);

		// Button icons are drawn after super.extractRenderState so they appear over the button
		// backgrounds.
		Icons.item(graphics, Items.ELYTRA, "elytra",
				elytraButton.getX() + (elytraButton.getWidth() - ICON_SIZE) / 2,
				elytraButton.getY() + (elytraButton.getHeight() - ICON_SIZE) / 2);
		graphics.blit(RenderPipelines.GUI_TEXTURED, HIDE_ICON, barrierButton.getX() + 3, barrierButton.getY() + 1,
				0.0F, 0.0F, HIDE_ICON_SIZE, HIDE_ICON_SIZE, HIDE_ICON_SIZE, HIDE_ICON_SIZE);
		graphics.blit(RenderPipelines.GUI_TEXTURED, LANGUAGE_ICON, languageButton.getX() + 4,
				languageButton.getY() + 2, 0.0F, 0.0F, SMALL_ICON, SMALL_ICON, SMALL_ICON, SMALL_ICON);
		graphics.blit(RenderPipelines.GUI_TEXTURED, BUG_ICON, bugButton.getX() + 3,
				bugButton.getY() + 1, 0.0F, 0.0F, HIDE_ICON_SIZE, HIDE_ICON_SIZE, HIDE_ICON_SIZE, HIDE_ICON_SIZE);
		graphics.blit(RenderPipelines.GUI_TEXTURED, INFO_ICON, changelogButton.getX() + 4,
				changelogButton.getY() + 2, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
		Heads.drawFriendsIcon(graphics, playersButton.getX() + 4, playersButton.getY() + 2);
		Heads.draw(graphics, MojangSession.profileId(), minecraft.getUser().getName(),
				accountButton.getX() + 4, accountButton.getY() + 2, ICON_SIZE);
		graphics.blit(RenderPipelines.GUI_TEXTURED, Flair.HEART_ICON, heartButton.getX() + 5, heartButton.getY() + 5,
				0.0F, 0.0F, 9, 9, 9, 9);
		Icons.globe(graphics, siteButton.getX() + 3, siteButton.getY() + 3);
		/* Ringraziamento ai donatori a sinistra del bottone del sito. */
		if (CapesConfig.isDonor()) {
			String text = Lang.raw("capesmod.donor.thanks");
			graphics.text(font, Component.literal(text),
					siteButton.getX() - 4 - font.width(text), siteButton.getY() + (siteButton.getHeight() - 8) / 2,
					0xFFFF88CC, false);
		}
		cornerNote(graphics, siteButton, "capesmod.account.site.tooltip");
		cornerNote(graphics, heartButton, CapesConfig.isDonor()
				? "capesmod.donor.thanks" : "capesmod.donor.support_tooltip");
		graphics.blit(RenderPipelines.GUI_TEXTURED, NOTIFICATIONS_ICON,
				notificationsButton.getX() + 5, notificationsButton.getY() + 3,
				0.0F, 0.0F, 14, 14, 14, 14);
		if (Submissions.unseen() > 0)
			graphics.blit(RenderPipelines.GUI_TEXTURED, UNSEEN_ICON,
					notificationsButton.getX() + notificationsButton.getWidth() - 9,
					notificationsButton.getY() - 1, 0.0F, 0.0F, 10, 10, 10, 10);
		graphics.blit(RenderPipelines.GUI_TEXTURED, COMPASS_ICON,
				settingsButton.getX() + 4, settingsButton.getY() + 2,
				0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
		if (showElytraPreview) {
			drawActiveOutline(graphics, elytraButton);
		}
		if (hideEquipment) {
			drawActiveOutline(graphics, barrierButton);
		}

		/* Le icone sopra i bottoni-icona delle carte. */
		for (int i = 0; i < pageCards.size(); i++) {
			Card card = pageCards.get(i);
			int buttonSlots = iconButtons(card);
			if (buttonSlots == 0)
				continue;
			// Same layout as rebuildCardButtons, but here actionW is the whole group, action plus
			// icons. Example with cardW 191 and two icons: the icons take 38, the group is
			// min(187, 110) = 110, and icons start at cardX + 40 + 72 + 3 = cardX + 115. That
			// matches actionX + actionW + 3 there.
			int actionW = Math.min(cardW - 4, 72 + buttonSlots * (DELETE_W + 3));
			int iconX = cardX(i) + shiftX + (cardW - actionW) / 2
					+ (actionW - buttonSlots * (DELETE_W + 3)) + 3;
			int iconY = gridY0 + shiftY + cardH - BUTTON_H;
			if (card.kind() == CardKind.CUSTOM_CAPE || card.kind() == CardKind.COSMETIC_LOCAL) {
				graphics.blit(RenderPipelines.GUI_TEXTURED, PUBLISH_ICON, iconX,
						iconY + 2, 0.0F, 0.0F, 15, 15, 15, 15);
				iconX += DELETE_W + 3;
			} else if (card.kind() == CardKind.COMMUNITY_CAPE
					|| card.kind() == CardKind.COSMETIC_COMMUNITY) {
				Icons.item(graphics, Items.CHEST, "chest_minecart",
						iconX, iconY + 2);
				if (buttonSlots == 1)
					continue;
				iconX += DELETE_W + 3;
			} else if (storeCard(card)) {
				graphics.blit(RenderPipelines.GUI_TEXTURED, GIFT_ICON, iconX + 0,
						iconY + 2, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE,
						giftable(card) ? 0xFFFFFFFF : 0x80FFFFFF);
				if (buttonSlots > 1)
					Icons.item(graphics, Items.NAME_TAG, "name_tag",
							iconX + DELETE_W + 3, iconY + 2);
				continue;
			} else {
				continue;
			}
			// Reached only for the second icon slot: delete on local capes and cosmetics, and
			// remove on community entries that show two slots.
			drawTrashIcon(graphics, iconX + 4, iconY + 5, alpha);
		}

		boolean arrowHovered = drawMoveArrows(graphics, mouseX, mouseY, shiftX, shiftY);
		final String updateVersion = Updater.waiting();
		// A waiting update takes the bottom line instead of the move hint.
		if (!updateVersion.isEmpty()) {
			graphics.centeredText(font, Lang.text("capesmod.update.waiting", updateVersion),
					width / 2, height - 12, TEXT_GOLD);
		} else if (arrowHovered) {
			graphics.centeredText(font, Lang.text("capesmod.custom.move_hint"),
					width / 2, height - 12, TEXT_GRAY);
		}

		graphics.text(font, Lang.text("capesmod.credit"), MARGIN, height - 12, TEXT_GRAY, false);
	}

	/** Il riquadro della freccia di riordino, in coordinate assolute senza transizione. */
	private int[] arrowBox(int idx, boolean forward) {
		int x = forward ? cardX(idx) + cardW - 3 - ARROW_W : cardX(idx) + 3;
		// Centred in the area above the action button, pushed down by half the name height.
		// Example: cardH 376 gives gridY0 + (376 - 20 + 12) / 2 = gridY0 + 184, so the box spans
		// gridY0 + 175 to gridY0 + 193.
		int y = gridY0 + (cardH - BUTTON_H + NAME_H) / 2;
		return new int[] { x, y - ARROW_H / 2, x + ARROW_W, y + ARROW_H / 2 };
	}

	private static boolean inside(int[] box, double x, double y) {
		return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
	}

	private int customCount() {
		int n = 0;
		for (Card card : allCards)
			if (card.kind() == CardKind.CUSTOM_CAPE)
				n++;
		return n;
	}

	/**
	 * Disegna le frecce di riordino sulla cape personalizzata sotto il mouse.
	 *
	 * @return se il mouse è su una freccia attiva
	 */
	private boolean drawMoveArrows(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
			int shiftX, int shiftY) {
		if (tab != Tab.CUSTOM)
			return false;
		List<Card> pageCards = currentPageCards();
		int lastIndex = customCount() - 1;
		boolean overAnyArrow = false;
		for (int i = 0; i < pageCards.size(); i++) {
			if (pageCards.get(i).kind() != CardKind.CUSTOM_CAPE)
				continue;
			int cardX = cardX(i);
			boolean hoveringCard = mouseX >= cardX && mouseX < cardX + cardW
					&& mouseY >= gridY0 && mouseY < gridY0 + cardH - BUTTON_H - 2;
			if (!hoveringCard)
				continue;
			/* Una freccia è attiva solo se la cape può spostarsi in quella direzione. */
			for (boolean forward : new boolean[] { false, true }) {
				int[] box = arrowBox(i, forward);
				// Custom capes come first in allCards, ahead of the single import card. So the
				// absolute index is also the cape's position in the custom list and can be
				// compared with customCount() - 1.
				int slot = page * COLUMNS + i;
				boolean enabled = forward ? slot < lastIndex : slot > 0;
				boolean hoveringArrow = enabled && inside(box, mouseX, mouseY);
				overAnyArrow |= hoveringArrow;
				int x0 = box[0] + shiftX;
				int y0 = box[1] + shiftY;
				int x1 = box[2] + shiftX;
				int y1 = box[3] + shiftY;
				graphics.fill(x0, y0, x1, y1, hoveringArrow ? 0xD0303030 : 0x90000000);
				if (hoveringArrow) {
					graphics.fill(x0, y0, x1, y0 + 1, 0x80FFFFFF);
					graphics.fill(x0, y1 - 1, x1, y1, 0x80FFFFFF);
					graphics.fill(x0, y0, x0 + 1, y1, 0x80FFFFFF);
					graphics.fill(x1 - 1, y0, x1, y1, 0x80FFFFFF);
				}
				/* La punta della freccia, disegnata a colonne di pixel. */
				int color = !enabled ? 0xFF555555 : hoveringArrow ? TEXT_GOLD : 0xFFE0E0E0;
				int midX = (x0 + x1) / 2;
				int midY = (y0 + y1) / 2;
				// Four one-pixel columns, 1, 3, 5 and 7 px tall. Forward arrows have their tip at
				// midX + 1 pointing right; backward ones have it at midX - 2 pointing left.
				for (int step = 0; step < 4; step++) {
					int headX = forward ? midX + 1 - step : midX - 2 + step;
					graphics.fill(headX, midY - step, headX + 1, midY + step + 1, color);
				}
			}
			// Only one card can be under the mouse, so the search stops at the first hovered one.
			break;
		}
		return overAnyArrow;
	}

	/**
	 * Sposta la cape personalizzata la cui freccia è stata cliccata di un
	 * posto, o fino in fondo/in cima se {@code jumpToEnd}.
	 *
	 * @return se il clic era su una freccia
	 */
	private boolean moveByArrow(double mouseX, double mouseY, boolean jumpToEnd) {
		if (tab != Tab.CUSTOM)
			return false;
		List<Card> pageCards = currentPageCards();
		for (int i = 0; i < pageCards.size(); i++) {
			Card card = pageCards.get(i);
			if (card.kind() != CardKind.CUSTOM_CAPE)
				continue;
			for (boolean forward : new boolean[] { false, true }) {
				// Hit-testing uses the unshifted box, so during a transition a click counts at the
				// card's final position.
				if (!inside(arrowBox(i, forward), mouseX, mouseY))
					continue;
				int slot = page * COLUMNS + i;
				int lastIndex = customCount() - 1;
				// Shift-right-click jumps to the first or last place instead of moving one step.
				int target = jumpToEnd ? (forward ? lastIndex : 0) : slot + (forward ? 1 : -1);
				if (target >= 0 && target <= lastIndex && target != slot) {
					int moved = CapesConfig.moveCustomCape(card.id(), target);
					/* Si passa alla pagina dove è finita la cape. */
					if (moved >= 0) {
						// buildCards runs first so allCards has the new order. It also rebuilds
						// the buttons for the old page, which the next two lines replace with the
						// buttons of the page now holding the cape.
						buildCards();
						page = moved / COLUMNS;
						rebuildCardButtons();
					}
				}
				// Any click inside an arrow box is consumed, even when the target is out of range
				// and the arrow is drawn disabled.
				return true;
			}
		}
		return false;
	}

	/** Un piccolo cestino disegnato a pixel. */
	private static void drawTrashIcon(GuiGraphicsExtractor graphics, int x, int y, int alpha) {
		int color = fade(0xE0E0E0, alpha);
		int dark = fade(0x3A_3A3A, alpha);
		graphics.fill(x + 2, y, x + 6, y + 1, color);
		graphics.fill(x, y + 1, x + 8, y + 2, color);
		graphics.fill(x + 1, y + 3, x + 7, y + 9, color);
		graphics.fill(x + 2, y + 4, x + 3, y + 8, dark);
		graphics.fill(x + 4, y + 4, x + 5, y + 8, dark);
	}

	/** Bordo dorato attorno a un bottone attivo. */
	private static void drawActiveOutline(GuiGraphicsExtractor graphics, Button button) {
		int x0 = button.getX() - 1;
		int y0 = button.getY() - 1;
		int x1 = button.getX() + button.getWidth() + 1;
		int y1 = button.getY() + button.getHeight() + 1;
		graphics.fill(x0, y0, x1, y0 + 1, TEXT_GOLD);
		graphics.fill(x0, y1 - 1, x1, y1, TEXT_GOLD);
		graphics.fill(x0, y0, x0 + 1, y1, TEXT_GOLD);
		graphics.fill(x1 - 1, y0, x1, y1, TEXT_GOLD);
	}

	/** Il colore con l'alfa sostituito. */
	private static int fade(int rgb, int alpha) {
		// alpha must be 0 to 255; the input's own alpha is discarded. Example: fade(0xFFAAAAAA,
		// 38) gives 0x26AAAAAA.
		return alpha << 24 | (rgb & 0xFF_FFFF);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		/* Il tasto destro sulle frecce riordina le cape personalizzate. */
		if (event.button() == 1
				&& moveByArrow(event.x(), event.y(), event.hasShiftDown())) {
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		/* Trascinare col tasto destro nella griglia ruota le anteprime. */
		if (event.button() == 1 && event.y() >= gridY0 && event.y() <= gridY1) {
			// 0.6 degrees per pixel dragged, not wrapped. One value turns every preview on the
			// page.
			sharedYaw += (float) dragX * 0.6F;
			if (tab == Tab.STORE)
				storePitch = Mth.clamp(storePitch - (float) dragY * 0.6F, -90.0F, 90.0F);
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public void onClose() {
		minecraft.setScreenAndShow(null);
	}
}
