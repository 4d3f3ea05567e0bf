/*
 * Lets a moderator see, add and lift bars on players, talking to the gallery through
 * GalleryClient. init builds the back button, the name field with its block button and the row
 * buttons, then starts a load. tick reloads the list every ten seconds while no load is pending.
 * Blocking goes through a reason prompt and unblocking through a confirm screen; each one calls
 * the server and reports the outcome in a status line. While busy is set, the block button stays
 * off, and rows are paged to fit the frame's height.
 */
package me.zalvivo.capesmod.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Pager;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.GalleryClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The moderator's list of barred players, with a field to bar another
 * one and a button per row to lift a bar.
 */
public class BlacklistScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_LIGHT = 0xFFDDDDDD;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;

    /**
     * LIST_TOP is the y of the first row, each row takes ROW_H pixels, and HEAD is the size of the
     * player head drawn on a row.
     */
    private static final int MARGIN = 20;
    private static final int LIST_TOP = 64;
    private static final int ROW_H = 28;
    private static final int HEAD = 20;

    /**
     * How often, in ticks, the list is read again.
     */
    private static final int RELOAD_TICKS = 20 * 10;

    /**
     * Times are formatted in the system's default time zone, with the day first and a 24-hour
     * clock.
     */
    private static final DateTimeFormatter WHEN =
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final Screen parent;

    /**
     * Replaced as a whole by each load and never edited in place. It starts empty so that paging
     * and rendering work before the first reply.
     */
    private List<GalleryClient.Barred> entries = List.of();

    private final List<Button> rowButtons = new ArrayList<>();

    private EditBox nameBox;
    private Button blockButton;

    private int page = 0;

    /**
     * busy is true while a bar or unbar request is in flight, and loading while a list request is;
     * sinceLoad counts ticks since the last load began.
     */
    private boolean busy;
    private boolean loading;
    private int sinceLoad;
    private String status = "";
    private boolean statusIsGood;

    public BlacklistScreen(Screen parent) {
        super(Lang.text("capesmod.blacklist.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button
            .builder(Component.literal("<"), button -> onClose())
            .bounds(MARGIN, 8, 20, 20)
            .build());

        // The field and the 56 pixel block button form a 200 pixel row centred on the screen, but
        // the row never starts left of x = 80, which keeps it clear of the back button.
        int left = Math.max(80, width / 2 - 100);
        nameBox = new EditBox(font, left, 30, 140, 18, Lang.text("capesmod.blacklist.name_hint"));
        nameBox.setMaxLength(16);
        nameBox.setHint(Lang.text("capesmod.blacklist.name_hint"));
        // The block button is enabled only while the name has non-blank text and no request is
        // running.
        nameBox.setResponder(value -> blockButton.active = !busy && !value.trim().isEmpty());
        addRenderableWidget(nameBox);

        blockButton = addRenderableWidget(Button
            .builder(Lang.text("capesmod.blacklist.block"), button -> askWhy())
            .bounds(left + 144, 30, 56, 18)
            .build());
        // Starts disabled because the field starts empty.
        blockButton.active = false;

        // The admin back button is added only when Frame reports this screen as framed.
        if (Frame.framed(this)) {
            addRenderableWidget(Frame.adminBack(parent, 0));
        }

        // Rows are built from the current, possibly empty, list first, so the pager buttons exist
        // before the reply arrives.
        rebuildRows();
        load();
    }

    @Override
    public void tick() {
        super.tick();
        // 200 ticks is ten seconds at the game's 20 ticks per second. The counter is reset in
        // load(), so the period counts from when a request starts, and no new request starts while
        // one is pending.
        if (++sinceLoad >= RELOAD_TICKS && !loading) {
            load();
        }
    }

    private void load() {
        loading = true;
        sinceLoad = 0;
        GalleryClient.blacklist(list -> {
            loading = false;
            // A null list means the server refused, and the old entries stay on screen.
            if (list == null) {
                say(Lang.raw("capesmod.moderation.refused"), false);
                return;
            }
            // Row buttons are recreated only when the list really changed, so an unchanged reload
            // leaves them in place.
            boolean changed = !list.equals(entries);
            entries = list;
            // If the list shrank, the page is pulled back; page 2 of 3 becomes page 0 when only
            // one page is left.
            page = Mth.clamp(page, 0, pages() - 1);
            if (changed) {
                rebuildRows();
            }
        });
    }

    private void askWhy() {
        String who = nameBox.getValue().trim();
        // Guards against a click that slips past the disabled button, such as a blank name or a
        // request that is already running.
        if (who.isEmpty() || busy) {
            return;
        }
        // The name is trimmed and captured here, so later edits to the field do not change who
        // block() bars once the prompt returns its text.
        minecraft.setScreenAndShow(new TextPromptScreen(
            this,
            Lang.text("capesmod.blacklist.reason.title", who),
            "capesmod.blacklist.reason.help",
            "capesmod.blacklist.reason_hint",
            "capesmod.blacklist.block",
            120,
            reason -> block(who, reason)
        ));
    }

    private void block(String who, String reason) {
        busy = true;
        blockButton.active = false;
        GalleryClient.bar(who, reason, result -> {
            busy = false;
            // On success the field is cleared and the list reloaded so that the new entry appears.
            if ("ok".equals(result)) {
                nameBox.setValue("");
                load();
                say(Lang.raw("capesmod.blacklist.done", who), true);
                return;
            }
            // On failure the button comes back only if the field still holds a name.
            blockButton.active = !nameBox.getValue().trim().isEmpty();
            // Known error codes get their own message, and any other reply falls back to the
            // generic refusal.
            String message = switch (result) {
                case "error:no-such-account" -> Lang.raw("capesmod.blacklist.no_account", who);
                case "error:protected" -> Lang.raw("capesmod.blacklist.protected");
                default -> Lang.raw("capesmod.moderation.refused");
            };
            say(message, false);
        });
    }

    private void askToUnblock(GalleryClient.Barred entry) {
        minecraft.setScreenAndShow(new ConfirmScreen(
            confirmed -> {
                // Back to the list whatever was chosen.
                minecraft.setScreenAndShow(this);
                if (confirmed) {
                    unblock(entry);
                }
            },
            Lang.text("capesmod.blacklist.unblock.title", entry.name()),
            Lang.text("capesmod.blacklist.unblock.body")));
    }

    private void unblock(GalleryClient.Barred entry) {
        busy = true;
        // All row buttons are disabled while the request runs, so no second unbar can start. They
        // are re-enabled here only on failure; on success, the reload that follows rebuilds the
        // rows when the list has changed.
        setRowButtonsActive(false);
        GalleryClient.unbar(entry.id(), entry.name(), result -> {
            busy = false;
            if ("ok".equals(result)) {
                // A successful unbar clears any earlier message instead of showing a new one.
                status = "";
                load();
            } else {
                say(Lang.raw("capesmod.moderation.refused"), false);
                setRowButtonsActive(true);
            }
        });
    }

    private void say(String text, boolean good) {
        status = text;
        statusIsGood = good;
    }

    private void setRowButtonsActive(boolean active) {
        for (Button button : rowButtons) {
            button.active = active;
        }
    }

    private int rows() {
        // Counts the rows that fit in the frame between LIST_TOP and a 40 pixel strip at the
        // bottom for the pager; a box 240 high gives (240 - 64 - 40) / 28 = 4 rows.
        return Math.max(1, (Frame.boxHeight(this) - LIST_TOP - 40) / ROW_H);
    }

    private int pages() {
        // Ceiling division with at least one page: 9 entries at 4 rows give (9 + 3) / 4 = 3 pages.
        return Math.max(1, (entries.size() + rows() - 1) / rows());
    }

    private void changePage(int step) {
        page = Mth.clamp(page + step, 0, pages() - 1);
        rebuildRows();
    }

    private List<GalleryClient.Barred> pageEntries() {
        // start is capped at the list size so that subList never gets a start past its end. With 5
        // entries, page 2 and 4 rows, start = min(8, 5) = 5, which gives an empty page.
        int start = Math.min(page * rows(), entries.size());
        return entries.subList(start, Math.min(entries.size(), start + rows()));
    }

    private void rebuildRows() {
        for (Button button : rowButtons) {
            removeWidget(button);
        }
        rowButtons.clear();

        int spanRight = Frame.boxWidth(this);

        int y = LIST_TOP;
        for (GalleryClient.Barred entry : pageEntries()) {
            // Each X button captures its own entry, so it unbars that player even if the list is
            // reloaded before the click.
            rowButtons.add(addRenderableWidget(Button
                .builder(Component.literal("X"), button -> askToUnblock(entry))
                .bounds(spanRight - MARGIN - 20, y + 3, 20, 20)
                .tooltip(Tooltip.create(Lang.text("capesmod.blacklist.unblock.tooltip")))
                .build()));
            y += ROW_H;
        }

        // The pager's old buttons are removed before it builds new ones for the current page
        // count. The target page it reports is turned into a step for changePage.
        for (Button button : pager.buttons()) {
            removeWidget(button);
        }
        for (Button button : pager.build(
            page, pages(), spanRight / 2, Frame.boxHeight(this) - 28,
            target -> changePage(target - page)
        )) {
            addRenderableWidget(button);
        }
    }

    /**
     * Created with the screen, before init() first calls rebuildRows().
     */
    private final Pager pager = new Pager();

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(graphics, this.width, this.height);
        Ui.header(graphics, "userx", title, Lang.text("capesmod.ui.admin.blocked.text"));

        List<GalleryClient.Barred> shown = pageEntries();
        // An empty page shows loading text while a request is pending and the empty notice
        // otherwise.
        if (shown.isEmpty()) {
            graphics.centeredText(
                font,
                Lang.text(loading ? "capesmod.moderation.loading" : "capesmod.blacklist.empty"),
                width / 2,
                LIST_TOP + 20,
                TEXT_GRAY
            );
        }

        int textLeft = 48;
        int textWidth = width - MARGIN - 26 - textLeft;

        int y = LIST_TOP;
        for (GalleryClient.Barred entry : shown) {
            // Rows are drawn before the widgets, so each X button sits on top of its panel.
            Ui.panel(graphics, 0, y, width - 30, ROW_H - 4, 7, 0xFF16171D, 0x14FFFFFF);
            Heads.draw(graphics, entry.id(), entry.name(), MARGIN, y + 3, HEAD);
            graphics.text(font, Component.literal(entry.name()), textLeft, y + 2, TEXT_WHITE, false);

            // The date and, when known, who set the bar follow the name on the same line.
            String stamp = "  " + WHEN.format(Instant.ofEpochMilli(entry.at()))
                + (entry.by().isEmpty() ? "" : "  -  " + Lang.raw("capesmod.card.by", entry.by()));
            graphics.text(font, Component.literal(stamp), textLeft + font.width(entry.name()), y + 2, TEXT_GRAY, false);

            // The reason is cut to fit the width left of the X button.
            String why = font.plainSubstrByWidth(entry.reason(), textWidth);
            graphics.text(font, Component.literal(why), textLeft, y + 14, TEXT_LIGHT, false);

            y += ROW_H;
        }

        if (!status.isEmpty()) {
            graphics.centeredText(font, Component.literal(status), width / 2, height - 14, statusIsGood ? TEXT_GREEN : TEXT_RED);
        }

        // Widgets are drawn after the rows, and the pager's arrows go over them last.
        Frame.base(this, () -> super.extractRenderState(graphics, mouseX, mouseY, partialTick));
        pager.drawArrows(graphics);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
