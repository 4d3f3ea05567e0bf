/*
 * Shows the player's owned cosmetics shelf by shelf, lets them put one on or take it off, save the
 * current look as a named outfit, and wear or delete saved outfits. init rebuilds every widget
 * from scratch: shelf tabs, a paged grid of items from owned(), and one row per outfit. Each click
 * handler changes state and then calls rebuildWidgets, so the grid and tooltips are recomputed.
 * extractRenderState draws the panels, lets the base screen draw the widgets, and then paints each
 * item's preview over its text-less button, using the parallel itemButtons and shown lists. The
 * chosen shelf and page are static, so they are kept when the screen is opened again.
 */
package me.zalvivo.capesmod.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.Outfits;
import me.zalvivo.capesmod.cosmetic.HaloLayer;
import me.zalvivo.capesmod.cosmetic.HeadWearLayer;
import me.zalvivo.capesmod.cosmetic.Purchases;
import me.zalvivo.capesmod.cosmetic.WingsLayer;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Pager;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CapeSyncClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Wear what you own: only bought items appear. */
public class WardrobeScreen extends Screen {

    private static final int PAD = 10;

    /**
     * Each shelf pairs a translation key for its tab label with an icon name. Declaration order
     * sets the tab order from left to right, and the tab width in init divides by five, one share
     * per shelf.
     */
    private enum Shelf {
        HALOS("capesmod.ui.wardrobe.halos", "sparkles"),
        EARS("capesmod.ui.wardrobe.ears", "cat"),
        BANDANAS("capesmod.ui.wardrobe.bandanas", "tag"),
        WINGS("capesmod.ui.wardrobe.wings", "layers"),
        PETS("capesmod.ui.wardrobe.pets", "heart");

        final String key;
        final String icon;

        Shelf(String key, String icon) {
            this.key = key;
            this.icon = icon;
        }
    }

    /**
     * One owned item. index is the variant's ordinal, worn reads the ordinal currently worn on
     * that shelf, and wear sets it. The item counts as worn when worn returns its own index, and
     * wear receives -1 to take it off.
     */
    private record Item(String label, int index, IntSupplier worn, IntConsumer wear) {}

    /**
     * Static, like itemPage, so the last shelf and page are kept when the screen is closed and
     * opened again.
     */
    private static Shelf shelf = Shelf.HALOS;
    private final List<Item> items = new ArrayList<>();
    /**
     * Kept in step with shown: the button at position i draws the item at position i, because init
     * appends both together.
     */
    private final List<net.minecraft.client.gui.components.Button> itemButtons = new ArrayList<>();
    private final List<Item> shown = new ArrayList<>();
    private final Pager pager = new Pager();
    private static int itemPage;
    private final List<net.minecraft.client.gui.components.Button> shelfButtons = new ArrayList<>();

    private EditBox outfitName;
    /**
     * Turntable angle for the big preview, changed by dragging. It is not static, so each new
     * screen starts at 200.
     */
    private float yaw = 200f;
    private int heroW, heroH, top, colX, colW, outfitsY;

    public WardrobeScreen() {
        super(Lang.text("capesmod.ui.wardrobe"));
    }

    /**
     * Walks the shelf's variants in declaration order and keeps those that Purchases.owns reports
     * as bought, so an empty list means nothing on that shelf is owned. Each item carries the
     * shelf's own getter and setter for what is worn.
     */
    private static List<Item> owned(Shelf shelf) {
        List<Item> out = new ArrayList<>();
        switch (shelf) {
            case HALOS -> {
                for (HaloLayer.Variant v : HaloLayer.Variant.values())
                    if (Purchases.owns(Purchases.haloId(v.ordinal())))
                        out.add(new Item(Lang.raw(v.key()), v.ordinal(), HaloLayer.Halo::chosen, HaloLayer.Halo::choose));
            }
            case EARS -> {
                for (HeadWearLayer.Ears e : HeadWearLayer.Ears.values())
                    if (Purchases.owns(Purchases.earsId(e.ordinal())))
                        out.add(new Item(Lang.raw(e.key()), e.ordinal(), HeadWearLayer.Wear::ears, HeadWearLayer.Wear::chooseEars));
            }
            case BANDANAS -> {
                for (HeadWearLayer.Bandana b : HeadWearLayer.Bandana.values())
                    if (Purchases.owns(Purchases.bandanaId(b.ordinal())))
                        out.add(new Item(Lang.raw(b.key()), b.ordinal(), HeadWearLayer.Wear::bandana,
                                HeadWearLayer.Wear::chooseBandana));
            }
            case WINGS -> {
                for (WingsLayer.Wings w : WingsLayer.Wings.values())
                    if (Purchases.owns(Purchases.wingsId(w.ordinal())))
                        out.add(new Item(Lang.raw(w.key()), w.ordinal(), WingsLayer.Wear::chosen, WingsLayer.Wear::choose));
            }
            case PETS -> {
                for (Pets.Kind k : Pets.Kind.values())
                    if (Purchases.owns(k.id()))
                        out.add(new Item(Lang.raw(k.key()), k.ordinal(), Pets::chosen, Pets::choose));
            }
        }
        return out;
    }

