/*
 * Builds the moderation hub as a grid of tiles, each a blank Button whose click runs the tile's
 * Runnable. A tile either opens an in-mod screen, constructed only on click, or opens a moderation
 * view of the site in the browser. init rebuilds everything from scratch: in-mod tiles come first,
 * then site tiles under a second heading at siteY, with two extra site tiles only when
 * GalleryClient.owns reports the player as owner. tiles and buttons share indexes, and
 * extractRenderState relies on that to paint each tile's icon, title and description over its
 * button.
 */
package me.zalvivo.capesmod.gui;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.GalleryClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * «Admin», la vista del team di moderazione.
 *
 * <p>In alto gli strumenti che si aprono dentro la mod; sotto, le scorciatoie che aprono le
 * viste di moderazione sul sito. Costi e permessi compaiono solo al titolare.
 */
public class AdminScreen extends Screen {
    private static final int PAD = 10;

    private static final String SITE = "https://gallery.example/io?"
            + "sezione=moderazione";

    /**
     * text is a lang key used both as tooltip and as description. The key "capesmod.ui.admin.site"
     * marks a site tile, whose tooltip names the title instead. owner adds a crown.
     */
    private record Tile(String icon, int color, String title, String text, boolean owner,
            Runnable open) {}

    /**
     * Index i here matches index i in buttons, because addTile appends buttons in tile order.
     */
    private final List<Tile> tiles = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    /**
     * siteY is the y of the "on site" heading. init computes it and extractRenderState uses it.
     */
    private int siteY;

    public AdminScreen() {
        super(Lang.text("capesmod.ui.admin"));
    }

    private boolean owner() {
        // This is checked by player name on each call, including twice per rendered frame.
        return GalleryClient.owns(this.minecraft.getUser().getName());
    }

    /** La schermata si crea solo al click. */
    private void open(Supplier<Screen> screen) {
        // The Supplier delays building the target screen until the tile is clicked.
        this.minecraft.setScreenAndShow(screen.get());
    }

    private static void site(String view) {
        // An empty view opens the base moderation page. Otherwise "&vista=" plus the view name is
        // appended, for example "staff".
        Blaze3D.openUri(URI.create(view.isEmpty()
                ? SITE
                : SITE + "&vista=" + view));
    }

    @Override
    protected void init() {
        // init runs again on resize, so clearing both lists keeps them from collecting duplicate
        // tiles and losing their index match.
        tiles.clear();
        buttons.clear();

        tiles.add(new Tile("cape", Ui.GOLD, "capesmod.ui.admin.queue",
                "capesmod.ui.admin.queue.text", false,
                () -> open(() -> new CapeModerationScreen(this))));
        tiles.add(new Tile("flag", Ui.ACCENT_BRIGHT, "capesmod.ui.admin.reports",
                "capesmod.ui.admin.reports.text", false,
                () -> open(() -> new ReportsScreen(this))));
        tiles.add(new Tile("userx", 0xFFFF9AA2, "capesmod.ui.admin.blocked",
                "capesmod.ui.admin.blocked.text",
                false, () -> open(() -> new BlacklistScreen(this))));
        tiles.add(new Tile("log", Ui.BLUE, "capesmod.ui.admin.log", "capesmod.ui.admin.log.text",
                false, () -> open(() -> CapeModerationScreen.log(this))));
        // app is the index where site tiles begin. It splits the layout into the two grids.
        int app = tiles.size();

        /* Le voci che seguono aprono il sito. */
        tiles.add(new Tile("ban", 0xFFFF9AA2, "capesmod.ui.admin.turned_down", "capesmod.ui.admin.site",
                false, () -> site("rifiutati")));
        tiles.add(new Tile("chart", Ui.GREEN, "capesmod.ui.admin.stats", "capesmod.ui.admin.site",
                false, () -> site("statistiche")));
        tiles.add(new Tile("users", 0xFFB98BFF, "capesmod.ui.admin.staff", "capesmod.ui.admin.site",
                false, () -> site("staff")));
        tiles.add(new Tile("sliders", 0xFF7FD4E6, "capesmod.ui.admin.tools", "capesmod.ui.admin.site",
                false, () -> site("strumenti")));
        if (owner()) {
            tiles.add(new Tile("chart", Ui.GOLD, "capesmod.ui.admin.costs", "capesmod.ui.admin.site",
                    true, () -> site("costi")));
            tiles.add(new Tile("lock", Ui.GOLD, "capesmod.ui.admin.perms", "capesmod.ui.admin.site",
                    true, () -> site("permessi")));
        }

        // For example, a width of 600 gives 4 columns of (600 − 24) / 4 = 144. A height of 300
        // gives h = (300 − 98) / 4 = 50, which falls within the clamp of 34 to 58.
        int cols = this.width >= 520 ? 4 : 2;
        int w = (this.width - (cols - 1) * 8) / cols;
        int h = Math.max(34, Math.min(58, (this.height - 34 - 44 - 20) / 4));
        int y = 54;
        for (int i = 0; i < app; i++) {
            addTile(i, (i % cols) * (w + 8), y + (i / cols) * (h + 8), w, h);
        }
        // Rows are rounded up: 4 tiles in 2 columns make 2 rows. With h 50, siteY is 54 + 2 × 58 +
        // 8 = 178.
        int rows = (app + cols - 1) / cols;
        siteY = y + rows * (h + 8) + 8;

        // Site tiles start 20 pixels below siteY, leaving room for the heading drawn at siteY + 6.
        int y2 = siteY + 20;
        for (int i = app; i < tiles.size(); i++) {
            int n = i - app;
            addTile(i, (n % cols) * (w + 8), y2 + (n / cols) * (h + 8), w, h);
        }
    }

