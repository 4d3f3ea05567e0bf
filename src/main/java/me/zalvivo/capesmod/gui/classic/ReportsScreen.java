/*
 * Shows reports about capes for moderators, or the list of blocked capes, as one row of four cards
 * per page. load asks GalleryClient for the current mode's list, the tick counter repeats that
 * request every RELOAD_TICKS, and rebuildRows remakes the card buttons only when the list has
 * changed. Blocking, after a reason is given in TextPromptScreen, and dismissing take the report
 * off the screen at once through decide and remember its id in handled, so a reload that comes
 * back before the server has caught up does not show it again. Unblocking asks for confirmation
 * and keeps every row button off while the request runs. Each card draws a head, text lines and,
 * when there is room and a texture, a cape preview that all cards turn together.
 */
package me.zalvivo.capesmod.gui.classic;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.cape.CapeManager;
import me.zalvivo.capesmod.cape.SharedCapeTexture;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.EntityPreviewUtil;
import me.zalvivo.capesmod.gui.Heads;
import me.zalvivo.capesmod.sync.GalleryClient;
import me.zalvivo.capesmod.sync.Notices;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class ReportsScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_LIGHT = 0xFFDDDDDD;
    private static final int TEXT_ORANGE = 0xFFFFB347;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;

    private static final int MARGIN = 20;
    private static final int LIST_TOP = 40;
    private static final int COLUMNS = 4;
    private static final int CARD_GAP = 16;
    private static final int BUTTON_H = 20;
    private static final int GRID_BOTTOM_MARGIN = 22;
    private static final int HEAD = 16;

    private static final int RELOAD_TICKS = 200;

    /**
     * day/month/year and 24-hour time, shown in the computer's own time zone
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final Screen parent;

    /**
     * one turn angle shared by all card previews, changed by right-dragging
     */
    private float sharedYaw;

    /**
     * reports still waiting, without any whose id is in handled
     */
    private List<GalleryClient.Report> reports = List.of();
    /**
     * ids of reports decided on this screen, kept out of later loads until the server stops
     * returning them
     */
    private final Set<String> handled = new HashSet<>();
    private List<GalleryClient.BlockedCape> blocked = List.of();
    /**
     * block, dismiss or unblock buttons now on screen, kept so the next rebuild can take them off
     */
    private final List<Button> rowButtons = new ArrayList<>();
    private Button modeButton;
    private boolean showingBlocked;
    private int page;
    /**
     * true while an unblock request is running, and then every row button is turned off
     */
    private boolean busy;
    /**
     * true from the start of a load until its reply comes, so the tick does not start a second one
     */
    private boolean loading;
    /**
     * ticks since the last load started
     */
    private int sinceLoad;

    private String status = "";
    private boolean statusIsGood;

    /**
     * card sizes are worked out in init from the screen size
     */
    private int cardW;
    private int cardH;
    private int previewScale;

    public ReportsScreen(Screen parent) {
        super(Lang.text("capesmod.reports.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
                .bounds(MARGIN, 8, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(width - MARGIN - 44, 8, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(width - MARGIN - 20, 8, 20, 20).build());

        modeButton = addRenderableWidget(Button.builder(modeLabel(), b -> {
            showingBlocked = !showingBlocked;
            // back to the first page, since the other list may have fewer pages
            page = 0;
            modeButton.setMessage(modeLabel());
            // rebuilds from the list already held for the new mode, then load fetches a fresh one
            rebuildRows();
            load();
        }).bounds(width - MARGIN - 44 - 4 - 90, 8, 90, 20).build());

        // four columns share the width left after the margins and three gaps, e.g. width 480 gives
        // (480 - 40 - 48) / 4 = 98
        cardW = (width - MARGIN * 2 - CARD_GAP * (COLUMNS - 1)) / COLUMNS;
        // a card fills the height down to the bottom margin but is never under 150, e.g. height
        // 300 gives 238
        cardH = Math.max(150, height - GRID_BOTTOM_MARGIN - LIST_TOP);
        // with cardH 238 this gives (int) (158 * 0.30) = 47, and a short card still uses at least
        // 110 * 0.30 = 33
        previewScale = (int) (Math.max(110, cardH - 80) * 0.30f);

        rebuildRows();
        load();
    }

    private Component modeLabel() {
        return Lang.text(showingBlocked ? "capesmod.reports.show_reports" : "capesmod.reports.show_blocked");
    }

    @Override
    public void tick() {
        super.tick();
        // at the usual 20 ticks a second this reloads about every ten seconds, but never while a
        // load is still waiting
        if (++sinceLoad >= RELOAD_TICKS && !loading) load();
    }

    private void load() {
        // sinceLoad is reset here as well, so a load from a button also pushes back the next timed
        // one
        loading = true;
        sinceLoad = 0;
        if (showingBlocked) {
            GalleryClient.blockedCapes(list -> {
                loading = false;
                // a null list is taken as refused, and the list already held stays on screen
                if (list == null) {
                    say(Lang.raw("capesmod.moderation.refused"), false);
                    return;
                }
                boolean changed = !list.equals(blocked);
                blocked = list;
                // buttons are only remade when the list differs, so a timed reload does not redo
                // them for nothing
                if (changed) rebuildRows();
            });
            return;
        }
        GalleryClient.reports(list -> {
            loading = false;
            if (list == null) {
                say(Lang.raw("capesmod.moderation.refused"), false);
                return;
            }
            List<GalleryClient.Report> pending = new ArrayList<>();
            Set<String> kept = new HashSet<>();
            for (GalleryClient.Report report : list) {
                // ids the server still returns are kept in handled, and their reports stay hidden
                if (handled.contains(report.id())) {
                    kept.add(report.id());
                    continue;
                }
                pending.add(report);
            }
            // ids the server no longer returns are dropped, so handled does not grow forever
            handled.retainAll(kept);
            boolean changed = !pending.equals(reports);
            reports = pending;
            if (changed) rebuildRows();
        });
    }

    private int count() {
        return showingBlocked ? blocked.size() : reports.size();
    }

    private int rows() {
        // one row per page, so a page holds as many cards as there are columns
        return COLUMNS;
    }

    private int pages() {
        // rounds up: 9 cards at 4 a page gives (9 + 3) / 4 = 3 pages, and none still gives 1
        return Math.max(1, (count() + rows() - 1) / rows());
    }

    private void changePage(int delta) {
        page = Mth.clamp(page + delta, 0, pages() - 1);
        rebuildRows();
    }

    private int pageStart() {
        // clamped here because a reload or a decision can shrink the list below the current page
        page = Mth.clamp(page, 0, pages() - 1);
        return Math.min(page * rows(), count());
    }

    private List<GalleryClient.Report> pageReports() {
        int first = pageStart();
        // the end is capped at the list size, so the last page may hold fewer than four cards
        return reports.subList(first, Math.min(reports.size(), first + rows()));
    }

    private List<GalleryClient.BlockedCape> pageBlocked() {
        int first = pageStart();
        return blocked.subList(first, Math.min(blocked.size(), first + rows()));
    }

    private int cardX(int column) {
        return MARGIN + column * (cardW + CARD_GAP);
    }

    private int buttonY() {
        // buttons sit along the bottom edge of the cards
        return LIST_TOP + cardH - BUTTON_H;
    }

    private void rebuildRows() {
        for (Button b : rowButtons) removeWidget(b);
        rowButtons.clear();

        int y = buttonY();
        if (showingBlocked) {
            List<GalleryClient.BlockedCape> shown = pageBlocked();
            for (int i = 0; i < shown.size(); i++) {
                GalleryClient.BlockedCape row = shown.get(i);
                // the unblock button is at most 110 wide and is centred in its card
                int w = Math.min(cardW - 8, 110);
                Button unblock = Button.builder(Lang.text("capesmod.reports.unblock"),
                        b -> askToUnblock(row))
                        .bounds(cardX(i) + (cardW - w) / 2, y, w, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text("capesmod.reports.unblock_tooltip"))).build();
                unblock.active = !busy;
                rowButtons.add(addRenderableWidget(unblock));
            }
            return;
        }
        List<GalleryClient.Report> shown = pageReports();
        for (int i = 0; i < shown.size(); i++) {
            GalleryClient.Report row = shown.get(i);
            int w = Math.min(cardW - 8, 140);
            // block and dismiss split the width with a 4-pixel gap, e.g. w 90 gives two buttons of
            // 43
            int half = (w - 4) / 2;
            int left = cardX(i) + (cardW - w) / 2;

            Button block = Button.builder(
                    Lang.text("capesmod.reports.block").copy().withStyle(ChatFormatting.RED),
                    b -> askWhy(row))
                    .bounds(left, y, half, BUTTON_H)
                    .tooltip(Tooltip.create(Lang.text("capesmod.reports.block_tooltip"))).build();
            Button dismiss = Button.builder(Lang.text("capesmod.reports.dismiss"), b -> dismiss(row))
                    .bounds(left + half + 4, y, half, BUTTON_H)
                    .tooltip(Tooltip.create(Lang.text("capesmod.reports.dismiss_tooltip"))).build();
            block.active = !busy;
            dismiss.active = !busy;
            rowButtons.add(addRenderableWidget(block));
            rowButtons.add(addRenderableWidget(dismiss));
        }
    }

    private void askWhy(GalleryClient.Report row) {
        // no prompt while an unblock is running
        if (busy) return;
        minecraft.setScreenAndShow(new TextPromptScreen(this,
                Lang.text("capesmod.reports.reason.title", row.target()),
                "capesmod.reports.reason.help",
                "capesmod.blacklist.reason_hint",
                "capesmod.reports.block", 120,
                why -> decide(row, true, why)));
    }

    private void dismiss(GalleryClient.Report row) {
        // dismissing needs no reason, so the reason is sent empty
        decide(row, false, "");
    }

    private void decide(GalleryClient.Report row, boolean accept, String why) {
        // the report leaves the screen before the server answers, and handled stops a reload from
        // bringing it back meanwhile
        handled.add(row.id());
        List<GalleryClient.Report> kept = new ArrayList<>(reports);
        kept.remove(row);
        reports = kept;
        // keeps the page in range after the removal, e.g. 5 reports with one on page 2 leave 4,
        // one page, and page goes back to 0
        page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
        rebuildRows();

        GalleryClient.decideReport(row.id(), accept, why, result -> {
            if ("ok".equals(result)) {
                say(accept
                        ? Lang.raw("capesmod.reports.blocked_done", row.target())
                        : Lang.raw("capesmod.reports.dismissed_done", row.target()), true);
            } else {
                // on failure the id is freed so the next load shows the report again
                handled.remove(row.id());
                // this one error string gets its own message, and any other failure gets the
                // general refused text
                String text = "error:reason required".equals(result)
                        ? Lang.raw("capesmod.reports.reason_required")
                        : Lang.raw("capesmod.moderation.refused");
                say(text, false);
            }
            // reloads after every answer, so the list matches the server
            load();
        });
    }

    private void askToUnblock(GalleryClient.BlockedCape row) {
        minecraft.setScreenAndShow(new ConfirmScreen(yes -> {
            // this screen comes back first, for either answer, before any unblock starts
            minecraft.setScreenAndShow(this);
            if (yes) unblock(row);
        }, Lang.text("capesmod.reports.unblock.title"),
                Lang.text("capesmod.reports.unblock.body", capeLabel(row.kind(), row.capeId()))));
    }

    private void unblock(GalleryClient.BlockedCape row) {
        busy = true;
        // rebuild so the row buttons show as off while busy
        rebuildRows();
        GalleryClient.unblockCape(row.key(), result -> {
            busy = false;
            if ("ok".equals(result)) {
                // on success the old message is cleared and the list is reloaded
                status = "";
                load();
            } else {
                say(Lang.raw("capesmod.moderation.refused"), false);
            }
            // rebuild again so the buttons turn back on
            rebuildRows();
        });
    }

    private void say(String message, boolean good) {
        status = message;
        statusIsGood = good;
    }

    private static String capeLabel(String kind, String capeId) {
        return Notices.capeLabel(kind, capeId);
    }

    /**
     * only CUSTOM and OPTIFINE capes get a texture, and any other kind gives null and so no
     * preview
     */
    private static Identifier capeTexture(String kind, String capeId) {
        return switch (kind) {
            case "CUSTOM" -> SharedCapeTexture.getOrRequestForReview(capeId);
            case "OPTIFINE" -> CapeManager.cachedOptifineCape(capeId, true);
            default -> null;
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(gui, width, height);

        ChristmasGui.title(gui, font,
                Lang.text(showingBlocked ? "capesmod.reports.blocked_title" : "capesmod.reports.title_count",
                        count()),
                width / 2 - 40, 13, TEXT_WHITE);

        String pageText = Lang.raw("capesmod.page", page + 1, pages());
        gui.text(font, Component.literal(pageText),
                width - MARGIN - 44 - 4 - 90 - 6 - font.width(pageText), 14, TEXT_GRAY, false);

        // while a load runs the empty text says loading, and after that it says the list is empty
        if (count() == 0) {
            gui.centeredText(font, Lang.text(loading
                            ? "capesmod.moderation.loading"
                            : showingBlocked ? "capesmod.reports.blocked_empty" : "capesmod.reports.empty"),
                    width / 2, 80, TEXT_GRAY);
        }

        LocalPlayer face = Minecraft.getInstance().player;

        if (showingBlocked) {
            List<GalleryClient.BlockedCape> shown = pageBlocked();
            for (int i = 0; i < shown.size(); i++) {
                GalleryClient.BlockedCape row = shown.get(i);
                // a blocked cape with no player name is shown by its cape label
                String who = row.target().isEmpty() ? capeLabel(row.kind(), row.capeId()) : row.target();
                int y = card(gui, i, null, row.target(), who);
                // the turned-down line uses the first text slot, and y then moves on whether or
                // not it was drawn
                if (row.rejected()) line(gui, i, y, Lang.raw("capesmod.reports.turned_down"), TEXT_ORANGE);
                y += 10;
                line(gui, i, y, WHEN.format(Instant.ofEpochMilli(row.at()))
                        + (row.by().isEmpty() ? "" : "  -  " + Lang.raw("capesmod.card.by", row.by())), TEXT_GRAY);
                y += 10;
                line(gui, i, y, capeLabel(row.kind(), row.capeId()), TEXT_LIGHT);
                y += 10;
                line(gui, i, y, row.reason(), TEXT_RED);
                preview(gui, face, i, y + 12, capeTexture(row.kind(), row.capeId()), row.capeId());
            }
        } else {
            List<GalleryClient.Report> shown = pageReports();
            for (int i = 0; i < shown.size(); i++) {
                GalleryClient.Report row = shown.get(i);
                // a head is looked up by id only when the report has one, otherwise Heads gets
                // null with the name
                int y = card(gui, i, row.targetId().isEmpty() ? null : row.targetId(),
                        row.target(), row.target());
                line(gui, i, y, WHEN.format(Instant.ofEpochMilli(row.at())), TEXT_GRAY);
                y += 10;
                line(gui, i, y, Lang.raw("capesmod.reports.by", row.reporter()), TEXT_GRAY);
                y += 10;
                line(gui, i, y, Lang.raw("capesmod.reports.wearing", capeLabel(row.kind(), row.capeId())), TEXT_LIGHT);
                y += 10;
                // the reason line only takes a slot when there is one, which moves the lines below
                // it down
                if (!row.why().isEmpty()) {
                    line(gui, i, y, row.why(), TEXT_ORANGE);
                    y += 10;
                }
                if ("CUSTOM".equals(row.kind())) line(gui, i, y, row.capeId().toLowerCase(Locale.ROOT), TEXT_GRAY);
                // the preview starts 12 pixels under the last text line, so cards with more text
                // get a shorter preview
                preview(gui, face, i, y + 12, capeTexture(row.kind(), row.capeId()), row.capeId());
            }
        }

        if (!status.isEmpty()) {
            gui.centeredText(font, Component.literal(status), width / 2, height - 14,
                    statusIsGood ? TEXT_GREEN : TEXT_RED);
        }

        super.extractRenderState(gui, mouseX, mouseY, partialTick);
    }

    private int card(GuiGraphicsExtractor gui, int column, String playerId, String target, String who) {
        int x0 = cardX(column);
        int centre = x0 + cardW / 2;
        Heads.draw(gui, playerId, target, centre - HEAD / 2, LIST_TOP + 2, HEAD);
        gui.centeredText(font, Component.literal(font.plainSubstrByWidth(who, cardW - 8)), centre, LIST_TOP + 22, TEXT_WHITE);
        // y for the first text line, under the head at LIST_TOP + 2 and the name at LIST_TOP + 22
        return LIST_TOP + 34;
    }

    private void line(GuiGraphicsExtractor gui, int column, int y, String text, int color) {
        // empty text draws nothing, so callers can pass blank fields
        if (text.isEmpty()) return;
        // cut to the card width less 8, so long text does not run into the next card
        String shortened = font.plainSubstrByWidth(text, cardW - 8);
        gui.centeredText(font, Component.literal(shortened), cardX(column) + cardW / 2, y, color);
    }

    private void preview(GuiGraphicsExtractor gui, LocalPlayer player, int column, int top,
                         Identifier texture, String capeId) {
        // the preview draws the local player, so without one nothing is drawn
        if (player == null) return;
        int x0 = cardX(column);
        int y1 = buttonY() - 4;
        // the preview ends 4 pixels above the buttons and is skipped when less than 40 pixels tall
        if (y1 - top < 40) return;

        if (texture == null) {
            // with no texture, only a cape that SharedCapeTexture says was blocked gets a dark box
            // and a note, and any other case leaves the space empty
            if (SharedCapeTexture.wasBlocked(capeId)) {
                gui.fill(x0, top, x0 + cardW, y1, 0x66000000);
                gui.centeredText(font, Lang.text("capesmod.reports.not_drawn"),
                        x0 + cardW / 2, top + (y1 - top) / 2 - 4, TEXT_ORANGE);
            }
            return;
        }
        gui.fill(x0, top, x0 + cardW, y1, 0x66000000);
        EntityPreviewUtil.render(gui, player, x0, top, x0 + cardW, y1,
                sharedYaw, 0.0f, previewScale, texture, null, false, true, false, 0.0f);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // right-drag below the title turns every preview by 0.6 of the sideways drag, and other
        // drags go to the normal handling
        if (event.button() == 1 && event.y() >= LIST_TOP) {
            sharedYaw += (float) dragX * 0.6f;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void onClose() {
        // back to the screen this one was opened from
        minecraft.setScreenAndShow(parent);
    }
}
