/*
 * Shows the player's cape and cosmetic picker as tabs of paged card grids, each card holding a
 * live player preview, a label and a row of action buttons. init lays out the fixed widgets and
 * the grid geometry. buildCards fills allCards for the current tab, and rebuildCardButtons then
 * creates widgets only for the four cards on the current page. extractRenderState redraws panels,
 * previews and icon overlays every frame, with a short slide-and-fade transition after tab,
 * section or page changes. Selections write to CapesConfig or to the cosmetic layer classes.
 * Hashing, downloads and imports run on Util.backgroundExecutor and return to the client thread
 * through Minecraft.execute before the cards are rebuilt.
 */
package me.zalvivo.capesmod.gui;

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
import java.util.EnumMap;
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
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Pager;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.Favorites;
import me.zalvivo.capesmod.sync.GalleryClient;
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Most fields live only as long as one screen instance, but init runs again on every
 * rebuildWidgets or resize, so layout fields are recomputed while tab, page and toggles are kept.
 */
public class CapesScreen extends Screen {
	
    /**
     * Colours are ARGB with full alpha; fade() replaces the top byte whenever a colour must follow
     * the transition fade.
     */
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GOLD = 0xFFFFD700;
    private static final int TEXT_GRAY = 0xFFAAAAAA;

    /**
     * Toast id shared by toastPublish, showSelectedToast, the cosmetic rejection toast and the
     * site-login failure toast.
     */
    private static final SystemToast.SystemToastId CAPE_SELECTED_TOAST = new SystemToast.SystemToastId();

    /**
     * Separate id used only for the toast shown after refreshing the player's own OPTIFINE cape.
     */
    private static final SystemToast.SystemToastId CAPE_REFRESHED_TOAST = new SystemToast.SystemToastId();

    private static final Identifier COMPASS_ICON = Identifier.withDefaultNamespace("textures/item/compass_16.png");

    private static final Identifier LANGUAGE_ICON = Identifier.withDefaultNamespace("textures/gui/sprites/icon/language.png");

    /**
     * Texture blitted on the first icon button of CUSTOM_CAPE and COSMETIC_LOCAL cards.
     */
    private static final Identifier PUBLISH_ICON = Identifier.withDefaultNamespace("textures/gui/sprites/icon/link.png");

    private static final Identifier BUG_ICON = Identifier.withDefaultNamespace("textures/gui/sprites/statistics/item_broken.png");

    private static final Identifier HIDE_ICON = Identifier.withDefaultNamespace("textures/gui/sprites/pending_invite/reject.png");

    private static final Identifier INFO_ICON = Identifier.withDefaultNamespace("textures/gui/sprites/icon/info.png");

    /**
     * Draw size of PUBLISH_ICON, one pixel smaller than the DELETE_W-wide button under it.
     */
    private static final int SMALL_ICON = 15;

    /**
     * Mod-namespaced gift texture drawn on every store card; it is drawn at half alpha when
     * giftable() is false.
     */
    private static final Identifier GIFT_ICON = Identifier.fromNamespaceAndPath("capesmod", "textures/gui/gift.png");

    /**
     * Used only as the spacing step when the pills are rearranged in the modern layout: 18 + 10 =
     * 28 px, the same 28 px step the classic top row uses for 24-wide buttons with 4 px gaps.
     */
    private static final int HIDE_ICON_SIZE = 18;

    private static final String BUG_URL = "https://www.mod-portal.example/supporto";

    private static final Identifier NOTIFICATIONS_ICON = Identifier.withDefaultNamespace("textures/gui/sprites/icon/invite.png");

    private static final Identifier UNSEEN_ICON = Identifier.withDefaultNamespace("textures/gui/sprites/icon/unseen_notification.png");

    /**
     * Draw size of the gift icon; the name-tag icon sits ICON_SIZE + 3 = 19 px further right,
     * matching the DELETE_W + 3 step between icon buttons.
     */
    private static final int ICON_SIZE = 16;

    /**
     * Cards per page as well as per row; totalPages, currentPageCards and the absolute index maths
     * in the move arrows all use it as the page size.
     */
    private  static final int COLUMNS = 4;

    /**
     * Horizontal margin of the grid; with CARD_GAP it sets cardW, e.g. width 854 gives (854 - 40 -
     * 48) / 4 = 191.
     */
    private  static final int MARGIN = 20;

    private  static final int CARD_GAP = 16;

    /**
     * Height reserved above the preview for a one-line label; cards with an extra line reserve 21
     * px instead.
     */
    private  static final int NAME_H = 12;

    /**
     * Fraction of previewScale by which a preview may be lifted into the space above it; it also
     * enlarges the height divisor in the previewScale formula from 2.2 to 2.45.
     */
    static final float HEADROOM = 0.25F;

    /**
     * Height of each card's button row, subtracted from cardH to find the preview's bottom edge.
     */
    private  static final int BUTTON_H = 20;

    /**
     * Width of each icon button beside a card's select button; buttons are spaced DELETE_W + 3 =
     * 19 px apart.
     */
    private  static final int DELETE_W = 16;

    /**
     * gridY1 is height minus this, leaving the bottom strip for the pager and the footer texts.
     */
    private static final int GRID_BOTTOM_MARGIN = 44;

    /**
     * Length in milliseconds of the ease computed by transitionEase.
     */
    private static final int TRANSITION_MS = 180;

    /**
     * Declaration order is the left-to-right order of the tab buttons; key is the translation key
     * of the label. COSMETICS never gets a button in init, so it is reached only through
     * at("COSMETICS").
     */
    private enum Tab {
        OPTIFINE("capesmod.tab.optifine"),
        VANILLA("capesmod.tab.vanilla"),
        CUSTOM("capesmod.tab.custom"),
        COSMETICS("capesmod.tab.cosmetics"),
        COMMUNITY("capesmod.tab.community"),
        STORE("capesmod.tab.store"),
        SKIN_CHANGER("capesmod.tab.skin_changer"),
        GENERATE("capesmod.tab.generate");

        /**
         * Translation key passed to Lang.text by tabLabel.
         */
        final String key;
        Tab(String key) {
            this.key = key;
        }
    }

    /**
     * Decides per card which action the select button runs, which texture or cosmetic model the
     * preview shows, and how many icon buttons iconButtons reports.
     */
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

    /**
     * Sub-sections of the STORE tab; ordinal() indexes storeSectionButtons, since those buttons
     * are created in values() order.
     */
    private enum StoreSection {
        HALOS("capesmod.store.halos", ""),
        EARS("capesmod.store.ears", ""),
        BANDANAS("capesmod.store.bandanas", ""),
        PETS("capesmod.store.pets", ""),
        WINGS("capesmod.store.wings", "wings");

        final String key;
        /**
         * Pack name passed to Purchases.packVisible to decide whether the section is offered.
         */
        final String pack;

        StoreSection(String key, String pack) {
            this.key = key;
            this.pack = pack;
        }

        /**
         * PETS has no pack of its own and counts as visible as soon as any Pets.Kind pack is
         * visible; every other section asks about its own pack.
         */
        boolean visible() {
            if (this == PETS) {
                for (Pets.Kind kind : Pets.Kind.values()) {
                    if (Purchases.packVisible(kind.pack())) {
                        return true;
                    }
                }
                return false;
            }
            return Purchases.packVisible(pack);
        }
    }

    /**
     * The meaning of id depends on kind: a local id for CUSTOM_CAPE and COSMETIC_LOCAL, a gallery
     * hash for community cards, "b:" plus the key for built-ins, a preset id for PRESET, an
     * ordinal as a string for store kinds, and empty for self and import cards. A non-empty extra
     * is drawn as a second grey line.
     */
    private record Card(CardKind kind, String label, @Nullable VanillaCapes.Entry preset, String id, String extra) {

        /**
         * Shorthand for single-line cards, with extra set to the empty string.
         */
        Card(CardKind kind, String label, @Nullable VanillaCapes.Entry preset, String id) {
            this(kind, label, preset, id, "");
        }

        /**
         * preset is non-null only on PRESET cards; onCardSelected, cardTexture and isCardSelected
         * dereference it only in their PRESET branches.
         */
        public @Nullable VanillaCapes.Entry preset() {
            return preset;
        }
    }

    /**
     * Keeps the resting position of a card button so extractRenderState can place it at base plus
     * the current transition offset on every frame.
     */
    private record CardButton(Button button, int baseX, int baseY) {}

    /**
     * Current tab; at() may replace it before init runs.
     */
    private Tab tab = Tab.OPTIFINE;

    /**
     * Grid geometry set in init; selectTab recomputes gridY0 and cardH because gridTop differs per
     * tab, while cardW and previewScale stay as init computed them.
     */
    private int cardW, cardH, gridY0, gridY1, previewScale;
    
    /**
     * Pitch of every preview outside the STORE tab; the store uses storePitch instead.
     */
    private static final float PREVIEW_PITCH = 0F;

    /**
     * One yaw shared by all previews and changed by dragging in the grid; store previews other
     * than wings add 180 degrees to it.
     */
    private float sharedYaw = 0F;

    /**
     * Pitch of store previews, kept within -90..90 by mouseDragged.
     */
    private float storePitch = 0F;

    /**
     * Set when init builds the STORE tab button; StoreBadge draws over it.
     */
    private Button storeTab;

    /**
     * Tab buttons built by the last init; tabs that got no button are absent, so get() returns
     * null, and extractRenderState checks for that.
     */
    private final EnumMap<Tab, Button> tabButtons = new EnumMap<>(Tab.class);

    /**
     * Store section on show; buildCards falls back to HALOS when this section is not visible.
     */
    private StoreSection storeSection = StoreSection.HALOS;

    /**
     * Filled in StoreSection.values() order, so section.ordinal() finds a section's button.
     */
    private final List<Button> storeSectionButtons = new ArrayList<>();

    /**
     * VANILLA sub-section: false lists only the player's own cape card, true lists every
     * VanillaCapes preset.
     */
    private boolean vanillaPresets;

    private Button vanillaMineButton, vanillaPresetsButton;

    /**
     * Zero-based page index, clamped by buildCards and changePage to the range that totalPages
     * allows.
     */
    private int page = 0;

    /**
     * Toggled by elytraButton and passed to every preview render.
     */
    private boolean showElytraPreview = false;

    /**
     * Toggled by barrierButton and passed to every preview render.
     */
    private boolean hideEquipment = false;

    /**
     * Ticks since the last gallery poll, counted only while COMMUNITY or COSMETICS is open.
     */
    private int sinceGallery = 0;

    /**
     * 600 client ticks is 30 seconds at the game's 20 ticks per second.
     */
    private static final int GALLERY_POLL_TICKS = 600;

    /**
     * Util.getMillis() when the last transition began; 0 means none has started and transitionEase
     * returns 1.
     */
    private long transitionStart = 0;

    /**
     * Pixel offset the cards start from, shrunk to zero by the ease; changePage sets it sideways
     * and the tab and section switches set a vertical one.
     */
    private float transitionFromX = 0;

    private float transitionFromY = 0;

    private Button optifineChangeButton, optifineRefreshButton, optifineBannersButton;

    private Button elytraButton;

    private Button barrierButton;

    private Button settingsButton;

    private Button languageButton;

    private Button playersButton;

    private Button accountButton;

    private Button bugButton;