    private void addTile(int index, int x, int y, int w, int h) {
        Tile tile = tiles.get(index);
        // The label is empty because the icon, title and description are painted in
        // extractRenderState.
        Button button = Button.builder(Component.empty(), b -> tile.open().run())
                .bounds(x, y, w, h)
                .tooltip(Tooltip.create(tile.text().equals("capesmod.ui.admin.site")
                        ? Lang.text("capesmod.ui.admin.site.tooltip", Lang.text(tile.title()))
                        : Lang.text(tile.text())))
                .build();
        buttons.add(this.addRenderableWidget(button));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Ui.round(g, 0, 2, 22, 22, 6, Ui.alpha(Ui.ACCENT, 0x24));
        Ui.icon(g, "shield", 6, 8, 10, Ui.ACCENT_BRIGHT);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.admin")), 30, 4, Ui.INK);
        Ui.text(g, Lang.text("capesmod.ui.admin.text"), 30, 15, Ui.DIM);

        MutableComponent badge = Lang.text(owner() ? "capesmod.ui.admin.role.owner"
                : "capesmod.ui.admin.role.moderator");
        // The badge is sized to its text plus 24 pixels for the icon and padding, and is anchored
        // to the right edge.
        int badgeW = Ui.font().width(badge) + 24;
        Ui.panel(g, this.width - badgeW, 5, badgeW, 16, 8, 0x22F5C84B, 0x55F5C84B);
        Ui.icon(g, owner() ? "crown" : "shield", this.width - badgeW + 7, 9, 8, Ui.GOLD);
        Ui.text(g, badge, this.width - badgeW + 18, 9, Ui.GOLD);

        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.admin.in_mod")),
                0, 40, Ui.MUTE);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.admin.on_site")), 0, siteY + 6, Ui.MUTE);

        // Tile decorations are painted after this call, so they appear on top of the buttons.
        Frame.base(this, () -> super.extractRenderState(g, mouseX, mouseY, delta));

        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            Tile tile = tiles.get(i);
            Ui.round(g, button.getX() + 8, button.getY() + 8, 18, 18, 5, Ui.alpha(tile.color(), 0x30));
            Ui.icon(g, tile.icon(), button.getX() + 12, button.getY() + 12, 10, tile.color());
            Ui.text(g, Ui.bold(Lang.text(tile.title())), button.getX() + 32,
                    button.getY() + 9, Ui.INK);
            if (tile.owner()) {
                Ui.icon(g, "crown", button.getX() + button.getWidth() - 16,
                        button.getY() + 9, 8, Ui.GOLD);
            }
            // The description appears only on buttons at least 40 pixels tall. It is wrapped to
            // the width minus 16 and cut to two lines.
            if (button.getHeight() >= 40) {
                List<FormattedCharSequence> lines = Ui.font().split(Lang.text(tile.text()),
                        button.getWidth() - 16);
                for (int l = 0; l < Math.min(2, lines.size()); l++) {
                    g.text(Ui.font(), lines.get(l), button.getX() + 8, button.getY() + 30 + l * 10,
                            Ui.DIM, false);
                }
            }
        }
    }
}
