/*
 * A screen that lists blocked accounts from GalleryClient, pages them to fit the window, blocks a
 * typed name and unblocks a listed entry. init builds the header buttons, the name box and the
 * block button, then builds row buttons for whatever entries are held and starts a load; tick
 * starts a new load every RELOAD_TICKS ticks unless one is still out. Blocking goes from the name
 * box through a TextPromptScreen for the reason to GalleryClient.bar. Unblocking goes from a row's
 * X button through a ConfirmScreen to GalleryClient.unbar. Both set busy and reload when the
 * answer is "ok". Rendering and the row buttons read the same entries and page, so rebuildRows
 * must run whenever either changes.
 */
package me.zalvivo.capesmod.gui.classic;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.Heads;
import me.zalvivo.capesmod.sync.GalleryClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The blocked accounts: add one by name, lift one by its id. */
public class BlacklistScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_LIGHT = 0xFFDDDDDD;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;

    private static final int MARGIN = 20;
    private static final int LIST_TOP = 64;
    private static final int ROW_H = 28;
    private static final int HEAD = 20;
    /** The list reloads in the background, so changes made elsewhere show up. */
    private static final int RELOAD_TICKS = 200;

    /**
     * Formats each entry's epoch-millisecond time in the system time zone, for example as
     * 05/03/2024 14:07.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final Screen parent;
    /** Empty until the first load answers; a failed load keeps whatever was already shown. */
    private List<GalleryClient.Barred> entries = List.of();
    /**
     * Holds one X button for each row on the current page, so rebuildRows can remove the old ones
     * and unblock can disable them all at once.
     */
    private final List<Button> rowButtons = new ArrayList<>();

    private EditBox nameBox;
    private Button blockButton;
    private int page;

    /** One action at a time. */
    private boolean busy;
    /** At most one background reload in the air. */
    private boolean loading;
    /**
     * Counts ticks since the last load started; load resets it to zero.
     */
    private int sinceLoad;
    private String status = "";
    private boolean statusIsGood;

    public BlacklistScreen(Screen parent) {
        super(Lang.text("capesmod.blacklist.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
                .bounds(MARGIN, 8, 20, 20).build());

        // Page arrows sit 24 px apart at the right edge; the page label is drawn 50 px left of the
        // margin so it clears both arrows.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(width - MARGIN - 20 - 24, 8, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(width - MARGIN - 20, 8, 20, 20).build());

        int centerX = width / 2;
        int boxWidth = 140;
        // Centres the box, a 4 px gap and the 56 px button as one group: with width 400, boxLeft
        // is 200 - 100 = 100 and the button spans 244 to 300.
        int boxLeft = centerX - (boxWidth + 4 + 56) / 2;
        nameBox = new EditBox(font, boxLeft, 34, boxWidth, 20, Lang.text("capesmod.blacklist.name_hint"));
        nameBox.setMaxLength(16);
        nameBox.setHint(Lang.text("capesmod.blacklist.name_hint"));
        // Runs on every edit, so the block button is live only while nothing is busy and the
        // trimmed name is non-empty.
        nameBox.setResponder(v -> blockButton.active = !busy && !v.trim().isEmpty());
        addRenderableWidget(nameBox);

        blockButton = addRenderableWidget(Button.builder(Lang.text("capesmod.blacklist.block"),
                        b -> askWhy())
                .bounds(boxLeft + boxWidth + 4, 34, 56, 20).build());
        // Starts disabled because the box starts empty.
        blockButton.active = false;

        // Builds buttons for any entries already held, so they appear before the load answers.
        rebuildRows();
        load();
    }

    @Override
    public void tick() {
        super.tick();
        // The loading flag keeps requests from overlapping. If a load takes longer than
        // RELOAD_TICKS, the next one starts on the first tick after it answers.
        if (++sinceLoad >= RELOAD_TICKS && !loading) load();
    }

    private void load() {
        loading = true;
        sinceLoad = 0;
        GalleryClient.blacklist(list -> {
            loading = false;
            // A null list means the request was refused or failed; the entries already shown are
            // kept.
            if (list == null) {
                say(Lang.raw("capesmod.moderation.refused"), false);
                return;
            }
            // Compares before replacing so an unchanged poll does not recreate the row buttons
            // every RELOAD_TICKS.
            boolean changed = !list.equals(entries);
            entries = list;
            // Pulls the page back when the list shrinks: on page index 2 of 3, a list that now
            // fills one page moves to page 0.
            page = Mth.clamp(page, 0, pages() - 1);
            if (changed) rebuildRows();
        });
    }

    /** Asks for the reason that goes with the block, then blocks. */
    private void askWhy() {
        String name = nameBox.getValue().trim();
        // Re-checks the guard because a stale click or a box holding only spaces can still arrive
        // here.
        if (name.isEmpty() || busy) return;
        minecraft.setScreenAndShow(new TextPromptScreen(this,
                Lang.text("capesmod.blacklist.reason.title", name),
                "capesmod.blacklist.reason.help", "capesmod.blacklist.reason_hint",
                "capesmod.blacklist.block", 120, why -> block(name, why)));
    }

    private void block(String name, String reason) {
        busy = true;
        blockButton.active = false;
        GalleryClient.bar(name, reason, result -> {
            busy = false;
            // Only the exact string "ok" counts as success. The box is cleared, and the list
            // reloads to show the new entry.
            if ("ok".equals(result)) {
                nameBox.setValue("");
                load();
                say(Lang.raw("capesmod.blacklist.done", name), true);
            } else {
                // Re-enables blocking only if the box still holds a name.
                blockButton.active = !nameBox.getValue().trim().isEmpty();
                // Maps known server error codes to specific messages; any other result gets the
                // generic refusal.
                say(switch (result) {
                    case "error:no-such-account" -> Lang.raw("capesmod.blacklist.no_account", name);
                    case "error:protected" -> Lang.raw("capesmod.blacklist.protected");
                    default -> Lang.raw("capesmod.moderation.refused");
                }, false);
            }
        });
    }

    private void askToUnblock(GalleryClient.Barred entry) {
        // Whatever the answer, this screen is shown again first; the unblock request starts only
        // on yes.
        minecraft.setScreenAndShow(new ConfirmScreen(yes -> {
            minecraft.setScreenAndShow(this);
            if (yes) unblock(entry);
        }, Lang.text("capesmod.blacklist.unblock.title", entry.name()),
                Lang.text("capesmod.blacklist.unblock.body")));
    }

    private void unblock(GalleryClient.Barred entry) {
        busy = true;
        // Every row button is disabled while the request is out. On success, the reload rebuilds
        // them active if the list changed.
        setRowButtonsActive(false);
        GalleryClient.unbar(entry.id(), entry.name(), result -> {
            busy = false;
            if ("ok".equals(result)) {
                status = "";
                load();
            } else {
                say(Lang.raw("capesmod.moderation.refused"), false);
                setRowButtonsActive(true);
            }
        });
    }

    private void say(String message, boolean good) {
        status = message;
        statusIsGood = good;
    }

    private void setRowButtonsActive(boolean active) {
        for (Button button : rowButtons) button.active = active;
    }

    // Paging: the list is managed with < / > at the top, so it does not run off the bottom.

    private int rows() {
        // Fits rows between LIST_TOP and 18 px kept for the status line: height 240 gives (240 -
        // 64 - 18) / 28 = 5 rows, with a floor of 1.
        return Math.max(1, (height - LIST_TOP - 18) / ROW_H);
    }

    private int pages() {
        // Ceiling division with a floor of 1: 11 entries at 5 rows gives (11 + 4) / 5 = 3 pages,
        // and an empty list still has 1 page.
        return Math.max(1, (entries.size() + rows() - 1) / rows());
    }

    private void changePage(int delta) {
        page = Mth.clamp(page + delta, 0, pages() - 1);
        rebuildRows();
    }

    private List<GalleryClient.Barred> pageEntries() {
        // Clamping start to the size keeps subList from throwing when page points past the end,
        // and returns an empty list instead.
        int start = Math.min(page * rows(), entries.size());
        return entries.subList(start, Math.min(entries.size(), start + rows()));
    }

    private void rebuildRows() {
        // Old buttons must leave the widget list before new ones are added, or buttons for entries
        // no longer shown would stay clickable.
        for (Button button : rowButtons) removeWidget(button);
        rowButtons.clear();

        int y = LIST_TOP;
        for (GalleryClient.Barred entry : pageEntries()) {
            // Each X button captures its own entry, and its y + 3 offset lines it up with the 20
            // px head drawn on the same row.
            rowButtons.add(addRenderableWidget(Button.builder(Component.literal("X"),
                            b -> askToUnblock(entry))
                    .bounds(width - MARGIN - 20, y + 3, 20, 20)
                    .tooltip(Tooltip.create(Lang.text("capesmod.blacklist.unblock.tooltip")))
                    .build()));
            y += ROW_H;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        ChristmasGui.backdrop(graphics, width, height);

        ChristmasGui.title(graphics, font, title, width / 2, 13, TEXT_WHITE);

        // Shows the page one-based, for example "1" of "3" for page index 0.
        String pageLabel = Lang.raw("capesmod.page", page + 1, pages());
        graphics.text(font, Component.literal(pageLabel),
                width - MARGIN - 50 - font.width(pageLabel), 14, TEXT_GRAY, false);

        List<GalleryClient.Barred> shown = pageEntries();
        if (shown.isEmpty()) {
            // An empty page shows the loading text while a load is out, and the empty text
            // otherwise.
            graphics.centeredText(font, Lang.text(loading ? "capesmod.moderation.loading"
                            : "capesmod.blacklist.empty"),
                    width / 2, LIST_TOP + 20, TEXT_GRAY);
        }

        int textLeft = MARGIN + HEAD + 8;
        // The reason is cut to this width, leaving 26 px at the right for the X button.
        int textWidth = width - MARGIN - 26 - textLeft;
        int y = LIST_TOP;
        for (GalleryClient.Barred entry : shown) {
            Heads.draw(graphics, entry.id(), entry.name(), MARGIN, y + 3, HEAD);

            graphics.text(font, Component.literal(entry.name()), textLeft, y + 2, TEXT_WHITE, false);
            // The time and author are drawn in gray right after the name; the author part is left
            // out when by is empty.
            String detail = "  " + WHEN.format(Instant.ofEpochMilli(entry.at()))
                    + (entry.by().isEmpty() ? "" : "  -  " + Lang.raw("capesmod.card.by", entry.by()));
            graphics.text(font, Component.literal(detail),
                    textLeft + font.width(entry.name()), y + 2, TEXT_GRAY, false);
            graphics.text(font, Component.literal(font.plainSubstrByWidth(entry.reason(), textWidth)),
                    textLeft, y + 14, TEXT_LIGHT, false);

            y += ROW_H;
        }

        if (!status.isEmpty()) {
            graphics.centeredText(font, Component.literal(status), width / 2, height - 14,
                    statusIsGood ? TEXT_GREEN : TEXT_RED);
        }

        // Widgets are drawn last, on top of the backdrop and the rows.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