    private Button changelogButton;

    private int pageX;

    private Button heartButton;

    private Button siteButton;

    /**
     * Kept across init so a rebuilt siteButton stays disabled while a web login request is still
     * pending.
     */
    private boolean siteBusy = false;

    /**
     * Static so that announce is throttled to once per 60 seconds across all instances of this
     * screen, not per instance.
     */
    private static long lastAnnounceFromScreen = 0;

    private static final String DONATE_URL = "https://donate.example/sample-author";

    private static final String BANNERS_URL = "https://optifine.net/banners";

    private Button notificationsButton;

    private EditBox searchBox;

    private Button galleryRefreshButton, moderationButton;

    /**
     * Hash of the worn custom cape, written on a background thread by refreshWornHash and read on
     * the render thread by isCardSelected, hence volatile.
     */
    private volatile String wornHash = "";

    /**
     * Hash of the worn local back cosmetic, written off-thread like wornHash and compared with
     * COSMETIC_COMMUNITY card ids.
     */
    private volatile String wornBackHash = "";

    /**
     * Every card of the current tab; currentPageCards hands out subList views of it, so the views
     * are fetched again after each buildCards clears and refills the list.
     */
    private final List<Card> allCards = new ArrayList<>();

    /**
     * In page order, each card contributes its select button first and then exactly
     * iconButtons(card) icon buttons; refreshCardButtonLabels walks the list with that stride.
     */
    private final List<CardButton> cardButtons = new ArrayList<>();

    /**
     * True only while super.extractRenderState draws the widgets; buildCards removes and adds
     * widgets, so running it then would change the widget list while it is being walked, and the
     * rebuild is deferred instead.
     */
    private boolean drawingWidgets = false;

    /**
     * Requests a rebuild on the next extractRenderState; set by purchasesChanged and by a deferred
     * buildCards.
     */
    private boolean cardsWanted = false;

    /**
     * Set by at(); init selects it once the widgets exist and then clears it, so later re-inits
     * keep whatever tab the user chose.
     */
    private @Nullable Tab pendingTab = null;

    public CapesScreen() {
        super(Lang.text("capesmod.title"));
    }

    /**
     * Tab.valueOf throws IllegalArgumentException for a name that matches no tab. Setting tab as
     * well lets init lay out the tab row and grid top for the target before it calls selectTab.
     */
    public static CapesScreen at(String name) {
        CapesScreen screen = new CapesScreen();
        screen.pendingTab = Tab.valueOf(name);
        screen.tab = screen.pendingTab;
        return screen;
    }

    /**
     * Opens the STORE tab on a given section; StoreSection.valueOf throws for an unknown name, and
     * a hidden section is later replaced by HALOS in buildCards.
     */
    public static CapesScreen store(String name) {
        CapesScreen screen = at("STORE");
        screen.storeSection = StoreSection.valueOf(name);
        return screen;
    }

    /**
     * Returns the enum constant name, the same string that at() accepts, so a caller can reopen
     * the screen on this tab.
     */
    public String tabName() {
        return tab.name();
    }

