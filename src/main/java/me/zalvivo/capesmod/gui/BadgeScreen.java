/*
 * Shows a paged grid of square buttons, one per badge the player may wear, and saves the clicked
 * one through CapesConfig. init fills the list from choices(), works out how many columns and rows
 * fit the screen, and rebuild() places the buttons for the current page. The render pass then
 * draws each badge icon over its button and outlines the one that matches the saved badge. If the
 * gallery list is not loaded yet, a refresh refills and rebuilds the grid when it arrives.
 */
package me.zalvivo.capesmod.gui;

import java.util.ArrayList;
import java.util.List;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.GalleryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A grid of every badge the player may pick.
 */
public class BadgeScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;

    /**
     * Grid sizes in GUI pixels: each cell is CELL square with GAP between cells, GRID_TOP is the y
     * of the first row, and MARGIN keeps the grid and the top buttons off the screen edges.
     */
    private static final int CELL = 24;
    private static final int GAP = 2;
    private static final int GRID_TOP = 56;
    private static final int MARGIN = 20;

    private final Screen parent;

    /**
     * badges holds every choice in order, while cells holds only the buttons of the current page,
     * so cells[i] stands for badges[page * perPage() + i].
     */
    private final List<String> badges = new ArrayList<>();
    private final List<Button> cells = new ArrayList<>();
    private int columns = 1;
    private int rows = 1;
    private int page = 0;

    /**
     * The hearts this game version actually has a texture for.
     */
    private static List<String> available;

    public BadgeScreen(Screen parent) {
        super(Lang.text("capesmod.badge.title"));
        this.parent = parent;
    }

    /**
     * Keeps only the hearts from Flair.HEARTS whose texture the resource manager can find. The
     * check runs on the first call, and the result is cached in available as an unmodifiable copy.
     * All missing hearts are logged together in one line.
     */
    private static List<String> wearable() {
        if (available == null) {
            List<String> kept = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            for (String tag : Flair.HEARTS) {
                if (Minecraft.getInstance().getResourceManager()
                        .getResource(Flair.heartTexture(tag)).isPresent()) {
                    kept.add(tag);
                } else {
                    missing.add(tag);
                }
            }
            if (!missing.isEmpty()) {
                CapesLog.info("Hearts this version does not have, left out of the picker: {}", missing);
            }
            available = List.copyOf(kept);
        }
        return available;
    }

    @Override
    protected void init() {
        // The list is filled first so that pages() below counts the real number of choices.
        fill();
        if (!GalleryClient.loaded()) {
            // Refill the grid once the gallery list has arrived.
            GalleryClient.refresh(false, () -> {
                // The reply may come after the player has left this screen, so only a screen that
                // is still on display is refilled.
                if (minecraft != null && minecraft.gui.screen() == this) {
                    fill();
                    rebuild();
                }
            });
        }

        addRenderableWidget(Button
            .builder(Component.literal("<"), button -> onClose())
            .bounds(MARGIN, 8, 20, 20)
            .build());

        // The page arrows sit in the top right corner: the > button is flush with the right margin
        // and the < button is 24 pixels left of it.
        addRenderableWidget(Button
            .builder(Component.literal("<"), button -> turn(-1))
            .bounds(this.width - MARGIN - 20 - 24, 8, 20, 20)
            .build());
        addRenderableWidget(Button
            .builder(Component.literal(">"), button -> turn(1))
            .bounds(this.width - MARGIN - 20, 8, 20, 20)
            .build());

        // Adding one GAP lets the last cell drop its trailing gap. At 320 by 240, columns = (320 -
        // 40 + 2) / 26 = 10 and rows = (240 - 56 - 30 + 2) / 26 = 6, so 60 badges fit per page. At
        // least one of each is kept on tiny screens.
        columns = Math.max(1, (this.width - MARGIN * 2 + GAP) / (CELL + GAP));
        rows = Math.max(1, (this.height - GRID_TOP - 30 + GAP) / (CELL + GAP));
        // page survives a resize, so it is clamped to the new page count; page 3 with only 2 pages
        // left becomes 1.
        page = Mth.clamp(page, 0, pages() - 1);
        rebuild();
    }

    /**
     * What may be worn here.
     */
    static List<String> choices() {
        // The order is fixed: the empty entry for no badge comes first, then the crown when the
        // gallery says the signed-in user owns it, then the player's own tags, then the hearts for
        // donors.
        List<String> all = new ArrayList<>();
        all.add("");
        if (GalleryClient.owns(Minecraft.getInstance().getUser().getName())) {
            all.add("crown");
        }
        all.addAll(Flair.ownTags());
        if (CapesConfig.isDonor()) {
            all.addAll(wearable());
        }
        return all;
    }

    private void fill() {
        badges.clear();
        badges.addAll(choices());
    }

    private int perPage() {
        return columns * rows;
    }

    private int pages() {
        // Ceiling division with at least one page: 61 badges at 60 per page gives (61 + 59) / 60 =
        // 2, and an empty list still gives 1.
        return Math.max(1, (badges.size() + perPage() - 1) / perPage());
    }

    private void turn(int pages) {
        // The step is clamped, so pressing < on the first page or > on the last leaves page
        // unchanged.
        page = Mth.clamp(page + pages, 0, pages() - 1);
        rebuild();
    }

    private void rebuild() {
        // Old cells are removed from the screen before new ones are added; otherwise buttons of
        // earlier pages would stay clickable.
        for (Button cell : cells) {
            removeWidget(cell);
        }
        cells.clear();

        // The grid is centred: with 10 columns it is 10 * 26 - 2 = 258 wide, so on a 320 wide
        // screen left = 31.
        int width = columns * (CELL + GAP) - GAP;
        int left = (this.width - width) / 2;
        int first = page * perPage();

        for (int index = first; index < Math.min(badges.size(), first + perPage()); index++) {
            int place = index - first;
            // Cells fill row by row. Place 13 with 10 columns lands in column 3, row 1, at x =
            // left + 78 and y = 56 + 26 = 82.
            int x = left + place % columns * (CELL + GAP);
            int y = GRID_TOP + place / columns * (CELL + GAP);
            String id = badges.get(index);

            Button cell = Button
                .builder(Component.literal(id.isEmpty() ? "-" : ""), button -> {
                    // The click only saves the id. The gold outline follows because
                    // extractRenderState compares each cell with CapesConfig.getBadge() on every
                    // frame.
                    CapesConfig.setBadge(id);
                    rebuild();
                })
                .bounds(x, y, CELL, CELL)
                .build();
            cells.add(addRenderableWidget(cell));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(graphics, this.width, this.height);
        Frame.base(this, () -> super.extractRenderState(graphics, mouseX, mouseY, partialTick));
        ChristmasGui.title(
            graphics, this.font, this.title, this.width / 2, 13, TEXT_WHITE
        );

        graphics.centeredText(
            this.font,
            Lang.text("capesmod.badge.help"),
            this.width / 2,
            30,
            TEXT_GRAY
        );

        // The page label is right aligned so that it ends 4 pixels left of the < arrow; its width
        // is measured on the raw string of the same text.
        graphics.text(
            this.font,
            Lang.text("capesmod.page", page + 1, pages()),
            this.width - MARGIN - 24 - 24 - this.font.width(Lang.raw("capesmod.page", page + 1, pages())),
            14,
            TEXT_GRAY,
            false
        );

        String current = CapesConfig.getBadge();
        int first = page * perPage();
        // Cell i matches badges[first + i] only while cells were built by rebuild() for the
        // current page and list. That is why the refresh callback calls fill() and rebuild()
        // together.
        for (int i = 0; i < cells.size(); i++) {
            Button cell = cells.get(i);
            String id = badges.get(first + i);
            if (!id.isEmpty()) {
                // Icons are drawn after the buttons' render call, so they appear on top of the
                // buttons.
                Icons.badge(graphics, id, cell.getX() + 7, cell.getY() + 7);
            }
            if (id.equals(current)) {
                outline(graphics, cell);
            }
        }
    }

    /**
     * Marks the badge that is chosen right now.
     */
    private void outline(GuiGraphicsExtractor graphics, Button cell) {
        // The outline is one pixel wide and lies just outside the cell. A cell at x covers x to x
        // + 23, and the border runs from x - 1 to x + 24, since fill takes an exclusive right and
        // bottom edge.
        int left = cell.getX() - 1;
        int top = cell.getY() - 1;
        int right = left + CELL + GAP;
        int bottom = top + CELL + GAP;
        int color = 0xFFFFD700;

        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top, left + 1, bottom, color);
        graphics.fill(right - 1, top, right, bottom, color);
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one.
        Minecraft.getInstance().setScreenAndShow(parent);
    }
}
