/*
 * Builds and draws the mod's home screen: a character preview ("hero") on the left with three
 * action buttons at its foot, and a right column holding a profile card and a grid of quick-link
 * tiles. init() computes the shared layout fields and creates every widget. extractRenderState
 * reads those fields and the button bounds to paint panels, worn-item pills, profile rows and tile
 * decorations around the normal widget pass. Profile rows are not widgets: each frame records
 * their hit boxes in rowBoxes, and mouseClicked checks those boxes before normal widget handling.
 * Dragging over the hero changes yaw, which the next frame's preview uses.
 */
package me.zalvivo.capesmod.gui;

import java.util.List;
import java.util.function.Supplier;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CloudBackup;
import me.zalvivo.capesmod.sync.GalleryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public class HomeScreen extends Screen {

    /**
     * Margin used between the hero, the column and the panels; most layout arithmetic in init and
     * rendering subtracts multiples of it.
     */
    private static final int PAD = 10;

    /** A quick-link tile: icon, colour, title and text keys, and the screen it opens. */
    private record Tile(String icon, int color, String title, String text, Supplier<Screen> open) {}

    /**
     * tiles and tileButtons are parallel lists: tileButtons[i] is the button laid out for
     * tiles[i], and rendering relies on this pairing to draw each tile's icon and text over its
     * empty-labelled button.
     */
    private final java.util.List<Tile> tiles = new java.util.ArrayList<>();
    private final java.util.List<Button> tileButtons = new java.util.ArrayList<>();

    public HomeScreen() {
        super(Lang.text("capesmod.ui.home"));
    }

    @Override
    protected void init() {
        // init runs again on every rebuild or resize, so both lists are emptied first; otherwise
        // tiles and buttons would pile up and the index pairing used by rendering would break.
        tiles.clear();
        tileButtons.clear();

        // Each tile's Supplier builds its target screen only when the tile is clicked, so no
        // target screen is constructed just by showing this one.
        tiles.add(new Tile("upload", 0xFFF0525E, "capesmod.ui.home.import",
                "capesmod.ui.home.import.text", () -> CapesScreen.at("CUSTOM")));
        tiles.add(new Tile("wand", 0xFFB98BFF, "capesmod.ui.generate",
                "capesmod.ui.home.generate.text", () -> new CapeGeneratorScreen(null)));
        tiles.add(new Tile("shop", Ui.GOLD, "capesmod.ui.home.store",
                "capesmod.ui.home.store.text", () -> CapesScreen.at("STORE")));
        tiles.add(new Tile("users", Ui.GREEN, "capesmod.ui.players",
                "capesmod.ui.home.players.text", () -> new PlayerListScreen(null)));
        tiles.add(new Tile("sparkles", Ui.BLUE, "capesmod.ui.home.news",
                "capesmod.ui.home.news.text", () -> new ChangelogScreen(null)));
        tiles.add(new Tile("backup", 0xFF7FD4E6, "capesmod.ui.backup",
                "capesmod.ui.home.backup.text", () -> new AccountScreen(null)));

        // Starts a gallery fetch only when nothing has been loaded yet; the arguments false and
        // null are passed through as they stand.
        if (!GalleryClient.loaded()) GalleryClient.refresh(false, null);

        // The hero fills the height below Ui.HERO_TOP down to one PAD from the bottom, and the
        // column starts one PAD right of the hero and runs to the screen's right edge.
        int y = Ui.HERO_TOP;
        heroH = this.height - y - PAD;
        heroW = Ui.heroWidth(this.width, this.height);
        heroX = 0;
        heroY = y;
        colX = heroW + PAD;
        colW = this.width - colX;

        // Action buttons sit along the hero's foot
        int bw = (heroW - PAD * 2 - 8) / 3;
        // Each action button has width bw, from heroW minus two PADs and the two 4-pixel gaps (8
        // in total), split in three; for example, heroW 200 gives (200 - 20 - 8) / 3 = 57.
        int bx = PAD;
        // The buttons are 18 tall and start 26 above the hero's bottom, which leaves 8 pixels
        // below them.
        int actions = heroY + heroH - 26;
        this.addRenderableWidget(Button.builder(Lang.text("capesmod.ui.home.change_cape"), b -> this.minecraft.setScreenAndShow(CapesScreen.at("CUSTOM")))
                .bounds(bx, actions, bw, 18)
                .tooltip(Tooltip.create(Lang.text("capesmod.ui.home.change_cape.tooltip")))
                .build());
        // storeButton is kept in a field because every frame draws its glow, shine and icon from
        // its bounds.
        this.storeButton = this.addRenderableWidget(Button.builder(Lang.text("capesmod.ui.store"), b -> this.minecraft.setScreenAndShow(CapesScreen.at("STORE")))
                .bounds(bx + bw + 4, actions, bw, 18)
                .tooltip(Tooltip.create(Lang.text("capesmod.ui.home.store.tooltip")))
                .build());
        Ui.tint(this.storeButton, Ui.GOLD);
        this.addRenderableWidget(Button.builder(Lang.text("capesmod.ui.skin"), b -> this.minecraft.setScreenAndShow(new SkinChangerScreen(null)))
                .bounds(bx + (bw + 4) * 2, actions, bw, 18)
                .tooltip(Tooltip.create(Lang.text("capesmod.ui.home.skin.tooltip")))
                .build());

        // Profile card beside the hero, the quick links under it
        profileH = Math.min(118, (heroH - PAD) / 2);
        // profileH, set just above, is half of the hero height minus PAD, capped at 118; for
        // example, heroH 300 gives min(118, 145) = 118.
        int tx = colX + PAD;

        int siteRight = colX + colW - PAD;
        var acct = me.zalvivo.capesmod.sync.SpAccount.state();
        // spOut is true when the account state is NONE or ELSEWHERE. The top-right button then
        // opens the account screen instead of the site: in login mode for ELSEWHERE and in
        // register mode for NONE.
        spOut = acct == me.zalvivo.capesmod.sync.SpAccount.State.NONE
                || acct == me.zalvivo.capesmod.sync.SpAccount.State.ELSEWHERE;
        boolean loginHere = acct == me.zalvivo.capesmod.sync.SpAccount.State.ELSEWHERE;
        // While the state is UNKNOWN a refresh is started. The callback rebuilds only if this same
        // screen is still shown and the state has become known, so a closed screen is left alone
        // and a rebuilt init does not start another refresh for a still-unknown state.
        if (acct == me.zalvivo.capesmod.sync.SpAccount.State.UNKNOWN) {
            // Captures this screen for the identity check made inside the callback.
            var playing = this;
            me.zalvivo.capesmod.sync.SpAccount.refresh(() -> {
                if (this.minecraft != null && this.minecraft.gui.screen() == playing
                        && me.zalvivo.capesmod.sync.SpAccount.state()
                            != me.zalvivo.capesmod.sync.SpAccount.State.UNKNOWN) this.rebuildWidgets();
            });
        }
        Component siteLabel = Lang.text(!spOut ? "capesmod.ui.home.site"
                : loginHere ? "capesmod.ui.home.sp_login" : "capesmod.ui.home.sp_register");
        // The extra 38 pixels beyond the label leave room for the icon that rendering draws 6
        // pixels in from the button's left edge.
        int sw = Ui.font().width(siteLabel) + 38;
        this.siteButton = this.addRenderableWidget(Button.builder(siteLabel, b -> {
                    if (spOut) this.minecraft.setScreenAndShow(
                            new me.zalvivo.capesmod.gui.SpAccountScreen(this, loginHere));
                    else openSite();
                })
                .bounds(siteRight - sw, heroY + 6, sw, 16)
                .tooltip(Tooltip.create(Lang.text(spOut
                        ? "capesmod.ui.home.sp.tooltip" : "capesmod.ui.home.site.tooltip")))
                .build());
        // Active only when sync HTTP is enabled. In site mode the button also stays off while a
        // web login is pending; siteBusy is a field that init never resets, so the rule still
        // holds after a rebuild.
        this.siteButton.active = me.zalvivo.capesmod.sync.CapeSyncHttp.enabled()
                && (spOut || !siteBusy);

        // Donors get no donate button, and the null field is the signal that rendering uses to
        // draw a thanks instead.
        if (!me.zalvivo.capesmod.config.CapesConfig.isDonor()) {
            Component donateLabel = Lang.text("capesmod.ui.home.donate");
            int dw = Ui.font().width(donateLabel) + 38;
            // Placed left of the site button with a 4-pixel gap; both buttons are right-aligned to
            // siteRight.
            this.donateButton = this.addRenderableWidget(
                    Button.builder(donateLabel, b -> askToDonate())
                    .bounds(siteRight - sw - 4 - dw, heroY + 6, dw, 16)
                    .tooltip(Tooltip.create(Lang.text("capesmod.ui.home.donate.tooltip")))
                    .build());
        } else this.donateButton = null;

        // Quick-link tiles, three per row
        int by = heroY + profileH + PAD + 22;
        // Tiles start 22 pixels below the profile card plus PAD, which leaves room for the
        // quick-links heading that rendering draws there.
        int cols = 3;
        // Column width minus two PADs and two 6-pixel gaps, divided by the three columns.
        int tw = (colW - PAD * 2 - (cols - 1) * 6) / cols;
        // Half of the height left above the hero's bottom, so two rows fit, clamped to 30..52; for
        // example, 106 pixels remaining gives (106 - 6) / 2 = 50.
        int th = Math.max(30, Math.min(52, (heroY + heroH - PAD - by - 6) / 2));
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            // Row-major placement: i % cols picks the column and i / cols the row, so tile 4 lands
            // in column 1 of row 1.
            int tileX = tx + (i % cols) * (tw + 6);
            int ty = by + (i / cols) * (th + 6);
            // The label is empty because rendering paints each tile's icon, title and description
            // over the button.
            Button b = this.addRenderableWidget(
                    Button.builder(Component.empty(), btn -> this.minecraft.setScreenAndShow(tile.open().get()))
                    .bounds(tileX, ty, tw, th)
                    .tooltip(Tooltip.create(Lang.text(tile.text())))
                    .build());
            this.tileButtons.add(b);
            // The store tile gets the store tint
            if ("shop".equals(tile.icon())) Ui.tint(b, Ui.GOLD);
        }
    }

    /**
     * Layout fields written by init and read by rendering and dragging; they stay zero until init
     * has run.
     */
    private int heroX, heroY, heroW, heroH, colX, colW, profileH;

    /** What is on, in words rather than all-caps. */
    private static String wornCape() {
        // Maps the configured cape mode to a readable name. An unknown vanilla preset falls back
        // to the generic vanilla wording.
        return switch (me.zalvivo.capesmod.config.CapesConfig.getMode()) {
            case OPTIFINE -> Lang.raw("capesmod.ui.home.cape.optifine");
            case AUTO -> Lang.raw("capesmod.ui.home.cape.auto");
            case VANILLA_OWN -> Lang.raw("capesmod.ui.home.cape.vanilla");
            case VANILLA_PRESET -> {
                var v = me.zalvivo.capesmod.cape.VanillaCapes.byId(me.zalvivo.capesmod.config.CapesConfig.getVanillaPresetId());
                yield v != null ? v.displayName() : Lang.raw("capesmod.ui.home.cape.vanilla");
            }
            case CUSTOM -> {
                String id = me.zalvivo.capesmod.config.CapesConfig.getActiveCustomCapeId();
                // A null or empty active id skips the info lookup and goes straight to the
                // position fallback.
                var i = id == null || id.isEmpty() ? null : me.zalvivo.capesmod.config.CapesConfig.readCustomCapeInfo(id);
                if (i != null && i.title() != null && !i.title().isBlank()) yield i.title();
                // When there is no usable title, the cape is named by its 1-based position in the
                // custom list, so the third id (index 2) becomes the numbered label with 3. An id
                // that is not in the list gets the generic custom wording.
                int n = me.zalvivo.capesmod.config.CapesConfig.listCustomCapeIds().indexOf(id);
                yield n >= 0 ? Lang.raw("capesmod.card.custom", n + 1)
                        : Lang.raw("capesmod.ui.home.cape.custom");
            }
        };
    }

    /** The cape texture the player's skin currently carries, or null if none. */
    private static @Nullable Identifier wornTexture(net.minecraft.client.player.LocalPlayer player) {
        var cape = player.getSkin().cape();
        return cape == null ? null : cape.texturePath();
    }

    /**
     * One shared toast id used for every site-login failure toast.
     */
    private static final net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId SITE_TOAST =
            new net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId();
    private Button siteButton;
    /** Null for donors; a thanks is drawn in its place. */
    private @Nullable Button donateButton;
    private Button storeButton;

    /** Hit boxes of the clickable profile rows, filled while rendering. */
    private final int[][] rowBoxes = new int[6][];
    /**
     * One stable object per row, passed to Ui.hover as the key for that row's hover animation, so
     * each row keeps its own fade across frames.
     */
    private final Object[] rowKeys = { new Object(), new Object(), new Object(),
                                               new Object(), new Object(), new Object() };
    private boolean spOut;

    /**
     * Only rows 1, 2, 3 and 5 (cape, cosmetics, pet, visibility) have actions. Rows 0 (name) and 4
     * (donor) return null, so they never get a hit box or a hover effect.
     */
    private Runnable rowAction(int i) {
        return switch (i) {
            case 1 -> () -> this.minecraft.setScreenAndShow(CapesScreen.at("CUSTOM"));
            case 2 -> () -> this.minecraft.setScreenAndShow(CapesScreen.at("STORE"));
            case 3 -> () -> this.minecraft.setScreenAndShow(CapesScreen.store("PETS"));
            case 5 -> () -> this.minecraft.setScreenAndShow(
                    me.zalvivo.capesmod.gui.CapesSettingsScreen.privacy(null));
            default -> null;
        };
    }

    /**
     * Tests the boxes recorded by the last frame, in row order. On the first hit it plays the UI
     * click sound, runs that row's action and reports the click as handled.
     */
    private boolean clickRow(double mx, double my) {
        for (int i = 0; i < rowBoxes.length; i++) {
            int[] b = rowBoxes[i];
            Runnable act = rowAction(i);
            if (b != null && act != null && Ui.inside(mx, my, b[0], b[1], b[2], b[3])) {
                var snd = net.minecraft.client.resources.sounds.SimpleSoundInstance
                        .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1f);
                this.minecraft.getSoundManager().play(snd);
                act.run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent e, boolean dbl) {
        // Rows are tested before widgets, so a click that lands on a row never reaches a widget
        // below it.
        if (clickRow(e.x(), e.y())) return true;
        return super.mouseClicked(e, dbl);
    }

    /** Set while a web login is pending. */
    private boolean siteBusy;

    private void openSite() {
        // The flag and the disabled button are set before the asynchronous login starts, so the
        // button cannot be pressed again while waiting; the callback restores both.
        siteBusy = true;
        this.siteButton.active = false;
        me.zalvivo.capesmod.sync.GalleryClient.webLogin(url -> {
            siteBusy = false;
            // A rebuild may have replaced the button since the login started, so the callback
            // updates whichever button the field holds now.
            if (this.siteButton != null) this.siteButton.active = me.zalvivo.capesmod.sync.CapeSyncHttp.enabled();
            // The callback receives either an "error:"-prefixed message or a URL to open. For
            // example, "error:timeout" shows a failure toast carrying "timeout" and opens nothing.
            if (url.startsWith("error:")) {
                net.minecraft.client.gui.components.toasts.SystemToast.add(
                        net.minecraft.client.Minecraft.getInstance().gui.toastManager(), SITE_TOAST,
                        Lang.text("capesmod.account.site"),
                        Lang.text("capesmod.account.site.failed", url.substring("error:".length())));
                return;
            }
            com.mojang.blaze3d.Blaze3D.openUri(java.net.URI.create(url));
        });
    }

    private void askToDonate() {
        // The nick is copied so it can be pasted on the donation page
        String nick = "nick: " + this.minecraft.getUser().getName();
        this.minecraft.keyboardHandler.setClipboard(nick);
        // The nick is also shown in the confirm text. Either answer returns to this same home
        // screen, and only a confirm opens the donation page.
        this.minecraft.setScreenAndShow(new net.minecraft.client.gui.screens.ConfirmScreen(go -> {
            this.minecraft.setScreenAndShow(this);
            if (go) com.mojang.blaze3d.Blaze3D.openUri(
                    java.net.URI.create("https://donate.example/capes-dev"));
        }, Lang.text("capesmod.donor.ask.title"), Lang.text("capesmod.donor.ask", nick),
                Lang.text("capesmod.donor.ask.go"), net.minecraft.network.chat.CommonComponents.GUI_CANCEL));
    }

    /**
     * Counts the non-empty slots among halo, ears, bandana and wings, with null treated as off, so
     * the result is 0..4.
     */
    private static int cosmeticsOn() {
        int n = 0;
        for (String s : new String[] {
                me.zalvivo.capesmod.config.CapesConfig.getWearHalo(),
                me.zalvivo.capesmod.config.CapesConfig.getWearEars(),
                me.zalvivo.capesmod.config.CapesConfig.getWearBandana(),
                me.zalvivo.capesmod.config.CapesConfig.getWearWings() })
            if (s != null && !s.isEmpty()) n++;
        return n;
    }

    /** wornCape() is refreshed at most every 500 ms. */
    private long capeNameAt;
    /**
     * Null until the first frame, which forces the first computation regardless of the timestamp.
     */
    private String capeName;

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        String name = this.minecraft.getUser().getName();
        long now = System.currentTimeMillis();
        // Throttles the config lookups in wornCape to at most twice per second; a cape change can
        // therefore take up to 500 ms to appear.
        if (capeName == null || now - capeNameAt > 500) {
            capeName = wornCape();
            capeNameAt = now;
        }

        // Greeting header
        int gx = 0, gy = 2, gs = 22;
        Ui.round(g, gx, gy, gs, gs, 6, Ui.alpha(Ui.ACCENT, 36));
        Ui.icon(g, "house", gx + 6, gy + 6, 10, Ui.ACCENT_BRIGHT);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.home.hello", name)),
                PAD + 20, 4, Ui.INK);
        Ui.text(g, Lang.text("capesmod.ui.home.hello.text"),
                PAD + 20, 15, Ui.DIM);

        // Hero: the player in their worn cape

        Ui.panel(g, heroX, heroY, heroW, heroH, 8, 0xFF16171D, 0x14FFFFFF);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.home.character")), heroX + PAD, heroY + 9, Ui.INK);
        Component drag = Lang.text("capesmod.ui.home.drag");
        Ui.text(g, drag, heroX + heroW - PAD - Ui.font().width(drag), heroY + 9, Ui.MUTE);

        // The preview runs from just below the hero title down to 50 pixels above the hero's
        // bottom, which leaves room for the worn pills at 46 above the bottom and for the action
        // buttons.
        int ty = heroY + 24, my = heroY + heroH - 50;
        if (player != null) {
            int scale = Ui.heroScale(heroW, heroH);
            // The preview pet is set only for this render and reset to -2 in the finally block, so
            // the setting does not outlive the frame even if rendering throws.
            Pets.preview(Pets.chosen());
            try {
                // yaw comes from mouse dragging over the hero; the remaining arguments are passed
                // as they stand.
                EntityPreviewUtil.render(g, player, heroX + 4, ty, heroX + heroW - 4, my, this.yaw, 0f, scale,
                        wornTexture(player), null, false, true, false, 0f, null, 14);
            } finally {
                Pets.preview(-2);
            }
        } else {
            // With no local player there is no entity to draw, so a centred note takes its place.
            Ui.centered(g, Lang.text("capesmod.ui.home.no_world"), heroX + heroW / 2, (ty + my) / 2, Ui.DIM);
        }

        // What is actually on, drawn over the character.
        java.util.List<Component> row = new java.util.ArrayList<>();
        row.add(Component.literal(capeName));
        if (!me.zalvivo.capesmod.config.CapesConfig.getWearWings().isEmpty()) row.add(Lang.text("capesmod.ui.home.worn.wings"));
        if (!me.zalvivo.capesmod.config.CapesConfig.getWearHalo().isEmpty()) row.add(Lang.text("capesmod.ui.home.worn.halo"));
        String wornPet = me.zalvivo.capesmod.config.CapesConfig.getWearPet();
        if (wornPet != null && !wornPet.isEmpty()) {
            String pn = me.zalvivo.capesmod.config.CapesConfig.getPetName(wornPet);
            row.add(pn.isEmpty() ? Lang.text("capesmod.ui.home.worn.pet") : Component.literal(pn));  // empty name => neutral word
        }

        // Labels and widths are rebuilt only when the text or the GUI scale changes.
        StringBuilder key = new StringBuilder();
        // The key joins each pill's text followed by '|', then the GUI scale; for example, a cape
        // plus wings gives "Red|Wings|" followed by the scale. Font widths therefore get
        // remeasured only when the text or the scale changes.
        for (Component r : row) key.append(r.getString()).append('|');
        key.append(this.minecraft.getWindow().getGuiScale());
        if (!key.toString().equals(wornSaid)) {
            wornSaid = key.toString();
            wornLabels.clear();
            wornWidths.clear();
            for (Component r : row) {
                Component pl = Ui.plain(r);
                wornLabels.add(pl);
                // Each pill is 10 pixels wider than its text for padding.
                wornWidths.add(Ui.font().width(pl) + 10);
            }
        }
        // Starting at -4 means n pills add only n - 1 gaps; widths 40 and 30 give -4 + 44 + 34 =
        // 70, which is then centred in the hero.
        int rw = -4;
        for (int w : wornWidths) rw += w + 4;
        int x = heroX + (heroW - rw) / 2;
        for (int i = 0; i < wornLabels.size(); i++) {
            Ui.pillAt(g, wornLabels.get(i), x, heroY + heroH - 46, wornWidths.get(i), 0xFFD7DAE1, 0x14FFFFFF);
            x += wornWidths.get(i) + 4;
        }

        // Profile card with clickable rows
        int cardBottom = heroY + profileH;
        int cx = colX;
        Ui.panel(g, cx, heroY, colW, profileH, 8, 0xFF16171D, 0x14FFFFFF);
        Ui.icon(g, "id", cx + PAD, heroY + 9, 9, Ui.DIM);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.home.profile")), cx + PAD + 14, heroY + 9, Ui.INK);

        String privacyName = switch (me.zalvivo.capesmod.config.CapesConfig.getPrivacy()) {
            case EVERYONE -> Lang.raw("capesmod.ui.home.visible.everyone");
            case LIST -> Lang.raw("capesmod.ui.home.visible.list");
            case NOBODY -> Lang.raw("capesmod.ui.home.visible.nobody");
        };
        long backupAt = CloudBackup.savedAt();
        // Age of the backup in whole hours, never shown below 1: 90 minutes gives 5,400,000 /
        // 3,600,000 = 1, and 10 minutes gives 0, which is raised to 1. A non-positive timestamp
        // means there has been no backup.
        String backup = backupAt <= 0
                ? Lang.raw("capesmod.ui.home.backup.never")
                : Lang.raw("capesmod.ui.home.backup.when", Math.max(1, (System.currentTimeMillis() - backupAt) / 3_600_000));

        // Each row holds an icon, a label key, a value and a style code. An empty code draws the
        // value as bold plain text; "g" is a green pill, "b" a blue pill, and any other code, such
        // as the donor's "r", a red pill.
        String[][] rows = {
                { "user", "capesmod.ui.home.row.name", name, "" },
                { "cape", "capesmod.ui.home.row.cape", capeName, "g" },
                { "crown", "capesmod.ui.home.row.cosmetics", Lang.raw("capesmod.ui.home.cosmetics_on", cosmeticsOn()), "g" },
                { "cat", "capesmod.ui.home.row.pet",
                        wornPet != null && !wornPet.isEmpty()
                            ? (me.zalvivo.capesmod.config.CapesConfig.getPetName(wornPet).isEmpty()
                                ? Lang.raw("capesmod.ui.home.worn.pet") : me.zalvivo.capesmod.config.CapesConfig.getPetName(wornPet))
                            : Lang.raw("capesmod.ui.home.none"),
                        "b" },
                { "heart", "capesmod.ui.home.row.donor",
                        me.zalvivo.capesmod.config.CapesConfig.isDonor()
                            ? Lang.raw("capesmod.ui.home.yes") : Lang.raw("capesmod.ui.home.no"),
                        me.zalvivo.capesmod.config.CapesConfig.isDonor() ? "r" : "" },
                { "eye", "capesmod.ui.home.row.visible", privacyName, "" },
        };

        int cardPad = 10;
        // Two columns share the card width, minus padding on both sides and a 6-pixel gap.
        int rowW = (colW - cardPad * 2 - 6) / 2;
        // About a third of the card height below its heading, less a 4-pixel gap, clamped to
        // 14..18.
        int rh = Math.max(14, Math.min(18, (profileH - 30) / 3 - 4));
        // Boxes are cleared every frame, so rows that no longer fit, or whose action has gone,
        // stop being clickable.
        java.util.Arrays.fill(rowBoxes, null);
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i];
            int rx = cx + cardPad + (i % 2) * (rowW + 6);
            int ry = heroY + 24 + (i / 2) * (rh + 4);
            // Rows go in pairs; layout stops at the first row that would cross the card's bottom
            // padding, so a short card drops its bottom pairs and those rows are neither drawn nor
            // clickable.
            if (ry + rh > heroY + profileH - 4) break;
            Runnable act = rowAction(i);
            if (act != null) rowBoxes[i] = new int[] {rx, ry, rowW, rh};
            boolean hot = act != null && Ui.inside(mouseX, mouseY, rx, ry, rowW, rh);
            // Rows without an action never animate and always take the plain panel branch.
            float anim = act == null ? 0f : Ui.hover(rowKeys[i], hot);
            if (anim > 0f) {
                Ui.round(g, rx, ry, rowW, rh, 5, Ui.alpha(Ui.ACCENT, (int) (46 * anim)));
                Ui.ring(g, rx, ry, rowW, rh, 5, Ui.alpha(Ui.ACCENT, (int) (255 * anim)));
            } else {
                Ui.panel(g, rx, ry, rowW, rh, 5, 0x06FFFFFF, 0x14FFFFFF);
            }
            Ui.icon(g, r[0], rx + 6, ry + (rh - 8) / 2, 8, Ui.DIM);
            Ui.text(g, Lang.text(r[1]), rx + 18, ry + (rh - 8) / 2, Ui.DIM);

            Component value = Component.literal(r[2]);
            int vw = Ui.font().width(value);
            if (r[3].isEmpty()) {
                Ui.text(g, Ui.bold(value), rx + rowW - 6 - vw, ry + (rh - 8) / 2, Ui.INK);
            } else {
                // Background and text colour pairs for the green, blue and red pill styles.
                int bg = r[3].equals("g") ? 0x224FD08A : r[3].equals("b") ? 0x226E96FF : 0x22F0525E;
                int col = r[3].equals("g") ? Ui.GREEN : r[3].equals("b") ? 0xFFA9C0FF : 0xFFFF9AA2;
                Ui.pill(g, value, rx + rowW - 6 - vw - 10, ry + (rh - 12) / 2, col, bg);
            }
        }

        // Quick links
        int qy = cardBottom + PAD;
        // This panel runs from just below the profile card to the hero's bottom and holds the tile
        // buttons placed by init.
        Ui.panel(g, cx, qy, colW, heroY + heroH - qy, 8, 0xFF16171D, 0x14FFFFFF);
        Ui.icon(g, "zap", cx + PAD, qy + 8, 9, Ui.GOLD);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.home.quick")), cx + PAD + 14, qy + 8, Ui.INK);

        // Glows behind the store, sign-up and donate buttons
        Ui.glow(g, storeButton.getX(), storeButton.getY(), storeButton.getWidth(), storeButton.getHeight(), Ui.GOLD);
        // Glows are drawn before the widget pass so they sit beneath the buttons; this one
        // highlights the sign-up or login button only while spOut.
        if (spOut) Ui.glow(g, siteButton.getX(), siteButton.getY(), siteButton.getWidth(), siteButton.getHeight(), Ui.ACCENT);
        if (donateButton != null) Ui.glow(g, donateButton.getX(), donateButton.getY(), donateButton.getWidth(), donateButton.getHeight(), 0xFFFF5D6C);

        // Runs the normal screen pass, which draws the widgets, through Frame.base; everything
        // after this line is painted on top of the buttons.
        Frame.base(this, () -> super.extractRenderState(g, mouseX, mouseY, partialTick));

        // Drawn over the widgets
        Ui.shine(g, storeButton.getX(), storeButton.getY(), storeButton.getWidth(), storeButton.getHeight(), Ui.GOLD);
        Ui.icon(g, "shop", storeButton.getX() + 8, storeButton.getY() + 5, 8, Ui.GOLD);
        if (donateButton != null) Ui.shine(g, donateButton.getX(), donateButton.getY(), donateButton.getWidth(), donateButton.getHeight(), 0xFFFF5D6C);
        Ui.icon(g, spOut ? "login" : "globe", siteButton.getX() + 6, siteButton.getY() + 4, 8,
                spOut ? Ui.ACCENT_BRIGHT : Ui.BLUE);
        // Donors see a thanks instead of the donate button.
        if (donateButton != null)
            Ui.icon(g, "heart_fill", donateButton.getX() + 6, donateButton.getY() + 4, 8, 0xFFFF5D6C);
        else {
            Component thanks = Lang.text("capesmod.ui.home.thanks");
            // The thanks is right-aligned 8 pixels left of the site button, where the donate
            // button would otherwise sit, with its heart 11 pixels further left.
            int tx = siteButton.getX() - 8 - Ui.font().width(thanks);
            Ui.text(g, thanks, tx, siteButton.getY() + 4, 0xFFFF88CC);
            Ui.icon(g, "heart_fill", tx - 11, siteButton.getY() + 4, 8, 0xFFFF5D6C);
        }

        // Tile icons, titles and descriptions
        for (int i = 0; i < tileButtons.size(); i++) {
            Button b = tileButtons.get(i);
            Tile t = tiles.get(i);
            Ui.round(g, b.getX() + 7, b.getY() + 7, 16, 16, 5, Ui.alpha(t.color(), 48));
            Ui.icon(g, t.icon(), b.getX() + 11, b.getY() + 11, 8, t.color());
            Ui.text(g, Ui.bold(Lang.text(t.title())), b.getX() + 28, b.getY() + 8, Ui.INK);
            // Descriptions appear only on tiles at least 40 tall, wrapped to the button width
            // minus 14 and cut to two lines.
            if (b.getHeight() >= 40) {
                List<FormattedCharSequence> lines =
                        Ui.font().split(Lang.text(t.text()), b.getWidth() - 14);
                for (int l = 0; l < Math.min(2, lines.size()); l++)
                    g.text(Ui.font(), lines.get(l), b.getX() + 7, b.getY() + 27 + l * 10, Ui.DIM, false);
            }
        }
    }

    /**
     * Starting preview angle in degrees, changed by dragging.
     */
    private float yaw = 200f;

    private void turn(double dx) {
        // Two degrees per dragged pixel, wrapped by %; for example, 350 plus a 10-pixel drag gives
        // 370 % 360 = 10. Java's % keeps the sign, so dragging left can leave yaw negative, above
        // -360.
        yaw = (float) ((yaw + dx * 2.0) % 360.0);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent e, double dx, double dy) {
        // Spin only over the character
        if (Ui.inside(e.x(), e.y(), heroX, heroY, heroW, heroH - 50)) {
            // The drag area leaves out the hero's bottom 50 pixels, where the pills and action
            // buttons sit.
            turn(dx);
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    // Cached worn pill labels and widths, keyed by wornSaid.
    private final java.util.List<Component> wornLabels = new java.util.ArrayList<>();
    private final java.util.List<Integer> wornWidths = new java.util.ArrayList<>();
    /**
     * The cache key always ends with the GUI scale and so is never empty; starting from ""
     * therefore guarantees that the first frame builds the labels.
     */
    private String wornSaid = "";
}