    @Override
    protected void init() {
        
        // Announces at most once a minute however often the screen is opened or re-initialised,
        // using the static timestamp.
        long now = System.currentTimeMillis();
        if (now - lastAnnounceFromScreen > 60000) {
            lastAnnounceFromScreen = now;
            CapeSyncClient.announce();
        }
        
        Favorites.lookSoon();

        // The value is bounded below by 104 and otherwise by the smaller of half the width and the
        // space left of the top-right button row.
        pageX = Math.max(104, Math.min(width / 2, width - MARGIN - 248 - 64));

        // The click handler checks donor status again even though the button is disabled for
        // donors.
        heartButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            if (!CapesConfig.isDonor()) {
                askToDonate();
            }
        }).bounds(width - 21, height - 21, 20, 20).build());
        heartButton.active = !CapesConfig.isDonor();
        
        // Disabled while a login started by openSite is pending or when CapeSyncHttp is disabled.
        siteButton = addRenderableWidget(Button.builder(Component.empty(), b -> openSite())
                .bounds(width - 45, height - 21, 20, 20).build());
        siteButton.active = !siteBusy && CapeSyncHttp.enabled();
        
        // The top-right row runs from width - MARGIN - 248 to width - MARGIN - 24 in 28 px steps
        // with 24 px buttons, leaving 4 px gaps.
        bugButton = addRenderableWidget(Button.builder(Component.empty(), b -> askThenOpen(BUG_URL))
                .bounds(width - MARGIN - 220, 8, 24, BUTTON_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.bug"))).build());
        
        changelogButton = addRenderableWidget(Button.builder(Component.empty(), b -> minecraft.setScreenAndShow(new ChangelogScreen(this)))
                .bounds(width - MARGIN - 248, 8, 24, BUTTON_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.changelog", CapesModClient.VERSION))).build());
        
        accountButton = addRenderableWidget(Button.builder(Component.empty(), b -> minecraft.setScreenAndShow(new AccountScreen(this)))
                .bounds(width - MARGIN - 192, 8, 24, BUTTON_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.account"))).build());
        
        playersButton = addRenderableWidget(Button.builder(Component.empty(), b -> minecraft.setScreenAndShow(new PlayerListScreen(this)))
                .bounds(width - MARGIN - 164, 8, 24, BUTTON_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.players"))).build());
        
        notificationsButton = addRenderableWidget(Button.builder(Component.empty(), b -> minecraft.setScreenAndShow(new NotificationsScreen(this)))
                .bounds(width - MARGIN - 136, 8, 24, BUTTON_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.notifications"))).build());
        // The callback toasts only when at least one notification is unread; zero stays silent.
        Submissions.check(unread -> {
            if (unread > 0) {
                toastPublish("capesmod.notifications.arrived");
            }
        });
        
        // The language is cycled and the whole screen rebuilt, so that every label made by
        // Lang.text in init is created again in the new language.
        languageButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            CapesConfig.setLanguage(CapesConfig.getLanguage().next());
            rebuildWidgets();
        }).bounds(width - MARGIN - 108, 8, 24, BUTTON_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.language").copy().append(": ").append(Lang.text(CapesConfig.getLanguage().labelKey())))).build());
        
        settingsButton = addRenderableWidget(Button.builder(Component.empty(), b -> minecraft.setScreenAndShow(new CapesSettingsScreen(this))).bounds(width - MARGIN - 80, 8, 24, BUTTON_H).tooltip(Tooltip.create(Lang.text("capesmod.tooltip.settings"))).build());
        barrierButton = addRenderableWidget(Button.builder(Component.empty(), b -> hideEquipment = !hideEquipment).bounds(width - MARGIN - 52, 8, 24, BUTTON_H).tooltip(Tooltip.create(Lang.text("capesmod.tooltip.hide_equipment"))).build());
        elytraButton = addRenderableWidget(Button.builder(Component.empty(), b -> showElytraPreview = !showElytraPreview).bounds(width - MARGIN - 24, 8, 24, BUTTON_H).tooltip(Tooltip.create(Lang.text("capesmod.tooltip.elytra"))).build());

        // Cleared because init runs again on every rebuild; stale buttons would otherwise stay in
        // the map.
        tabButtons.clear();
        List<Tab> visibleTabs = new ArrayList<>();
        // COSMETICS is always skipped. The classic layout shows every other tab; the modern one
        // shows VANILLA, CUSTOM and COMMUNITY only while one of them is current, and no tab
        // buttons at all otherwise.
        for (Tab t : Tab.values()) {
            if (t == Tab.COSMETICS) {
                continue;
            }
            boolean group = t == Tab.VANILLA || t == Tab.CUSTOM || t == Tab.COMMUNITY;
            boolean current = tab == Tab.VANILLA || tab == Tab.CUSTOM || tab == Tab.COMMUNITY;
            if (CapesConfig.isClassicGui() || (group && current)) {
                visibleTabs.add(t);
            }
        }
        int gap = 4;
        // Widths are capped at 104 and the empty case avoids dividing by zero. Example for width
        // 854 with 7 tabs: (854 - 40 - 24) / 7 = 112, capped to 104; totalW = 104 * 7 + 24 = 752
        // and tx = (854 - 752) / 2 = 51.
        int tabW = visibleTabs.isEmpty() ? 0 : Math.min(104, (width - 2 * MARGIN - (visibleTabs.size() - 1) * gap) / visibleTabs.size());
        int totalW = tabW * visibleTabs.size() + gap * (visibleTabs.size() - 1);
        int tx = (width - totalW) / 2;
        for (Tab target : visibleTabs) {
            int x = tx;
            // GENERATE stays visible for non-donors but is disabled and carries a tooltip with the
            // reason.
            boolean locked = target == Tab.GENERATE && !CapesConfig.isDonor();
            Button tabButton = Button.builder(tabLabel(target), b -> selectTab(target)).bounds(x, 32, tabW, 20).build();
            if (target == Tab.STORE) {
                storeTab = tabButton;
            }
            tabButtons.put(target, tabButton);
            if (locked) {
                tabButton.active = false;
                tabButton.setTooltip(Tooltip.create(Lang.text("capesmod.tab.generate.locked")));
            }
            addRenderableWidget(tabButton);
            tx += tabW + gap;
        }

        // The three OPTIFINE buttons span width / 2 - 131 to width / 2 + 131: change from -131 to
        // 9, refresh from 13 to 67, banners from 71 to 131.
        optifineChangeButton = addRenderableWidget(Button.builder(Lang.text("capesmod.button.change_cape"),
                        b -> OptifineCapeEditor.open(this))
                .bounds(width / 2 - 131, rowY(), 140, 18)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.change_cape"))).build());
        optifineRefreshButton = addRenderableWidget(Button.builder(Lang.text("capesmod.button.refresh"),
                        b -> refreshOwnOptifineCape())
                .bounds(width / 2 + 13, rowY(), 54, 18)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.refresh"))).build());
        optifineBannersButton = addRenderableWidget(Button.builder(Lang.text("capesmod.button.banners"),
                        b -> askThenOpen(BANNERS_URL))
                .bounds(width / 2 + 71, rowY(), 60, 18)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.banners"))).build());

        // Search input for the COMMUNITY tab, limited to 32 characters.
        searchBox = new EditBox(font, width / 2 - 130, 58, 120, 18, Lang.text("capesmod.label.search"));
        searchBox.setMaxLength(32);
        searchBox.setHint(Lang.text("capesmod.hint.search"));
        // Each keystroke on COMMUNITY resets to the first page and refilters, so a shorter result
        // list never leaves the view on an empty page.
        searchBox.setResponder(s -> {
            if (tab == Tab.COMMUNITY) {
                page = 0;
                buildCards();
            }
        });
        addRenderableWidget(searchBox);
        galleryRefreshButton = addRenderableWidget(Button.builder(Lang.text("capesmod.button.refresh"),
                        b -> refreshGallery())
                .bounds(width / 2 - 6, 58, 60, 18).build());
        moderationButton = addRenderableWidget(Button.builder(Lang.text("capesmod.button.moderation"),
                        b -> minecraft.setScreenAndShow(new CapeModerationScreen(this)))
                .bounds(width / 2 + 58, 58, 72, 18)
                .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.moderation"))).build());

        // Section buttons are first centred as if all five were shown (5 * 88 - 4 = 436 px wide);
        // updateWidgetVisibility later repositions only the visible ones.
        storeSectionButtons.clear();
        int sectionW = 84;
        int sx = width / 2 - (StoreSection.values().length * (sectionW + 4) - 4) / 2;
        for (StoreSection section : StoreSection.values()) {
            storeSectionButtons.add(addRenderableWidget(Button.builder(Lang.text(section.key),
                            b -> selectStoreSection(section))
                    .bounds(sx, rowY(), sectionW, 18).build()));
            sx += sectionW + 4;
        }
        vanillaMineButton = addRenderableWidget(Button.builder(Lang.text("capesmod.vanilla.mine"),
                        b -> selectVanillaSection(false))
                .bounds(width / 2 - 86, 58, 84, 18).build());
        vanillaPresetsButton = addRenderableWidget(Button.builder(Lang.text("capesmod.vanilla.presets"),
                        b -> selectVanillaSection(true))
                .bounds(width / 2 + 2, 58, 84, 18).build());

        // Worked example for an 854x480 window on OPTIFINE in the classic layout: gridY0 = 82,
        // gridY1 = 436, cardW = 191, cardH = 354. The first term is max(120, 311) * 0.30 = 93, the
        // second is min(303 / 2.45 = 123, 191 * 0.62 = 118) = 118, so previewScale = 118.
        gridY0 = gridTop(tab);
        gridY1 = height - GRID_BOTTOM_MARGIN;
        cardW = (width - MARGIN * 2 - 3 * CARD_GAP) / COLUMNS;
        cardH = Math.max(150, gridY1 - gridY0);
        previewScale = Math.max(
                (int) (Math.max(120, gridY1 - 82 - 21 - BUTTON_H - 2) * 0.30f),
                Math.min((int) ((cardH - BUTTON_H - 2 - 21 - 8) / (2.2f + HEADROOM)), (int) (cardW * 0.62f)));
        // The modern layout hides and disables the corner buttons, then lines the four remaining
        // pills up from the right at width - 44, width - 72, width - 100 and width - 128.
        if (!CapesConfig.isClassicGui()) {
            for (Button button : new Button[] {changelogButton, playersButton, accountButton,
                    notificationsButton, settingsButton, siteButton, heartButton}) {
                button.visible = false;
                button.active = false;
            }
            int place = width - MARGIN - 24;
            for (Button pill : new Button[] {elytraButton, barrierButton, languageButton, bugButton}) {
                pill.setX(place);
                place -= HIDE_ICON_SIZE + 10;
            }
        }
        // Cards are built only after every widget exists, and pendingTab is applied last because
        // selectTab touches searchBox and the other buttons.
        buildCards();
        updateWidgetVisibility();
        if (pendingTab != null) {
            Tab target = pendingTab;
            pendingTab = null;
            selectTab(target);
        }
    }

    /**
     * Removes the previous page's buttons and builds new ones from the current page. The row is
     * min(cardW - 4, 72 + icons * 19) wide with the select button filling what icons leave, e.g.
     * cardW 191 with 2 icons gives rowW 110, a select button 72 wide and bx = cx + 40.
     */
    private void rebuildCardButtons() {
        for (CardButton cb : cardButtons) {
            removeWidget(cb.button());
        }
        cardButtons.clear();
        List<Card> visible = currentPageCards();
        int by = gridY0 + cardH - BUTTON_H;
        for (int i = 0; i < visible.size(); i++) {
            final Card card = visible.get(i);
            int cx = cardX(i);
            int icons = iconButtons(card);
            int rowW = Math.min(cardW - 4, 72 + icons * (DELETE_W + 3));
            int selW = rowW - icons * (DELETE_W + 3);
            int bx = cx + (cardW - rowW) / 2;
            Button sel = Button.builder(actionLabel(card), b -> onCardSelected(card)).bounds(bx, by, selW, BUTTON_H).build();
            cardButtons.add(new CardButton(addRenderableWidget(sel), bx, by));
            int ix = bx + selW + 3;
            // The number of icon buttons added in each branch must equal iconButtons(card), or
            // refreshCardButtonLabels would land on the wrong buttons.
            if (card.kind() == CardKind.CUSTOM_CAPE || card.kind() == CardKind.COSMETIC_LOCAL) {
                Button publish = Button.builder(Component.empty(), b -> askToPublish(card)).bounds(ix, by, DELETE_W, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.publish"))).build();
                cardButtons.add(new CardButton(addRenderableWidget(publish), ix, by));
                ix += DELETE_W + 3;
                Button del = Button.builder(Component.empty(), b -> deleteCustomCape(card)).bounds(ix, by, DELETE_W, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.delete"))).build();
                cardButtons.add(new CardButton(addRenderableWidget(del), ix, by));
            } else if (card.kind() == CardKind.COMMUNITY_CAPE || card.kind() == CardKind.COSMETIC_COMMUNITY) {
                Button save = Button.builder(Component.empty(), b -> saveCommunityCape(card)).bounds(ix, by, DELETE_W, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.save_community"))).build();
                cardButtons.add(new CardButton(addRenderableWidget(save), ix, by));
                // The remove button exists only when iconButtons reported 2, that is when
                // GalleryClient.owns is true for the player's name.
                if (icons > 1) {
                    ix += DELETE_W + 3;
                    Button remove = Button.builder(Component.empty(), b -> askToRemove(card)).bounds(ix, by, DELETE_W, BUTTON_H)
                            .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.remove_community"))).build();
                    cardButtons.add(new CardButton(addRenderableWidget(remove), ix, by));
                }
            } else if (storeCard(card)) {
                Button gift = Button.builder(Component.empty(), b -> giveInStore(card))
                        .bounds(ix, by, DELETE_W, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text("capesmod.store.gift"))).build();
                // The gift button stays but is disabled while the item cannot be gifted.
                gift.active = giftable(card);
                cardButtons.add(new CardButton(addRenderableWidget(gift), ix, by));
                // Only an owned PET card gets the naming button, matching the 2 that iconButtons
                // returns for it.
                if (card.kind() == CardKind.PET && ownedCard(card)) {
                    ix += DELETE_W + 3;
                    Button name = Button.builder(Component.empty(), b -> askToNamePet(card))
                            .bounds(ix, by, DELETE_W, BUTTON_H)
                            .tooltip(Tooltip.create(Lang.text("capesmod.pets.name.tooltip"))).build();
                    cardButtons.add(new CardButton(addRenderableWidget(name), ix, by));
                }
            }
        }
        // The pager is rebuilt with the buttons because the page count may have changed.
        placePager();
    }

    /**
     * Number of icon buttons beside a card's select button. COMMUNITY ownership is checked against
     * the player's name, not the card, so the count is the same for every community card on
     * screen.
     */
    private int iconButtons(Card card) {
        return switch (card.kind()) {
            case CUSTOM_CAPE, COSMETIC_LOCAL -> 2;
            case COMMUNITY_CAPE, COSMETIC_COMMUNITY -> GalleryClient.owns(ownName()) ? 2 : 1;
            case HALO, EARS, BANDANA, WINGS -> 1;
            case PET -> ownedCard(card) ? 2 : 1;
            default -> 0;
        };
    }

    /**
     * Updates labels and gift activity in place after a toggle that does not change which cards
     * exist. slot advances by 1 + icons so it lands on each card's select button, with the gift
     * button always one slot after it.
     */
    private void refreshCardButtonLabels() {
        List<Card> visible = currentPageCards();
        int slot = 0;
        for (Card card : visible) {
            if (slot < cardButtons.size()) {
                cardButtons.get(slot).button().setMessage(actionLabel(card));
                if (storeCard(card) && slot + 1 < cardButtons.size()) {
                    cardButtons.get(slot + 1).button().active = giftable(card);
                }
            }
            slot += 1 + iconButtons(card);
        }
    }

    /**
     * Shows each tab's own controls and hides the rest; moderation appears only in the classic
     * layout. Visible store sections are centred in Frame.boxWidth, e.g. 4 visible sections take 4
     * * 88 - 4 = 348 px starting at boxWidth / 2 - 174.
     */
    private void updateWidgetVisibility() {
        boolean optifine = tab == Tab.OPTIFINE;
        optifineChangeButton.visible = optifine;
        optifineRefreshButton.visible = optifine;
        optifineBannersButton.visible = optifine;
        boolean community = tab == Tab.COMMUNITY;
        searchBox.visible = community;
        galleryRefreshButton.visible = community;
        moderationButton.visible = CapesConfig.isClassicGui() && community && GalleryClient.moderates(ownName());
        vanillaMineButton.visible = tab == Tab.VANILLA;
        vanillaPresetsButton.visible = tab == Tab.VANILLA;
        int sectionW = 84;
        long live = Arrays.stream(StoreSection.values())
                .filter(StoreSection::visible).count();
        int sx = Frame.boxWidth(this) / 2 - (int) (live * (sectionW + 4) - 4) / 2;
        for (StoreSection section : StoreSection.values()) {
            Button button = storeSectionButtons.get(section.ordinal());
            button.visible = tab == Tab.STORE && section.visible();
            if (section.visible()) {
                button.setX(sx);
                sx += sectionW + 4;
            }
        }
    }
    
    /**
     * Top of the row under the tabs: 58 in the classic layout, 40 in the modern one.
     */
    private static int rowY() {
        return CapesConfig.isClassicGui() ? 58 : 40;
    }

    /**
     * Tabs with a row of sub-controls start their grid lower to leave room for that row.
     */
    private static int gridTop(Tab tab) {
        return switch (tab) {
            case OPTIFINE, STORE -> CapesConfig.isClassicGui() ? 82 : 68;
            case VANILLA, COMMUNITY -> 96;
            default -> 60;
        };
    }

    /**
     * Switching to the section already shown does nothing; otherwise the cards slide in from 10 px
     * below on page 0.
     */
    private void selectVanillaSection(boolean presets) {
        if (presets == vanillaPresets) {
            return;
        }
        startTransition(0, 10);
        vanillaPresets = presets;
        page = 0;
        buildCards();
    }

    /**
     * Same flow as selectVanillaSection, but for the STORE sub-sections.
     */
    private void selectStoreSection(StoreSection section) {
        if (section == storeSection) {
            return;
        }
        startTransition(0, 10);
        storeSection = section;
        page = 0;
        buildCards();
    }

    /**
     * Empty when no player exists, e.g. on the title screen.
     */
    private String ownName() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? "" : player.getGameProfile().name();
    }

    /**
     * GENERATE and SKIN_CHANGER open their own screens with this one as parent and leave tab
     * unchanged. Other tabs reset the page and grid top and rebuild at once from cached data.
     * COMMUNITY and COSMETICS also ask for a gallery refresh whose callback rebuilds the cards
     * again.
     */
    private void selectTab(Tab newTab) {
        if (newTab == Tab.GENERATE) {
            minecraft.setScreenAndShow(new CapeGeneratorScreen(this));
            return;
        }
        if (newTab == Tab.SKIN_CHANGER) {
            minecraft.setScreenAndShow(new SkinChangerScreen(this));
            return;
        }
        if (newTab != tab) {
            startTransition(0, 10);
        }
        tab = newTab;
        page = 0;
        gridY0 = gridTop(newTab);
        cardH = Math.max(150, gridY1 - gridY0);
        if (newTab == Tab.COMMUNITY || newTab == Tab.COSMETICS) {
            GalleryClient.refresh(false, () -> {
                buildCards();
                updateWidgetVisibility();
            });
        }
        if (newTab == Tab.STORE) {
            CapeSyncClient.announce();
        }
        refreshWornHash();
        buildCards();
        updateWidgetVisibility();
    }

    /**
     * Hashing runs in the background, and the result is stored only if the same custom cape is
     * still active when it finishes, so a slow hash of an earlier choice cannot overwrite a newer
     * one; a null hash becomes "".
     */
    private void refreshWornHash() {
        String active = CapesConfig.getActiveCustomCapeId();
        if (active.isEmpty()) {
            wornHash = "";
            return;
        }
        Util.backgroundExecutor().execute(() -> {
            String hash = SharedCapeTexture.hashOfCustomCape(active);
            if (active.equals(CapesConfig.getActiveCustomCapeId())) {
                wornHash = hash == null ? "" : hash;
            }
        });
    }
    
    private void refreshGallery() {
        GalleryClient.refresh(true, true, () -> {
            buildCards();
            updateWidgetVisibility();
        });
    }

    /**
     * Prompts for a name of at most 16 characters; entering "-" (spaces trimmed) saves an empty
     * name, and the change is announced right away.
     */
    private void askToNamePet(Card card) {
        String pet = storeId(card);
        minecraft.setScreenAndShow(new TextPromptScreen(this, "capesmod.pets.name.title",
                "capesmod.pets.name.help", "capesmod.pets.name.hint", "capesmod.pets.name.confirm", 16,
                name -> { CapesConfig.setPetName(pet, "-".equals(name.trim()) ? "" : name); CapeSyncClient.announce(); }));
    }

    /**
     * Toasts a failure without prompting when the gallery is disabled. The local id and the
     * cosmetic flag are captured before the prompt because the card list can be rebuilt while the
     * prompt is open.
     */
    private void askToPublish(Card card) {
        if (!GalleryClient.enabled()) {
            toastPublish("capesmod.publish.failed");
            return;
        }
        final String localId = card.id();
        final boolean cosmetic = card.kind() == CardKind.COSMETIC_LOCAL;
        minecraft.setScreenAndShow(new TextPromptScreen(this,
                "capesmod.publish.popup.title", "capesmod.publish.popup.hint",
                "capesmod.hint.cape_title", "capesmod.publish.popup.confirm", 32,
                title -> publishCustomCape(localId, title, cosmetic)));
    }

    /**
     * Needs the hash of an already uploaded copy; when none exists, only the uploading toast is
     * shown and nothing is submitted on this call. Cosmetics are submitted as "back", capes as
     * "cape".
     */
    private void publishCustomCape(String localId, String title, boolean cosmetic) {
        String hash = cosmetic ? CapeSyncHttp.publishedCosmetic(localId)
                : CapeSyncHttp.publishedCustomCape(localId);
        if (hash == null) {
            toastPublish("capesmod.publish.uploading");
            return;
        }
        toastPublish("capesmod.publish.sending");
        GalleryClient.submit(hash, title, cosmetic ? "back" : "cape", offer -> {
            String state = offer.state();
            // A barred submission is recorded with Submissions. If this screen is still shown, an
            // alert with who barred it, when and why is opened and returns here on close;
            // otherwise only a toast is shown.
            if (offer.barred()) {
                boolean here = minecraft.gui.screen() == this;
                Submissions.barred(hash, title, offer.by(), offer.at(), offer.reason(), here);
                if (here) {
                    minecraft.setScreenAndShow(new AlertScreen(() -> minecraft.setScreenAndShow(this),
                            Lang.text("capesmod.blacklist.notice.title"),
                            Lang.text("capesmod.blacklist.notice.body", offer.by(),
                                    BARRED_WHEN.format(Instant.ofEpochMilli(offer.at())),
                                    offer.reason())));
                } else {
                    toastPublish("capesmod.publish.blacklisted");
                }
                return;
            }
            // Only pending and approved submissions are recorded; error states just pick a toast
            // message.
            if ("pending".equals(state) || "approved".equals(state)) {
                Submissions.offered(hash, title, state);
            }
            // Server state strings map to message keys, with several proof-related errors sharing
            // one message and anything unknown falling back to the generic failure.
            String key = switch (state) {
                case "pending" -> "capesmod.publish.pending";
                case "approved" -> "capesmod.publish.approved";
                case "error:rejected" -> "capesmod.publish.rejected";
                case "error:too many waiting" -> "capesmod.publish.too_many";
                case "error:no-keypair", "error:no-account" -> "capesmod.publish.no_keypair";
                case "error:stale-challenge" -> "capesmod.publish.clock";
                case "error:expired" -> "capesmod.publish.expired";
                case "error:unproven", "error:absent", "error:no-profile", "error:no-signature",
                        "error:profile", "error:certificate", "error:challenge",
                        "error:malformed" -> "capesmod.publish.unproven";
                default -> "capesmod.publish.failed";
            };
            toastPublish(key);
        });
    }

    /**
     * The confirm callback returns to this screen first and only then starts removal; the gallery
     * is refreshed whether removal succeeded or not.
     */
    private void askToRemove(Card card) {
        minecraft.setScreenAndShow(new ConfirmScreen(yes -> {
            minecraft.setScreenAndShow(this);
            if (yes) {
                GalleryClient.remove(card.id(), ok -> {
                    toastPublish(ok ? "capesmod.publish.removed" : "capesmod.publish.failed");
                    refreshGallery();
                });
            }
        }, Lang.text("capesmod.remove.title"), Lang.text("capesmod.remove.body", card.label())));
    }

    /**
     * Formats the epoch-millisecond time of a ban as day/month/year and 24-hour time in the
     * system's default zone.
     */
    private static final DateTimeFormatter BARRED_WHEN =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                    .withZone(ZoneId.systemDefault());

    /**
     * Static and based on Minecraft.getInstance(), so async callbacks can call it without holding
     * the screen.
     */
    private static void toastPublish(String key) {
        SystemToast.add(Minecraft.getInstance().gui.toastManager(), CAPE_SELECTED_TOAST,
                Lang.text("capesmod.publish.title"), Lang.text(key));
    }

    
    /**
     * Does nothing without a player; otherwise the cached cape for the player's name is refreshed,
     * the cards rebuilt and a toast names the player.
     */
    private void refreshOwnOptifineCape() {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        String name = player.getGameProfile().name();
        CapeManager.refreshOptifineCape(name);
        buildCards();
        SystemToast.add(minecraft.gui.toastManager(), CAPE_REFRESHED_TOAST,
                Lang.text("capesmod.toast.refresh.title"),
                Lang.text("capesmod.toast.refresh.body", name));
    }

    /**
     * Public entry for other screens to force an immediate rebuild.
     */
    public void refreshCards() {
        buildCards();
    }

    /**
     * Only flags the rebuild, which then runs at the start of the next extractRenderState on the
     * render thread.
     */
    public void purchasesChanged() {
        cardsWanted = true;
    }

    /**
     * Refills allCards for the current tab, then clamps the page and rebuilds the page's buttons.
     * A call made while widgets are being drawn is turned into a request for the next frame.
     */
    private void buildCards() {
        if (drawingWidgets) {
            cardsWanted = true;
            return;
        }
        cardsWanted = false;
        allCards.clear();
        switch (tab) {
            case OPTIFINE ->
                allCards.add(new Card(CardKind.OPTIFINE_SELF, Lang.raw("capesmod.card.optifine_self"), null, ""));
            case VANILLA -> {
                if (!vanillaPresets) {
                    allCards.add(new Card(CardKind.VANILLA_SELF, Lang.raw("capesmod.card.vanilla_self"), null, ""));
                } else {
                    for (VanillaCapes.Entry entry : VanillaCapes.ALL) {
                        allCards.add(new Card(CardKind.PRESET, entry.displayName(), entry, entry.id()));
                    }
                }
            }
            case CUSTOM -> {
                // Cards follow the stored order of custom capes; one without saved info is
                // labelled by its 1-based position, and the import card always comes last.
                List<String> ids = CapesConfig.listCustomCapeIds();
                for (int i = 0; i < ids.size(); i++) {
                    String id = ids.get(i);
                    CapesConfig.CustomCapeInfo info = CapesConfig.readCustomCapeInfo(id);
                    allCards.add(info == null
                            ? new Card(CardKind.CUSTOM_CAPE, Lang.raw("capesmod.card.custom", i + 1), null, id)
                            : new Card(CardKind.CUSTOM_CAPE, info.title(), null, id,
                                    Lang.raw("capesmod.card.by", info.author())));
                }
                allCards.add(new Card(CardKind.CUSTOM_IMPORT, Lang.raw("capesmod.card.new"), null, ""));
            }
            case COSMETICS -> {
                allCards.add(new Card(CardKind.COSMETIC_NONE, Lang.raw("capesmod.card.no_cosmetic"), null, ""));
                // Built-in cosmetics get ids of the form "b:" plus the key, which cardCosmetic and
                // setActiveBack use as is.
                for (String key : CosmeticManager.BUILT_IN) {
                    allCards.add(new Card(CardKind.COSMETIC_BUILTIN, Lang.raw("capesmod.cosmetic." + key), null, "b:" + key));
                }
                List<String> ids = CapesConfig.listCosmeticIds();
                for (int i = 0; i < ids.size(); i++) {
                    String id = ids.get(i);
                    CapesConfig.CustomCapeInfo info = CapesConfig.readCosmeticInfo(id);
                    // The model is looked up only when no info was saved; the label falls back
                    // from saved title to model title to a numbered name.
                    CosmeticModel model = info == null
                            ? CosmeticManager.local(id) : null;
                    String name = info != null ? info.title()
                            : model != null && !model.title.isEmpty() ? model.title
                            : Lang.raw("capesmod.card.cosmetic", i + 1);
                    allCards.add(info == null
                            ? new Card(CardKind.COSMETIC_LOCAL, name, null, id)
                            : new Card(CardKind.COSMETIC_LOCAL, name, null, id,
                                    Lang.raw("capesmod.card.by", info.author())));
                }
                // A gallery cosmetic is listed only when no local copy with the same hash exists;
                // checking this reads and hashes every local cosmetic for each gallery entry.
                for (GalleryClient.Entry entry : GalleryClient.entries()) {
                    if (entry.cosmetic() && localCosmeticOf(entry.hash()) == null) {
                        allCards.add(new Card(CardKind.COSMETIC_COMMUNITY, entry.title(), null,
                                entry.hash(), Lang.raw("capesmod.card.by", entry.author())));
                    }
                }
                allCards.add(new Card(CardKind.COSMETIC_IMPORT, Lang.raw("capesmod.card.new_cosmetic"), null, ""));
            }
            case COMMUNITY -> {
                // The query is trimmed and lower-cased with Locale.ROOT; a card passes when title
                // or author contains it, and gallery cosmetics never appear on this tab.
                String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
                for (GalleryClient.Entry entry : GalleryClient.entries()) {
                    if (entry.cosmetic() || !query.isEmpty()
                            && !entry.title().toLowerCase(Locale.ROOT).contains(query)
                            && !entry.author().toLowerCase(Locale.ROOT).contains(query)) {
                        continue;
                    }
                    allCards.add(new Card(CardKind.COMMUNITY_CAPE, entry.title(), null, entry.hash(),
                            Lang.raw("capesmod.card.by", entry.author())));
                }
            }
            case STORE -> {
                // The remembered section may have become hidden since it was chosen, so HALOS is
                // used instead.
                if (!storeSection.visible()) {
                    storeSection = StoreSection.HALOS;
                }
                switch (storeSection) {
                    case HALOS -> {
                        // Halos and bandanas list every variant, while ears, pets and wings list
                        // only those whose pack is visible. In each case the card id is the
                        // ordinal as a string, parsed back with Integer.parseInt wherever it is
                        // used.
                        for (HaloLayer.Variant variant : HaloLayer.Variant.values()) {
                            allCards.add(new Card(CardKind.HALO, Lang.raw(variant.key()),
                                    null, String.valueOf(variant.ordinal())));
                        }
                    }
                    case EARS -> {
                        for (HeadWearLayer.Ears ears : HeadWearLayer.Ears.values()) {
                            if (Purchases.packVisible(ears.pack)) {
                                allCards.add(new Card(CardKind.EARS, Lang.raw(ears.key()),
                                        null, String.valueOf(ears.ordinal())));
                            }
                        }
                    }
                    case BANDANAS -> {
                        for (HeadWearLayer.Bandana bandana : HeadWearLayer.Bandana.values()) {
                            allCards.add(new Card(CardKind.BANDANA, Lang.raw(bandana.key()),
                                    null, String.valueOf(bandana.ordinal())));
                        }
                    }
                    case PETS -> {
                        for (Pets.Kind kind : Pets.Kind.values()) {
                            if (Purchases.packVisible(kind.pack())) {
                                allCards.add(new Card(CardKind.PET, Lang.raw(kind.key()),
                                        null, String.valueOf(kind.ordinal())));
                            }
                        }
                    }
                    case WINGS -> {
                        for (WingsLayer.Wings w : WingsLayer.Wings.values()) {
                            if (Purchases.packVisible(w.pack)) {
                                allCards.add(new Card(CardKind.WINGS, Lang.raw(w.key()),
                                        null, String.valueOf(w.ordinal())));
                            }
                        }
                    }
                }
            }
            default -> {
            }
        }
        // Keeps the page in range after the card count changes, e.g. 9 cards give 3 pages, so a
        // page of 5 becomes 2.
        page = Mth.clamp(page, 0, Math.max(0, totalPages() - 1));
        rebuildCardButtons();
    }

    /**
     * Ceiling division with a floor of 1, so the clamp's upper bound is never negative: 0 cards
     * give 1 page and 5 cards give (5 + 3) / 4 = 2.
     */
    private int totalPages() {
        return Math.max(1, (allCards.size() + COLUMNS - 1) / COLUMNS);
    }

    /**
     * Builds the page buttons and draws the arrows over the widgets after they are rendered.
     */
    private final Pager pager = new Pager();

    /**
     * Size of the move arrows that arrowBox places on CUSTOM cards.
     */
    private static final int ARROW_W = 12, ARROW_H = 18;

    /**
     * Removes the pager's earlier buttons before adding new ones; the pager reports a target page
     * index, which is turned into a delta for changePage.
     */
    private void placePager() {
        for (Button button : pager.buttons()) {
            removeWidget(button);
        }
        int w = Frame.boxWidth(this);
        int h = Frame.boxHeight(this);
        for (Button button : pager.build(page, totalPages(), w / 2, h - 28,
                i -> changePage(i - page))) {
            addRenderableWidget(button);
        }
    }

    /**
     * The slide starts 35 % of a card width to the right for forward moves and to the left for
     * backward ones, e.g. about 67 px for cardW 191. Buttons are rebuilt even when the clamp left
     * the page unchanged.
     */
    private void changePage(int delta) {
        int before = page;
        page = Mth.clamp(page + delta, 0, totalPages() - 1);
        if (page != before) {
            startTransition(delta > 0 ? cardW * 0.35f : -cardW * 0.35f, 0);
        }
        rebuildCardButtons();
    }

    /**
     * Starts a transition from the given offset; transitionEase then counts time from this moment.
     */
    private void startTransition(float fromX, float fromY) {
        transitionStart = Util.getMillis();
        transitionFromX = fromX;
        transitionFromY = fromY;
    }

    /**
     * Cubic ease-out 1 - (1 - t)^3 over TRANSITION_MS, e.g. 90 ms in gives t = 0.5 and 0.875; it
     * returns 1 once finished or when no transition has run.
     */
    private float transitionEase() {
        if (transitionStart == 0) {
            return 1;
        }
        float t = Mth.clamp((Util.getMillis() - transitionStart) / (float) TRANSITION_MS, 0, 1);
        float inv = 1 - t;
        return 1 - inv * inv * inv;
    }

    /**
     * Returns a view of up to COLUMNS cards, or an empty list when the page starts past the end.
     */
    private List<Card> currentPageCards() {
        int from = page * COLUMNS;
        int to = Math.min(allCards.size(), from + COLUMNS);
        return from >= to ? List.of() : allCards.subList(from, to);
    }

    /**
     * Cape kinds set the mode and fall through to the toast; import and community kinds hand off
     * to async helpers and return. Store kinds offer the store when the item is not owned, and
     * otherwise toggle it: choosing the index already chosen passes -1 instead.
     */
    private void onCardSelected(Card card) {
        switch (card.kind()) {
            case OPTIFINE_SELF -> CapesConfig.setMode(CapesConfig.CapeMode.OPTIFINE);
            case VANILLA_SELF -> CapesConfig.setMode(CapesConfig.CapeMode.VANILLA_OWN);
            case PRESET -> {
                CapesConfig.setVanillaPresetId(card.preset().id());
                CapesConfig.setMode(CapesConfig.CapeMode.VANILLA_PRESET);
            }
            case CUSTOM_CAPE -> {
                CapesConfig.setActiveCustomCapeId(card.id());
                CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);
            }
            case CUSTOM_IMPORT -> { importCustomCape(); return; }
            case COMMUNITY_CAPE -> { wearCommunityCape(card); return; }
            case COSMETIC_NONE -> CapesConfig.setActiveBack("");
            case COSMETIC_BUILTIN, COSMETIC_LOCAL -> CapesConfig.setActiveBack(card.id());
            case COSMETIC_IMPORT -> { importCosmetic(); return; }
            case COSMETIC_COMMUNITY -> { keepCommunityCosmetic(card, true); return; }
            case HALO -> {
                if (!ownedCard(card)) {
                    offerInStore(card);
                    return;
                }
                int chosen = Integer.parseInt(card.id());
                HaloLayer.Halo.choose(HaloLayer.Halo.chosen() == chosen ? -1 : chosen);
                refreshCardButtonLabels();
                return;
            }
            case EARS -> {
                if (!ownedCard(card)) {
                    offerInStore(card);
                    return;
                }
                int chosen = Integer.parseInt(card.id());
                HeadWearLayer.Wear.chooseEars(HeadWearLayer.Wear.ears() == chosen ? -1 : chosen);
                refreshCardButtonLabels();
                return;
            }
            case BANDANA -> {
                if (!ownedCard(card)) {
                    offerInStore(card);
                    return;
                }
                int chosen = Integer.parseInt(card.id());
                HeadWearLayer.Wear.chooseBandana(HeadWearLayer.Wear.bandana() == chosen ? -1 : chosen);
                refreshCardButtonLabels();
                return;
            }
            case PET -> {
                if (!ownedCard(card)) {
                    offerInStore(card);
                    return;
                }
                int chosen = Integer.parseInt(card.id());
                Pets.choose(Pets.chosen() == chosen ? -1 : chosen);
                refreshCardButtonLabels();
                return;
            }
            case WINGS -> {
                if (!ownedCard(card)) {
                    offerInStore(card);
                    return;
                }
                int chosen = Integer.parseInt(card.id());
                WingsLayer.Wear.choose(WingsLayer.Wear.chosen() == chosen ? -1 : chosen);
                refreshCardButtonLabels();
                return;
            }
        }
        // Back cosmetic changes need a new hash so community cards show the right state, and an
        // announce.
        if (card.kind() == CardKind.COSMETIC_NONE || card.kind() == CardKind.COSMETIC_BUILTIN
                || card.kind() == CardKind.COSMETIC_LOCAL) {
            refreshWornBackHash();
            CapeSyncClient.announce();
        }
        showSelectedToast(card.label());
        refreshCardButtonLabels();
    }

    /**
     * Empty and built-in backs have no hash. A local cosmetic is read and hashed in the
     * background, and the hash is dropped if the active back changed in the meantime.
     */
    private void refreshWornBackHash() {
        String active = CapesConfig.getActiveBack();
        if (active.isEmpty() || CosmeticManager.isBuiltIn(active)) {
            wornBackHash = "";
            return;
        }
        Util.backgroundExecutor().execute(() -> {
            byte[] bytes = CapesConfig.readCosmetic(active);
            if (active.equals(CapesConfig.getActiveBack())) {
                wornBackHash = bytes == null ? "" : CapeSyncHttp.sha256Hex(bytes);
            }
        });
    }

    /**
     * Gallery metadata is looked up on the calling thread. In the background a local copy with the
     * same hash is reused, or else the file is downloaded (join blocks only the background
     * thread), validated and imported. Title and author are written when the copy is new or has no
     * info, and the result is applied on the client thread.
     */
    private void keepCommunityCosmetic(Card card, boolean wearAfter) {
        String hash = card.id();
        GalleryClient.Entry meta = GalleryClient.entries().stream()
                .filter(entry -> entry.hash().equals(hash)).findFirst().orElse(null);
        Util.backgroundExecutor().execute(() -> {
            String localId = localCosmeticOf(hash);
            boolean wasMissing = localId == null;
            if (wasMissing) {
                byte[] bytes = CapeSyncHttp.loadSharedCosmetic(hash).join();
                // An empty problem string means the cosmetic passed validation; anything else
                // skips the import and leads to the unavailable toast.
                if (bytes != null && CosmeticManager.problemWith(bytes).isEmpty()) {
                    try {
                        localId = CapesConfig.importCosmetic(bytes);
                    } catch (IOException e) {
                        localId = null;
                    }
                }
            }
            if (localId != null && meta != null && (wasMissing
                    || CapesConfig.readCosmeticInfo(localId) == null)) {
                CapesConfig.writeCosmeticInfo(localId, meta.title(), meta.author());
            }
            final String resolved = localId;
            Minecraft.getInstance().execute(() -> {
                if (resolved == null) {
                    toastPublish("capesmod.publish.unavailable");
                    return;
                } else if (wearAfter) {
                    CapesConfig.setActiveBack(resolved);
                    // The gallery hash is stored directly so the selection shows at once, without
                    // waiting for a rehash.
                    wornBackHash = hash;
                    CapeSyncClient.announce();
                    showSelectedToast(card.label());
                } else {
                    toastPublish("capesmod.publish.saved");
                }
                buildCards();
            });
        });
    }

    /**
     * Linear scan that reads and hashes every local cosmetic, returning the first id whose SHA-256
     * matches.
     */
    private static @Nullable String localCosmeticOf(String hash) {
        for (String id : CapesConfig.listCosmeticIds()) {
            byte[] bytes = CapesConfig.readCosmetic(id);
            if (bytes != null && hash.equals(CapeSyncHttp.sha256Hex(bytes))) {
                return id;
            }
        }
        return null;
    }

    /**
     * PNG files are taken as capes and ZIP files as cosmetics, each handled off-thread; other
     * files are ignored.
     */
    @Override
    public void onFilesDrop(List<Path> paths) {
        for (Path path : paths) {
            String file = path.toString();
            if (FilePicker.endsIn(file, "png")) {
                FilePicker.offThread(() -> takeCustomCape(file));
            } else if (FilePicker.endsIn(file, "zip")) {
                FilePicker.offThread(() -> takeCosmetic(file));
            }
        }
    }

    /**
     * Opens a picker filtered to zip files and passes the chosen path to takeCosmetic.
     */
    private void importCosmetic() {
        FilePicker.open(Lang.raw("capesmod.dialog.import_cosmetic"), new String[]{"zip"},
                Lang.raw("capesmod.dialog.zip"), this::takeCosmetic);
    }

    /**
     * Reads and validates on the calling thread, then imports and wears on the client thread. A
     * null path or a read error ends quietly, and a validation problem is shown as its raw text in
     * a toast.
     */
    private void takeCosmetic(@Nullable String path) {
        if (path == null) {
            return;
        }
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(Path.of(path));
        } catch (IOException exception) {
            return;
        }
        String problem = CosmeticManager.problemWith(bytes);
        Minecraft.getInstance().execute(() -> {
            if (!problem.isEmpty()) {
                SystemToast.add(Minecraft.getInstance().gui.toastManager(), CAPE_SELECTED_TOAST,
                        Lang.text("capesmod.cosmetic.rejected"), Component.literal(problem));
                return;
            }
            try {
                String id = CapesConfig.importCosmetic(bytes);
                CapesConfig.setActiveBack(id);
                refreshWornBackHash();
                CapeSyncClient.announce();
                buildCards();
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Static toast with the fixed selection title and the card label as body.
     */
    private static void showSelectedToast(String label) {
        SystemToast.add(Minecraft.getInstance().gui.toastManager(), CAPE_SELECTED_TOAST,
                Lang.text("capesmod.toast.selected"), Component.literal(label));
    }

    /**
     * COSMETIC_LOCAL cards delete the cosmetic file, drop its cached model, recompute the back
     * hash and announce. CUSTOM_CAPE cards tell Favorites before deleting and drop the registered
     * texture; other kinds are ignored.
     */
    private void deleteCustomCape(Card card) {
        if (card.kind() == CardKind.COSMETIC_LOCAL) {
            CapesConfig.deleteCosmetic(card.id());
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
        CustomCapeTexture.invalidate(card.id());
        buildCards();
    }

    private void wearCommunityCape(Card card) {
        keepCommunityCape(card, true);
    }

    /**
     * Saves without wearing; COSMETIC_COMMUNITY cards take the cosmetic path and all others the
     * cape path.
     */
    private void saveCommunityCape(Card card) {
        if (card.kind() == CardKind.COSMETIC_COMMUNITY) {
            keepCommunityCosmetic(card, false);
            return;
        }
        keepCommunityCape(card, false);
    }

    /**
     * Follows the same flow as keepCommunityCosmetic, but without validating the download.
     * reportDownload is sent only when a new local copy was made, so wearing an existing copy
     * again is not counted.
     */
    private void keepCommunityCape(Card card, boolean wearAfter) {
        String hash = card.id();
        GalleryClient.Entry meta = GalleryClient.entries().stream()
                .filter(entry -> entry.hash().equals(hash)).findFirst().orElse(null);
        Util.backgroundExecutor().execute(() -> {
            String localId = localCopyOf(hash);
            boolean wasMissing = localId == null;
            if (wasMissing) {
                byte[] bytes = CapeSyncHttp.loadSharedCape(hash).join();
                if (bytes != null) {
                    try { localId = CapesConfig.importCustomCape(bytes); } catch (IOException e) { localId = null; }
                }
            }
            if (localId != null && meta != null && (wasMissing
                    || CapesConfig.readCustomCapeInfo(localId) == null)) {
                CapesConfig.writeCustomCapeInfo(localId, meta.title(), meta.author());
            }
            if (wasMissing && localId != null) {
                GalleryClient.reportDownload(hash);
            }
            final String resolved = localId;
            Minecraft.getInstance().execute(() -> {
                if (resolved == null) {
                    toastPublish("capesmod.publish.unavailable");
                    return;
                } else if (wearAfter) {
                    CapesConfig.setActiveCustomCapeId(resolved);
                    CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);
                    // The gallery hash is set directly so the community card shows active
                    // immediately.
                    wornHash = hash;
                    showSelectedToast(card.label());
                } else {
                    toastPublish("capesmod.publish.saved");
                }
                buildCards();
            });
        });
    }

    /**
     * Compares the hash of every local custom cape with the given one and returns the first match.
     */
    private static @Nullable String localCopyOf(String hash) {
        for (String id : CapesConfig.listCustomCapeIds()) {
            if (hash.equals(SharedCapeTexture.hashOfCustomCape(id))) {
                return id;
            }
        }
        return null;
    }

    /**
     * Opens a picker filtered to png files and passes the chosen path to takeCustomCape.
     */
    private void importCustomCape() {
        FilePicker.open(Lang.raw("capesmod.dialog.import"), new String[]{"png"},
                Lang.raw("capesmod.dialog.png"), this::takeCustomCape);
    }

    /**
     * The file is read and checked on the calling thread; an unreadable or rejected image is
     * dropped without a message. A valid one is imported on the client thread, made active and
     * switches the mode to CUSTOM.
     */
    private void takeCustomCape(@Nullable String path) {
        if (path == null) {
            return;
        }
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(Path.of(path));
        } catch (IOException e) {
            return;
        }
        if (!CapeImageUtil.looksLikeValidCape(bytes)) {
            return;
        }
        Minecraft.getInstance().execute(() -> {
            try {
                String id = CapesConfig.importCustomCape(bytes);
                CapesConfig.setActiveCustomCapeId(id);
                CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);
                buildCards();
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Picks the preview cape per card kind. Store cards preview on the player's currently worn
     * cape, and cosmetic kinds return null because the model comes from cardCosmetic instead.
     */
    private @Nullable Identifier cardTexture(Card card) {
        var player = Minecraft.getInstance().player;
        return switch (card.kind()) {
            case OPTIFINE_SELF -> player == null ? null : CapeManager.cachedOptifineCape(player.getGameProfile().name(), true);
            case VANILLA_SELF -> realVanillaCapeTexture();
            case PRESET -> CapeManager.cachedVanillaPreset(card.preset().id(), true);
            case CUSTOM_CAPE -> CustomCapeTexture.getOrRegister(card.id());
            case COMMUNITY_CAPE -> SharedCapeTexture.getOrRequest(card.id());
            case CUSTOM_IMPORT, COSMETIC_NONE, COSMETIC_BUILTIN, COSMETIC_LOCAL,
                    COSMETIC_IMPORT, COSMETIC_COMMUNITY -> null;
            case HALO, EARS, BANDANA, PET, WINGS -> wornCape(player);
        };
    }

    /**
     * Built-in and local ids go to byKey as they are (built-ins keep their "b:" prefix), community
     * ids are hashes for shared().
     */
    private @Nullable CosmeticModel cardCosmetic(Card card) {
        return switch (card.kind()) {
            case COSMETIC_BUILTIN, COSMETIC_LOCAL -> CosmeticManager.byKey(card.id());
            case COSMETIC_COMMUNITY -> CosmeticManager.shared(card.id());
            default -> null;
        };
    }

    /**
     * Prefers the player's own account cape texture and falls back to the one the server's player
     * list reports.
     */
    private @Nullable Identifier realVanillaCapeTexture() {
        Identifier cape = CapeManager.ownMojangCapeTexture(true);
        if (cape != null) {
            return cape;
        }
        return serverVanillaCapeTexture();
    }

    /**
     * Returns null outside a connection, when the player is missing from the player list, or when
     * their skin has no cape.
     */
    private @Nullable Identifier serverVanillaCapeTexture() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null) {
            return null;
        }
        var info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        if (info == null) {
            return null;
        }
        var cape = info.getSkin().cape();
        return cape != null ? cape.texturePath() : null;
    }

    /**
     * Drives both the gold highlight and the "active" label. Community cards compare with the
     * locally tracked hashes; store cards count only when owned and their index matches the chosen
     * one.
     */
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
            case COMMUNITY_CAPE -> mode == CapesConfig.CapeMode.CUSTOM && card.id().equals(wornHash);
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

    /**
     * Checks run in priority order: import labels, "wear" for community cards not worn, grey
     * maintenance for unowned store items, then a price or "soon" for unowned items, "wear" for
     * owned but unchosen ones, and finally active or select.
     */
    private Component actionLabel(Card card) {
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

    /**
     * True for the five kinds sold in the STORE tab.
     */
    private static boolean storeCard(Card card) {
        return card.kind() == CardKind.HALO || card.kind() == CardKind.EARS
                || card.kind() == CardKind.BANDANA || card.kind() == CardKind.PET
                || card.kind() == CardKind.WINGS;
    }

    /**
     * Maps a store card's ordinal back to its purchase id; a pet index that Pets.Kind.of does not
     * recognise yields "".
     */
    private static String storeId(Card card) {
        int index = Integer.parseInt(card.id());
        return switch (card.kind()) {
            case HALO -> Purchases.haloId(index);
            case EARS -> Purchases.earsId(index);
            case BANDANA -> Purchases.bandanaId(index);
            case PET -> Pets.Kind.of(index) == null ? "" : Pets.Kind.of(index).id();
            case WINGS -> Purchases.wingsId(index);
            default -> "";
        };
    }

    /**
     * Ownership is keyed by the purchase id, not by the card.
     */
    private static boolean ownedCard(Card card) {
        return Purchases.owns(storeId(card));
    }

    /**
     * Nothing happens during maintenance or when the item has no price; otherwise the store link
     * confirm is opened and Purchases.watch is started.
     */
    private void offerInStore(Card card) {
        if (Purchases.maintenance()) {
            return;
        }
        if (!Purchases.price(storeId(card)).isEmpty()) {
            askThenOpen("https://www.mod-portal.example/store");
            Purchases.watch();
        }
    }

    /**
     * An item can be gifted only outside maintenance and only when it has a price.
     */
    private static boolean giftable(Card card) {
        return !Purchases.maintenance() && !Purchases.price(storeId(card)).isEmpty();
    }

    /**
     * The store link carries the item's purchase id as a query parameter.
     */
    private void giveInStore(Card card) {
        if (giftable(card)) {
            askThenOpen("https://www.mod-portal.example/store?regala=" + storeId(card));
        }
    }

    /**
     * The STORE tab label is coloured gold; other tabs use plain text.
     */
    private static Component tabLabel(Tab target) {
        return target == Tab.STORE
                ? Lang.text(target.key).copy().withStyle(ChatFormatting.GOLD)
                : Lang.text(target.key);
    }

    /**
     * Cape texture from the player's current skin, or null without a player or cape.
     */
    private static @Nullable Identifier wornCape(@Nullable LocalPlayer player) {
        if (player == null) {
            return null;
        }
        var cape = player.getSkin().cape();
        return cape != null ? cape.texturePath() : null;
    }

    /**
     * The single OPTIFINE card is centred; other tabs start at MARGIN in steps of cardW +
     * CARD_GAP, e.g. column 2 with cardW 191 is at 20 + 2 * 207 = 434.
     */
    private int cardX(int column) {
        if (tab == Tab.OPTIFINE) {
            return (width - cardW) / 2 + column * (cardW + CARD_GAP);
        }
        return MARGIN + column * (cardW + CARD_GAP);
    }

    /**
     * Polls the gallery every 600 ticks only while COMMUNITY or COSMETICS is open; any other tab
     * resets the counter, so returning waits a full period. The callback checks the tab again
     * because the user may have left.
     */
    @Override
    public void tick() {
        super.tick();
        if (tab != Tab.COMMUNITY && tab != Tab.COSMETICS) {
            sinceGallery = 0;
        } else if (++sinceGallery >= GALLERY_POLL_TICKS) {
            sinceGallery = 0;
            GalleryClient.refresh(true, () -> {
                if (tab == Tab.COMMUNITY || tab == Tab.COSMETICS) {
                    buildCards();
                    updateWidgetVisibility();
                }
            });
        }
    }

    /**
     * Disables the button until the login callback returns. A result starting with "error:" shows
     * the rest as the failure reason; any other result is opened as a URI.
     */
    private void openSite() {
        siteBusy = true;
        siteButton.active = false;
        GalleryClient.webLogin(result -> {
            siteBusy = false;
            if (siteButton != null) {
                siteButton.active = CapeSyncHttp.enabled();
            }
            if (result.startsWith("error:")) {
                SystemToast.add(Minecraft.getInstance().gui.toastManager(), CAPE_SELECTED_TOAST,
                        Lang.text("capesmod.account.site"),
                        Lang.text("capesmod.account.site.failed", result.substring("error:".length())));
            } else {
                Blaze3D.openUri(URI.create(result));
            }
        });
    }

    /**
     * Copies "nick: " plus the account name to the clipboard before asking, and shows the same
     * text in the dialog body.
     */
    private void askToDonate() {
        String nick = "nick: " + minecraft.getUser().getName();
        minecraft.keyboardHandler.setClipboard(nick);
        minecraft.setScreenAndShow(new ConfirmScreen(yes -> {
            minecraft.setScreenAndShow(this);
            if (yes) {
                Blaze3D.openUri(URI.create(DONATE_URL));
            }
        }, Lang.text("capesmod.donor.ask.title"), Lang.text("capesmod.donor.ask", nick),
                Lang.text("capesmod.donor.ask.go"), CommonComponents.GUI_CANCEL));
    }

    private void cornerNote(GuiGraphicsExtractor graphics, Button button, String key) {
        if (button == null || !button.isHovered()) {
            return;
        }
        List<FormattedCharSequence> lines = font.split(Lang.text(key), 170);
        int width = 0;
        for (var line : lines) {
            width = Math.max(width, font.width(line));
        }
        int height = lines.size() * 10 - 2;
        int right = Math.max(4, button.getX() + button.getWidth() - width);
        int top = Math.max(4, button.getY() - height - 8);
        graphics.fill(right - 3, top - 4, right + width + 3, top + height + 4, 0xF0100010);
        graphics.fill(right - 3, top - 3, right + width + 3, top - 2, 0x505000FF);
        graphics.fill(right - 3, top + height + 2, right + width + 3, top + height + 3, 0x5028007F);
        graphics.fill(right - 3, top - 2, right - 2, top + height + 2, 0x505000FF);
        graphics.fill(right + width + 2, top - 2, right + width + 3, top + height + 2, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(font, lines.get(i), right, top + i * 10, TEXT_WHITE, true);
        }
    }

    /**
     * Opens the link only after the user confirms, with this screen as the one to return to.
     */
    private void askThenOpen(String url) {
        ConfirmLinkScreen.confirmLinkNow(this, URI.create(url), true);
    }

    /**
     * Draw order matters: cards and previews first, then the widgets inside Frame.base, then
     * overlays that must sit above the buttons, such as pager arrows, outlines, icons and move
     * arrows. Any rebuild requested earlier happens before drawing so this frame uses fresh cards.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float a) {
        ChristmasGui.backdrop(graphics, width, height);
        if (cardsWanted) {
            buildCards();
            updateWidgetVisibility();
        }
        LocalPlayer player = Minecraft.getInstance().player;
        List<Card> currentCards = currentPageCards();
        String heroArt = tab == Tab.OPTIFINE ? "optifine" : tab == Tab.STORE ? "store" : "capes";
        Ui.header(graphics, tab == Tab.OPTIFINE ? "optifine" : tab == Tab.STORE ? "shop" : "cape",
                Lang.text("capesmod.ui." + heroArt), Lang.text("capesmod.ui." + heroArt + ".text"));
        float t = transitionEase();
        int dx = Math.round(transitionFromX * (1 - t));
        int dy = Math.round(transitionFromY * (1 - t));
        // Opacity rises from 0.15 to 1 over the transition; at its start col is round(255 * 0.15)
        // = 38.
        float fade = 0.15f + 0.85f * t;
        int col = Math.round(255 * fade);
        for (CardButton cb : cardButtons) {
            cb.button().setX(cb.baseX() + dx);
            cb.button().setY(cb.baseY() + dy);
            cb.button().setAlpha(fade);
        }
        for (int i = 0; i < currentCards.size(); i++) {
            Card card = currentCards.get(i);
            int x = cardX(i) + dx;
            int top = gridY0 + dy, bottom = top + cardH - BUTTON_H - 2;
            boolean selected = isCardSelected(card);
            // The body is 2.2 * previewScale tall, measured up from the bottom of the card. With
            // previewScale 118, top 82 and cardH 354: bottom = 414, pTopS = 414 - 259 = 155 and
            // pTopF = max(94, 155) = 155.
            int pTopS = bottom - (int) (previewScale * 2.2f);
            int labelH = card.extra().isEmpty() ? NAME_H : 21;
            int pTopF = Math.max(top + labelH, pTopS);
            int nameColor = fade(selected ? TEXT_GOLD : TEXT_WHITE, col);
            boolean pulledUp = card.kind() != CardKind.CUSTOM_IMPORT
                    && card.kind() != CardKind.COSMETIC_IMPORT;
            // The lift is capped by the free space above the label. Continuing the example:
            // min(round(29.5) = 30, 155 - 82 - 12 = 61) = 30, so extra = 32 and cardTop = max(76,
            // 103) = 103.
            int lift = pulledUp ? Math.max(0, Math.min(
                    Math.round(previewScale * HEADROOM), pTopF - top - labelH)) : 0;
            int extra = pulledUp ? lift + 2 : 0;
            int inset = 6;
            int cardTop = Math.max(top - inset, (card.extra().isEmpty()
                    ? pTopF - NAME_H + 2 - extra : pTopF - NAME_H - 7 - extra) - 10);
            Ui.panel(graphics, x, cardTop, cardW - 3, top + cardH + 8 - cardTop, 8,
                    0xFF16171D, selected ? Ui.ACCENT : 0x14FFFFFF);
            if (card.extra().isEmpty()) {
                graphics.centeredText(font, Component.literal(card.label()), x + cardW / 2, pTopF - NAME_H + 2 - extra, nameColor);
            } else {
                graphics.centeredText(font, Component.literal(card.label()), x + cardW / 2, pTopF - NAME_H - 7 - extra, nameColor);
                graphics.centeredText(font, Component.literal(card.extra()), x + cardW / 2, pTopF - NAME_H + 2 - extra, fade(TEXT_GRAY, col));
            }
            // Import cards draw an upload badge in the middle of the preview area instead of a
            // player.
            if (card.kind() == CardKind.CUSTOM_IMPORT || card.kind() == CardKind.COSMETIC_IMPORT) {
                int plusX = x + cardW / 2;
                int plusY = (pTopF + bottom) / 2;
                Ui.round(graphics, plusX - 14, plusY - 14, 28, 28, 8, Ui.alpha(Ui.ACCENT, 48));
                Ui.icon(graphics, "upload", plusX - 7, plusY - 7, 14, Ui.ACCENT_BRIGHT);
                continue;
            }
            if (player == null) {
                continue;
            }
            boolean mine = card.kind() == CardKind.HALO || card.kind() == CardKind.EARS
                    || card.kind() == CardKind.BANDANA || card.kind() == CardKind.PET
                    || card.kind() == CardKind.WINGS;
            // Each store card's variant is previewed only for this one render; the finally block
            // resets every preview to -2 so neither the next card nor the player in the world
            // keeps it.
            if (card.kind() == CardKind.HALO) {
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
            boolean wearStore = tab == Tab.STORE;
            // Wings, or any card outside the store while wings are worn, are scaled down to fit
            // their width, e.g. (191 - 14) / 1.9 = 93 caps previewScale 118 at 93.
            boolean frame = card.kind() == CardKind.WINGS || (!wearStore && WingsLayer.Wear.chosen() >= 0);
            int scale = frame ? Math.min(previewScale, (int) ((cardW - 14) / 1.9f)) : previewScale;
            // Turned on only for the store and turned off again in the finally block, so an
            // exception in render does not leave it set.
            EntityPreviewUtil.onlyCard(wearStore);
            try {
                EntityPreviewUtil.render(graphics, player,
                        x, pTopF,
                        x + cardW - 3, bottom,
                        tab == Tab.STORE && card.kind() != CardKind.WINGS ? sharedYaw + 180 : sharedYaw,
                        tab == Tab.STORE ? storePitch : PREVIEW_PITCH, scale,
                        cardTexture(card), cardCosmetic(card), showElytraPreview, hideEquipment, false, 0, null, lift);
            } finally {
                EntityPreviewUtil.onlyCard(false);
                if (mine) {
                    HaloLayer.Halo.preview(-2);
                    HeadWearLayer.Wear.previewEars(-2);
                    HeadWearLayer.Wear.previewBandana(-2);
                    Pets.preview(-2);
                    WingsLayer.Wear.preview(-2);
                }
            }
        }
        // COMMUNITY tells apart a gallery still loading, a search with no hits and an empty
        // gallery.
        if (currentCards.isEmpty()) {
            String empty = switch (tab) {
                case COMMUNITY -> Lang.raw(!GalleryClient.loaded() ? "capesmod.empty.loading"
                        : searchBox != null && !searchBox.getValue().isBlank()
                        ? "capesmod.empty.search" : "capesmod.empty.community");
                default -> Lang.raw("capesmod.empty.none");
            };
            graphics.centeredText(font, Component.literal(empty), width / 2, gridY0 + 40 + dy, fade(TEXT_GRAY, col));
        }
        drawingWidgets = true;
        try {
            Frame.base(this, () -> super.extractRenderState(graphics, mx, my, a));
        } finally {
            drawingWidgets = false;
        }
        pager.drawArrows(graphics);
        if (storeTab != null) {
            StoreBadge.draw(graphics, font, storeTab);
        }
        // Every outline is cleared and the active ones are set again each frame, so a change of
        // tab or toggle needs no extra bookkeeping.
        for (Button button : storeSectionButtons) Ui.select(button, false);
        for (Button button : tabButtons.values()) Ui.select(button, false);
        for (Button button : new Button[]{vanillaMineButton, vanillaPresetsButton, elytraButton, barrierButton})
            Ui.select(button, false);
        if (tab == Tab.STORE) drawActiveOutline(graphics, storeSectionButtons.get(storeSection.ordinal()));
        if (tab == Tab.VANILLA) drawActiveOutline(graphics, vanillaPresets ? vanillaPresetsButton : vanillaMineButton);
        Button tabButton = tabButtons.get(tab);
        if (tabButton != null && tabButton.visible) drawActiveOutline(graphics, tabButton);
        Icons.item(graphics, Items.ELYTRA, "elytra", elytraButton.getX() + 4, elytraButton.getY() + 2);
        Ui.icon(graphics, "hide", barrierButton.getX() + (barrierButton.getWidth() - 10) / 2,
                barrierButton.getY() + (barrierButton.getHeight() - 10) / 2, 10, 0xFFC9CCD4);
        Ui.icon(graphics, "language", languageButton.getX() + (languageButton.getWidth() - 10) / 2,
                languageButton.getY() + (languageButton.getHeight() - 10) / 2, 10, 0xFFC9CCD4);
        Ui.icon(graphics, "bug", bugButton.getX() + (bugButton.getWidth() - 10) / 2,
                bugButton.getY() + (bugButton.getHeight() - 10) / 2, 10, 0xFFC9CCD4);
        Button[] corners = {changelogButton, accountButton, playersButton, notificationsButton,
                settingsButton, siteButton, heartButton};
        String[] cornerIcons = {"sparkles", "backup", "users", "bell", "settings", "globe", "heart_fill"};
        // Index 6 is the heart, drawn in red; hidden corner buttons get no icon.
        for (int i = 0; i < corners.length; i++) {
            Button corner = corners[i];
            if (corner != null && corner.visible) {
                Ui.icon(graphics, cornerIcons[i], corner.getX() + (corner.getWidth() - 10) / 2,
                        corner.getY() + (corner.getHeight() - 10) / 2, 10,
                        i == 6 ? 0xFFFF5D6C : 0xFFC9CCD4);
            }
        }
        if (showElytraPreview) drawActiveOutline(graphics, elytraButton);
        if (hideEquipment) drawActiveOutline(graphics, barrierButton);
        // Recomputes each card's icon-button x the same way rebuildCardButtons does, bx + selW +
        // 3, plus the transition offset, to draw glyphs over the empty-labelled buttons. The trash
        // glyph goes on the second button of local cards and of owned community cards.
        for (int i = 0; i < currentCards.size(); i++) {
            Card card = currentCards.get(i);
            int icons = iconButtons(card);
            if (icons == 0) {
                continue;
            }
            int rowW = Math.min(cardW - 4, 72 + icons * (DELETE_W + 3));
            int ix = cardX(i) + dx + (cardW - rowW) / 2 + (rowW - icons * (DELETE_W + 3)) + 3;
            int iy = gridY0 + dy + cardH - BUTTON_H;
            if (card.kind() == CardKind.CUSTOM_CAPE || card.kind() == CardKind.COSMETIC_LOCAL) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, PUBLISH_ICON, ix, iy + 2, 0, 0, SMALL_ICON, SMALL_ICON, SMALL_ICON, SMALL_ICON);
                ix += DELETE_W + 3;
            } else if (card.kind() == CardKind.COMMUNITY_CAPE || card.kind() == CardKind.COSMETIC_COMMUNITY) {
                Icons.item(graphics, Items.CHEST, "chest_minecart", ix, iy + 2);
                if (icons == 1) {
                    continue;
                }
                ix += DELETE_W + 3;
            } else if (storeCard(card)) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, GIFT_ICON, ix + 0, iy + 2, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE, giftable(card) ? 0xFFFFFFFF : 0x80FFFFFF);
                if (icons > 1) {
                    Icons.item(graphics, Items.NAME_TAG, "name_tag", ix + ICON_SIZE + 3, iy + 2);
                }
                continue;
            } else {
                continue;
            }
            drawTrashIcon(graphics, ix + 4, iy + 5, col);
        }
        // Returns whether an enabled move arrow is under the cursor; the update notice takes
        // precedence over the move hint in the footer.
        boolean hintShown = drawMoveArrows(graphics, mx, my, dx, dy);
        String updateNotice = Updater.waiting();
        if (!updateNotice.isEmpty()) {
            graphics.centeredText(font, Lang.text("capesmod.update.waiting", updateNotice),
                    width / 2, height - 12, TEXT_GOLD);
        } else if (hintShown) {
            graphics.centeredText(font, Lang.text("capesmod.custom.move_hint"),
                    width / 2, height - 12, TEXT_GRAY);
        }
        graphics.text(font, Lang.text("capesmod.credit"), MARGIN, height - 12, TEXT_GRAY, false);
    }

    /**
     * Returns {x0, y0, x1, y1} without the transition offset, centred at gridY0 + (cardH -
     * BUTTON_H + NAME_H) / 2, e.g. gridY0 + 173 for cardH 354, and 18 px tall.
     */
    private int[] arrowBox(int col, boolean forward) {
        int x = forward ? cardX(col) + cardW - 3 - ARROW_W : cardX(col) + 3;
        int mid = gridY0 + (cardH - BUTTON_H + NAME_H) / 2;
        return new int[]{x, mid - ARROW_H / 2, x + ARROW_W, mid + ARROW_H / 2};
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(int[] box, double mx, double my) {
        return mx >= box[0] && mx < box[2] && my >= box[1] && my < box[3];
    }

    /**
     * Number of CUSTOM_CAPE cards; since the import card comes last, this is also its index.
     */
    private int customCount() {
        int n = 0;
        for (Card card : allCards) {
            if (card.kind() == CardKind.CUSTOM_CAPE) {
                n++;
            }
        }
        return n;
    }

    /**
     * Draws arrows only on the hovered custom cape and only on the CUSTOM tab. The back arrow is
     * disabled at absolute index 0 and the forward arrow at the last cape.
     */
    private boolean drawMoveArrows(GuiGraphicsExtractor graphics, int mx, int my, int dx, int dy) {
        if (tab != Tab.CUSTOM) {
            return false;
        }
        List<Card> cards = currentPageCards();
        int lastIndex = customCount() - 1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).kind() != CardKind.CUSTOM_CAPE) {
                continue;
            }
            int x = cardX(i);
            boolean hoverCard = mx >= x && mx < x + cardW
                    && my >= gridY0 && my < gridY0 + cardH - BUTTON_H - 2;
            if (!hoverCard) {
                continue;
            }
            int absolute = page * COLUMNS + i;
            boolean any = false;
            for (boolean forward : new boolean[]{false, true}) {
                int[] box = arrowBox(i, forward);
                boolean enabled = forward ? absolute < lastIndex : absolute > 0;
                boolean hot = enabled && inside(box, mx, my);
                any |= hot;
                int x0 = box[0] + dx, y0 = box[1] + dy, x1 = box[2] + dx, y1 = box[3] + dy;
                graphics.fill(x0, y0, x1, y1, hot ? 0xD0303030 : 0x90000000);
                if (hot) {
                    graphics.fill(x0, y0, x1, y0 + 1, 0x80FFFFFF);
                    graphics.fill(x0, y1 - 1, x1, y1, 0x80FFFFFF);
                    graphics.fill(x0, y0, x0 + 1, y1, 0x80FFFFFF);
                    graphics.fill(x1 - 1, y0, x1, y1, 0x80FFFFFF);
                }
                int glyph = !enabled ? 0xFF555555 : hot ? TEXT_GOLD : 0xFFE0E0E0;
                int ghx = (x0 + x1) / 2, gy = (y0 + y1) / 2;
                // Four columns of heights 1, 3, 5 and 7 px form a small triangle pointing right
                // for forward and left for back.
                for (int k = 0; k < 4; k++) {
                    if (forward) {
                        graphics.fill(ghx + 1 - k, gy - k, ghx + 2 - k, gy + k + 1, glyph);
                    } else {
                        graphics.fill(ghx - 2 + k, gy - k, ghx - 1 + k, gy + k + 1, glyph);
                    }
                }
            }
            // At most one card is hovered, so the result for that card is returned directly.
            return any;
        }
        return false;
    }

    // Shift-clicking an arrow moves the cape to the first or last position.
    private boolean moveByArrow(double mx, double my, boolean toEnd) {
        // Without toEnd the target is one step away; with it, the first or last cape. Any hit on
        // an arrow box returns true even if nothing moves, so the click is consumed, and after a
        // move the page follows the cape to newAbsolute / COLUMNS.
        if (tab != Tab.CUSTOM) {
            return false;
        }
        List<Card> cards = currentPageCards();
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            if (card.kind() != CardKind.CUSTOM_CAPE) {
                continue;
            }
            for (boolean forward : new boolean[]{false, true}) {
                if (!inside(arrowBox(i, forward), mx, my)) {
                    continue;
                }
                int absolute = page * COLUMNS + i;
                int lastIndex = customCount() - 1;
                int target = toEnd ? (forward ? lastIndex : 0) : absolute + (forward ? 1 : -1);
                if (target >= 0 && target <= lastIndex && target != absolute) {
                    int newAbsolute = CapesConfig.moveCustomCape(card.id(), target);
                    if (newAbsolute >= 0) {
                        buildCards();
                        page = newAbsolute / COLUMNS;
                        rebuildCardButtons();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An 8x9 px trash can: lid, rim and body in the light colour with two dark slots, all using
     * the card fade alpha.
     */
    private static void drawTrashIcon(GuiGraphicsExtractor graphics, int x, int y, int col) {
        int paper = fade(0x00E0E0E0, col);
        int shadow = fade(0x003A3A3A, col);
        graphics.fill(x + 2, y, x + 6, y + 1, paper);
        graphics.fill(x, y + 1, x + 8, y + 2, paper);
        graphics.fill(x + 1, y + 3, x + 7, y + 9, paper);
        graphics.fill(x + 2, y + 4, x + 3, y + 8, shadow);
        graphics.fill(x + 4, y + 4, x + 5, y + 8, shadow);
    }

    /**
     * Marks the button as selected through Ui.select, which the outline reset loop clears again
     * each frame.
     */
    private static void drawActiveOutline(GuiGraphicsExtractor graphics, Button button) {
        Ui.select(button, true);
    }

    /**
     * Replaces the alpha byte, e.g. fade(0xFFFFD700, 128) gives 0x80FFD700.
     */
    private static int fade(int rgb, int alpha) {
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // With mouse button 1, a hit on a move arrow is handled and consumed, and holding shift
        // passes toEnd; any other click goes to the widgets.
        if (event.button() == 1 && moveByArrow(event.x(), event.y(), event.hasShiftDown())) {
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Dragging with button 1 inside the grid rows turns every preview by 0.6 degrees per
        // pixel, e.g. 50 px right adds 30 degrees. In the store, vertical drags also tilt the
        // preview, inverted and clamped to -90..90.
        if (event.button() == 1 && event.y() >= gridY0 && event.y() <= gridY1) {
            sharedYaw += (float) dragX * 0.6F;
            if (tab == Tab.STORE) {
                storePitch = Mth.clamp(storePitch - (float) dragY * 0.6F, -90, 90);
            }
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void onClose() {
        // Closes to no screen rather than to any parent.
        minecraft.setScreenAndShow(null);
    }
}