    @Override
    protected void init() {
        // init runs again on every rebuildWidgets, so all lists are cleared first. Without this,
        // buttons would pile up and itemButtons and shown could fall out of step.
        items.clear();
        itemButtons.clear();
        shown.clear();
        shelfButtons.clear();
        top = Ui.HERO_TOP;
        heroH = height - top - PAD;
        heroW = Ui.heroWidth(width, height);
        colX = heroW + PAD;
        colW = width - colX;

        int x = colX + PAD;
        int y = top + 26;
        // The five tabs share the column minus 16 px, which covers four 4 px gaps. For example,
        // colW 300 gives (300 - 20 - 16) / 5 = 52 px per tab.
        int sw = (colW - PAD * 2 - 16) / 5;
        for (Shelf s : Shelf.values()) {
            net.minecraft.client.gui.components.Button b = addRenderableWidget(Button.builder(
                    Lang.text(s.key), btn -> {
                        // Switching shelf goes back to the first page, because the old page number
                        // may not exist on the new shelf.
                        shelf = s;
                        itemPage = 0;
                        rebuildWidgets();
                    }).bounds(x, y, sw, 18)
                    .tooltip(Tooltip.create(Lang.text("capesmod.ui.wardrobe.shelf.tooltip"))).build());
            Ui.select(b, s == shelf);
            shelfButtons.add(b);
            x += sw + 4;
        }

        items.addAll(owned(shelf));
        // Columns are about 74 px including the 6 px gaps, with at least two. With colW 300 this
        // gives (300 - 20 + 6) / 74 = 3 columns, each (280 - 12) / 3 = 89 px wide.
        int cols = Math.max(2, (colW - PAD * 2 + 6) / 74);
        int iw = (colW - PAD * 2 - (cols - 1) * 6) / cols;
        int iy = y + 26;
        // Owned items fill the space above the outfits panel; the item grid is paged.
        outfitsY = Math.max(iy + 90 + 36, top + (int) (heroH * 0.58f));
        // shelfH is the height left for tiles between the tabs and the pager, and rows are about
        // 96 px tall. ih is the smallest of 150, one and a half times the tile width, and an even
        // share of shelfH. For example, shelfH 200 gives 2 rows and ih = min(150, 133, 206 / 2 - 6
        // = 97) = 97.
        int shelfH = outfitsY - 30 - iy;
        int rows = Math.max(1, (shelfH + 6) / 96);
        int ih = Math.min(150, Math.min((int) (iw * 1.5f), (shelfH + 6) / rows - 6));
        int perPage = cols * rows;
        // Ceiling division with at least one page, so an empty shelf still has page 0. For
        // example, 7 items at 6 per page give 2 pages, and the clamp below pulls a stale page such
        // as 3 back to 1.
        int pageCount = Math.max(1, (items.size() + perPage - 1) / perPage);
        itemPage = Math.max(0, Math.min(itemPage, pageCount - 1));
        int start = itemPage * perPage;
        for (int i = start; i < items.size() && i < start + perPage; i++) {
            Item it = items.get(i);
            int slot = i - start;
            int ix = colX + PAD + (slot % cols) * (iw + 6);
            int itemY = iy + (slot / cols) * (ih + 6);
            // on only chooses the tooltip text; extractRenderState decides the worn ring again on
            // each frame.
            boolean on = it.worn().getAsInt() == it.index();
            // The slot's picture, label and worn ring are drawn in drawItem; the button has no text.
            net.minecraft.client.gui.components.Button tile = addRenderableWidget(Button
                    .builder(Component.empty(), btn -> {
                        // Toggle: clicking the worn item passes -1 to take it off, and clicking
                        // any other item puts it on. CapeSyncClient.announce follows each change,
                        // and the rebuild refreshes the tooltips.
                        it.wear().accept(it.worn().getAsInt() == it.index() ? -1 : it.index());
                        CapeSyncClient.announce();
                        rebuildWidgets();
                    })
                    .bounds(ix, itemY, iw, ih)
                    .tooltip(Tooltip.create(Lang.text(on ? "capesmod.ui.wardrobe.take_off" : "capesmod.ui.wardrobe.put_on", it.label())))
                    .build());
            itemButtons.add(tile);
            shown.add(it);
        }
        // The pager is centred in the column just above the outfits panel. Each page click stores
        // the page and rebuilds.
        for (net.minecraft.client.gui.components.Button b : pager.build(itemPage, pageCount,
                colX + colW / 2, outfitsY - 6 - 24, p -> {
                    itemPage = p;
                    rebuildWidgets();
                }))
            addRenderableWidget(b);

        // When nothing on this shelf is owned, a button leading to the store screen is shown
        // instead of an empty grid.
        if (items.isEmpty()) {
            MutableComponent store = Lang.text("capesmod.ui.wardrobe.to_store");
            int bw = Ui.font().width(store) + 30;
            addRenderableWidget(Button.builder(store, btn -> minecraft.setScreenAndShow(CapesScreen.at("STORE")))
                    .bounds(colX + (colW - bw) / 2, iy + 26, bw, 18)
                    .tooltip(Tooltip.create(Lang.text("capesmod.ui.wardrobe.to_store.tooltip"))).build());
        }

        int ey = outfitsY + 24;
        outfitName = new EditBox(font, colX + PAD, ey, colW - PAD * 2 - 110, 18, Lang.text("capesmod.ui.wardrobe.outfit_name"));
        outfitName.setMaxLength(32);
        outfitName.setHint(Lang.text("capesmod.ui.wardrobe.outfit_name"));
        addRenderableWidget(outfitName);
        addRenderableWidget(Button.builder(Lang.text("capesmod.ui.wardrobe.save"), btn -> {
            // Names are trimmed and blank ones are ignored; the box itself limits input to 32
            // characters.
            String n = outfitName.getValue().trim();
            if (!n.isEmpty()) {
                Outfits.saveCurrent(n);
                rebuildWidgets();
            }
        }).bounds(colX + colW - PAD - 104, ey, 104, 18)
                .tooltip(Tooltip.create(Lang.text("capesmod.ui.wardrobe.save.tooltip"))).build());

        // One row per outfit; rows that do not fit are not built.
        int ry = ey + 26;
        // Rows are 22 px apart and must end 10 px above the panel bottom. extractRenderState uses
        // the same start, step and limit, so the names it draws line up with these buttons.
        int limit = top + heroH - 10;
        for (Outfits.Outfit out : Outfits.all()) {
            if (ry + 20 > limit) break;
            int bx = colX + colW - PAD;
            // Remove sits at the right edge and is 70 px wide; Wear is 80 px wide, 4 px to its
            // left. The name box drawn in extractRenderState is 158 px narrower than the row to
            // leave room for both.
            addRenderableWidget(Button.builder(Lang.text("capesmod.ui.wardrobe.remove"), btn -> {
                Outfits.remove(out);
                rebuildWidgets();
            }).bounds(bx - 70, ry, 70, 18)
                    .tooltip(Tooltip.create(Lang.text("capesmod.ui.wardrobe.remove.tooltip"))).build());
            // Rebuilt after wearing, so the item tooltips read what the outfit put on.
            addRenderableWidget(Button.builder(Lang.text("capesmod.ui.wardrobe.wear"), btn -> {
                Outfits.wear(out);
                rebuildWidgets();
            })
                    .bounds(bx - 70 - 4 - 80, ry, 80, 18)
                    .tooltip(Tooltip.create(Lang.text("capesmod.ui.wardrobe.wear.tooltip"))).build());
            ry += 22;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // Header: crown badge, title and subtitle.
        Ui.round(g, 0, 2, 22, 22, 6, Ui.alpha(Ui.ACCENT, 36));
        Ui.icon(g, "crown", 6, 8, 10, Ui.ACCENT_BRIGHT);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.wardrobe")), 30, 4, Ui.INK);
        Ui.text(g, Lang.text("capesmod.ui.wardrobe.text"), 30, 15, Ui.DIM);

        // Preview: you, wearing what is ticked; drag to turn.
        Ui.panel(g, 0, top, heroW, heroH, 8, 0xFF16171D, 0x14FFFFFF);
        Ui.heroTitle(g, 0, top, heroW, Lang.text("capesmod.ui.home.character"), Lang.text("capesmod.ui.home.drag"));
        // Without a player, for example outside a world, a message replaces the preview, and
        // drawItem draws labels only.
        LocalPlayer player = Minecraft.getInstance().player;
        int pvTop = top + 24;
        int pvBottom = top + heroH - 12;
        if (player != null) {
            int size = Ui.heroScale(heroW, heroH);
            // Show the chosen pet alongside the character while drawing.
            Pets.preview(Pets.chosen());
            // The finally block passes -2 to Pets.preview even if rendering throws, the same value
            // drawItem passes after each tile.
            try {
                EntityPreviewUtil.render(g, player, 4, pvTop, heroW - 4, pvBottom, yaw, 0f, size,
                        null, null, false, true, false, 0f, null, 14);
            } finally {
                Pets.preview(-2);
            }
        } else {
            Ui.centered(g, Lang.text("capesmod.ui.home.no_world"), heroW / 2, (pvTop + pvBottom) / 2, Ui.DIM);
        }

        // Owned items panel.
        Ui.panel(g, colX, top, colW, outfitsY - top - 6, 8, 0xFF16171D, 0x14FFFFFF);
        Ui.icon(g, "sparkles", colX + PAD, top + 9, 9, Ui.GOLD);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.wardrobe.owned")), colX + PAD + 14, top + 9, Ui.INK);
        if (items.isEmpty())
            Ui.centered(g, Lang.text("capesmod.ui.wardrobe.none"), colX + colW / 2, top + 62, Ui.DIM);

        Ui.panel(g, colX, outfitsY, colW, top + heroH - outfitsY, 8, 0xFF16171D, 0x14FFFFFF);
        Ui.icon(g, "layers", colX + PAD, outfitsY + 9, 9, Ui.BLUE);
        Ui.text(g, Ui.bold(Lang.text("capesmod.ui.wardrobe.outfits")), colX + PAD + 14, outfitsY + 9, Ui.INK);
        int ry = outfitsY + 24 + 26;
        int limit = top + heroH - 10;
        if (Outfits.all().isEmpty())
            Ui.text(g, Lang.text("capesmod.ui.wardrobe.no_outfits"), colX + PAD, ry + 5, Ui.DIM);
        for (Outfits.Outfit out : Outfits.all()) {
            if (ry + 20 > limit) break;
            Ui.panel(g, colX + PAD, ry, colW - PAD * 2 - 158, 18, 5, 0x06FFFFFF, 0x14FFFFFF);
            Ui.icon(g, "cape", colX + PAD + 6, ry + 5, 8, Ui.DIM);
            Ui.text(g, Ui.bold(Component.literal(out.name)), colX + PAD + 18, ry + 5, Ui.INK);
            ry += 22;
        }

        // The base screen draws the widgets inside Frame.base. The item pictures and rings are
        // drawn after it so they sit on top of the empty tile buttons.
        Frame.base(this, () -> super.extractRenderState(g, mx, my, partialTick));

        for (int i = 0; i < itemButtons.size(); i++) {
            net.minecraft.client.gui.components.Button b = itemButtons.get(i);
            Item it = shown.get(i);
            drawItem(g, player, b, it);
            // Worn state is read live on each frame, so the ring needs no rebuild to follow a
            // change.
            if (it.worn().getAsInt() == it.index()) {
                // Ring and tick around what is worn.
                Ui.ring(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), 5, Ui.GREEN);
                Ui.icon(g, "check", b.getX() + b.getWidth() - 12, b.getY() + 4, 8, Ui.GREEN);
            }
        }
        pager.drawArrows(g);
    }

    /** One slot: the item's name under a preview of it. */
    private void drawItem(GuiGraphicsExtractor g, LocalPlayer player, net.minecraft.client.gui.components.Button b, Item it) {
        int x = b.getX(), y = b.getY(), w = b.getWidth(), h = b.getHeight();
        MutableComponent label = Component.literal(it.label());
        String fit = Ui.font().plainSubstrByWidth(it.label(), w - 8);
        // When the label has to be cut to fit w - 8 px, one more character is dropped to make room
        // for the ellipsis; for example, a fit of "Golden h" becomes "Golden …". Math.max keeps an
        // empty fit from giving a negative end index.
        if (!fit.equals(it.label())) label = Component.literal(fit.substring(0, Math.max(0, fit.length() - 1)) + "\u2026");
        Ui.centered(g, label, x + w / 2, y + h - 12, Ui.INK);
        if (player == null) return;
        int imgTop = y + 4;
        int imgBottom = y + h - 18;
        int span = imgBottom - imgTop;
        // Close-up framing per shelf.
        float cu = switch (shelf) {
            case HALOS -> 0.55f;
            case EARS, BANDANAS -> 0.62f;
            case WINGS -> 0.30f;
            case PETS -> 0.0f;
        };
        // Preview size relative to the slot height, capped by the slot width.
        float fill = switch (shelf) {
            case HALOS, EARS, BANDANAS -> 1.15f;
            case WINGS -> 0.70f;
            case PETS -> 0.40f;
        };
        // The size is the slot height share times fill, capped by the width share, and at least 14
        // px. For an 89 × 97 halo tile, span is 97 - 22 = 75, so min(86, 76) = 76.
        int size = Math.max(14, Math.min((int) (span * fill), (int) ((w - 4) * (shelf == Shelf.WINGS ? 0.42f : 0.90f))));
        // Preview this item in place of what is worn.
        EntityPreviewUtil.closeUp(cu);
        EntityPreviewUtil.onlyCard(true);
        switch (shelf) {
            case HALOS -> HaloLayer.Halo.preview(it.index());
            case EARS -> HeadWearLayer.Wear.previewEars(it.index());
            case BANDANAS -> HeadWearLayer.Wear.previewBandana(it.index());
            case WINGS -> WingsLayer.Wear.preview(it.index());
            case PETS -> Pets.preview(it.index());
        }
        try {
            // Wings are viewed from yaw 20, which differs from the 200 used for the other shelves
            // and as the main preview's starting angle.
            EntityPreviewUtil.render(g, player, x + 2, imgTop, x + w - 2, imgBottom,
                    shelf == Shelf.WINGS ? 20f : 200f, 0f, size,
                    null, null, false, true, false, 0f, null, 0);
        } finally {
            // Every layer's preview hook gets -2, not only this shelf's, and card-only mode is
            // switched off. This runs in finally, so it happens even if render throws.
            HaloLayer.Halo.preview(-2);
            HeadWearLayer.Wear.previewEars(-2);
            HeadWearLayer.Wear.previewBandana(-2);
            WingsLayer.Wear.preview(-2);
            Pets.preview(-2);
            EntityPreviewUtil.onlyCard(false);
        }
    }

    private void turn(double dx) {
        // Each dragged pixel turns the preview 2 degrees, and % keeps the angle within ±360. For
        // example, 350 plus a 10 px drag gives 370 % 360 = 10.
        yaw = (float) ((yaw + dx * 2.0) % 360.0);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) {
        // Drags inside the preview panel turn it; other drags go to the base screen and its
        // widgets.
        if (Ui.inside(ev.x(), ev.y(), 0, top, heroW, heroH)) {
            turn(dx);
            return true;
        }
        return super.mouseDragged(ev, dx, dy);
    }
}
