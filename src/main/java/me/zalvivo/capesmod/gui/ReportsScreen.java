/*
 * Moderation screen that fetches either the open reports or the blocked capes from GalleryClient
 * and shows one page of four cards, each with a player head, details, a cape preview and action
 * buttons. A mode button switches between the two lists, and the screen re-fetches on a timer
 * counted in tick(). Blocking or dismissing removes a report locally at once and records its id in
 * a set, so that a reload arriving before the server catches up does not bring it back. Unblocking
 * asks for confirmation first and disables the row buttons while the request is in flight.
 * Dragging with the right mouse button turns every preview together.
 */
package me.zalvivo.capesmod.gui;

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
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Pager;
import me.zalvivo.capesmod.gui.ui.Ui;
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

/**
 * The reports queue. Each report can be blocked, with a reason, or dismissed.
 * A second view lists the blocked capes so they can be unblocked again.
 */
public class ReportsScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_LIGHT = 0xFFDDDDDD;
    private static final int TEXT_ORANGE = 0xFFFFB347;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;

    private static final int MARGIN = 20;
    private static final int LIST_TOP = 58;
    private static final int COLUMNS = 4;
    private static final int CARD_GAP = 16;
    private static final int BUTTON_H = 20;
    private static final int GRID_BOTTOM_MARGIN = 44;
    private static final int HEAD = 16;

    /**
     * Number of ticks between automatic reloads, counted in sinceLoad.
     */
    private static final int RELOAD_TICKS = 200;

    /**
     * Formats the epoch-millisecond timestamps of reports and blocks in the machine's own time
     * zone.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
            .withZone(ZoneId.systemDefault());

    private final Screen parent;

    /**
     * One rotation value shared by all previews, changed in mouseDragged.
     */
    private float sharedYaw;

    private List<GalleryClient.Report> reports = List.of();

    /**
     * Ids of reports decided here whose removal the server may not show yet; load() hides them and
     * drops any id the server no longer returns.
     */
    private final Set<String> handled = new HashSet<>();

    private List<GalleryClient.BlockedCape> blocked = List.of();

    private final List<Button> rowButtons = new ArrayList<>();

    private Button modeButton;

    private boolean showingBlocked;

    private int page;

    /**
     * busy disables row buttons during an unblock; loading stops tick() from starting a second
     * fetch.
     */
    private boolean busy;
    private boolean loading;
    private int sinceLoad;

    private String status = "";
    private boolean statusIsGood;

    private int cardW;
    private int cardH;
    private int previewScale;

    public ReportsScreen(Screen parent) {
        super(Lang.text("capesmod.reports.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose()).bounds(MARGIN, 8, 20, 20).build());

        modeButton = addRenderableWidget(Button
                .builder(modeLabel(), b -> {
                    showingBlocked = !showingBlocked;
                    page = 0;
                    modeButton.setMessage(modeLabel());
                    rebuildRows();
                    load();
                })
                .bounds(width - MARGIN - 44 - 4 - 90, 8, 90, 20)
                .build());

        if (Frame.framed(this)) {
            addRenderableWidget(Frame.adminBack(parent, 0));
            modeButton.setX(width - MARGIN - 90);
        }

        // Four equal columns between the margins; for a width of 854 that gives (854 - 40 - 48) /
        // 4 = 191 px per card.
        cardW = (width - MARGIN * 2 - CARD_GAP * (COLUMNS - 1)) / COLUMNS;
        cardH = Math.max(150, height - GRID_BOTTOM_MARGIN - LIST_TOP);

        // For a height of 480, cardH is 480 - 44 - 58 = 378, so the scale is (int) (298 * 0.3) =
        // 89; short screens fall back to a card height of 150 and a scale of 33.
        previewScale = (int) (Math.max(110, cardH - 80) * 0.3F);

        rebuildRows();
        load();
    }

    private Component modeLabel() {
        return Lang.text(showingBlocked ? "capesmod.reports.show_reports" : "capesmod.reports.show_blocked");
    }

    @Override
    public void tick() {
        super.tick();
        // sinceLoad rises every tick, and after 200 ticks a reload starts unless one is still
        // pending.
        if (++sinceLoad >= RELOAD_TICKS && !loading) {
            load();
        }
    }

    private void load() {
        loading = true;
        sinceLoad = 0;
        if (showingBlocked) {
            GalleryClient.blockedCapes(list -> {
                loading = false;
                // A null list means the request failed; the current list stays on screen and a
                // refusal message is shown.
                if (list == null) {
                    say(Lang.raw("capesmod.moderation.refused"), false);
                    return;
                }
                // Buttons are rebuilt only when the fetched list differs, so a reload that changes
                // nothing leaves the widgets alone.
                boolean changed = !list.equals(blocked);
                blocked = list;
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
            List<GalleryClient.Report> visible = new ArrayList<>();
            Set<String> decided = new HashSet<>();
            // Reports already decided here are kept out of view, and their ids go into decided.
            for (GalleryClient.Report r : list) {
                if (handled.contains(r.id())) {
                    decided.add(r.id());
                    continue;
                }
                visible.add(r);
            }
            // Keeping only ids the server still returns stops handled from growing once the server
            // has processed the decisions.
            handled.retainAll(decided);
            boolean changed = !visible.equals(reports);
            reports = visible;
            if (changed) rebuildRows();
        });
    }

    private int count() {
        return showingBlocked ? blocked.size() : reports.size();
    }

    private int rows() {
        // One row of four cards per page; 9 reports give (9 + 3) / 4 = 3 pages, and the third page
        // starts at index 8 and shows one card.
        return COLUMNS;
    }

    private int pages() {
        return Math.max(1, (count() + rows() - 1) / rows());
    }

    private void changePage(int delta) {
        page = Mth.clamp(page + delta, 0, pages() - 1);
        rebuildRows();
    }

    private int pageStart() {
        // Re-clamped here because the list can shrink under the current page after a reload or a
        // decision.
        page = Mth.clamp(page, 0, pages() - 1);
        return Math.min(page * rows(), count());
    }

    private List<GalleryClient.Report> pageReports() {
        int start = pageStart();
        return reports.subList(start, Math.min(reports.size(), start + rows()));
    }

    private List<GalleryClient.BlockedCape> pageBlocked() {
        int start = pageStart();
        return blocked.subList(start, Math.min(blocked.size(), start + rows()));
    }

    private int cardX(int index) {
        return MARGIN + index * (cardW + CARD_GAP);
    }

    private int buttonY() {
        return LIST_TOP + cardH - BUTTON_H;
    }

    private final Pager pager = new Pager();

    private void rebuildRows() {
        for (Button b : rowButtons) removeWidget(b);
        rowButtons.clear();
        // The old pager buttons are removed before the new ones are built; the pager hands back a
        // target page, which is turned into a delta for changePage.
        for (Button b : pager.buttons()) removeWidget(b);
        for (Button b : pager.build(page, pages(), Frame.boxWidth(this) / 2, Frame.boxHeight(this) - 28, t -> changePage(t - page))) addRenderableWidget(b);

        int y = buttonY();

        if (showingBlocked) {
            List<GalleryClient.BlockedCape> page = pageBlocked();
            for (int i = 0; i < page.size(); i++) {
                GalleryClient.BlockedCape cape = page.get(i);
                int w = Math.min(cardW - 8, 110);
                Button unblock = Button
                        .builder(Lang.text("capesmod.reports.unblock"), b -> askToUnblock(cape))
                        .bounds(cardX(i) + (cardW - w) / 2, y, w, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text("capesmod.reports.unblock_tooltip")))
                        .build();
                // While an unblock is pending, every row button is built inactive, and unblock()
                // rebuilds the rows when the request starts and when it ends.
                unblock.active = !busy;
                rowButtons.add(addRenderableWidget(unblock));
            }
            return;
        }

        List<GalleryClient.Report> page = pageReports();
        for (int i = 0; i < page.size(); i++) {
            GalleryClient.Report report = page.get(i);
            int w = Math.min(cardW - 8, 140);
            int half = (w - 4) / 2;
            int x = cardX(i) + (cardW - w) / 2;
            Button block = Button
                    .builder(Lang.text("capesmod.reports.block").copy().withStyle(ChatFormatting.RED), b -> askWhy(report))
                    .bounds(x, y, half, BUTTON_H)
                    .tooltip(Tooltip.create(Lang.text("capesmod.reports.block_tooltip")))
                    .build();
            Button dismiss = Button
                    .builder(Lang.text("capesmod.reports.dismiss"), b -> dismiss(report))
                    .bounds(x + half + 4, y, half, BUTTON_H)
                    .tooltip(Tooltip.create(Lang.text("capesmod.reports.dismiss_tooltip")))
                    .build();
            block.active = !busy;
            dismiss.active = !busy;
            rowButtons.add(addRenderableWidget(block));
            rowButtons.add(addRenderableWidget(dismiss));
        }
    }

    private void askWhy(GalleryClient.Report report) {
        if (busy) return;
        // Opens a reason prompt that returns to this screen; confirming it calls decide with block
        // set to true and the text entered.
        minecraft.setScreenAndShow(new TextPromptScreen(
                this,
                Lang.text("capesmod.reports.reason.title", report.target()),
                "capesmod.reports.reason.help",
                "capesmod.blacklist.reason_hint",
                "capesmod.reports.block",
                120,
                reason -> decide(report, true, reason)
        ));
    }

    private void dismiss(GalleryClient.Report report) {
        decide(report, false, "");
    }

    private void decide(GalleryClient.Report report, boolean block, String reason) {
        // The report is hidden before the request is sent, and the page is re-clamped because the
        // list is now one item shorter.
        handled.add(report.id());
        List<GalleryClient.Report> shown = new ArrayList<>(reports);
        shown.remove(report);
        reports = shown;
        page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
        rebuildRows();

        GalleryClient.decideReport(report.id(), block, reason, result -> {
            if ("ok".equals(result)) {
                say(Lang.raw(block ? "capesmod.reports.blocked_done" : "capesmod.reports.dismissed_done", report.target()), true);
            } else {
                // On failure the id leaves handled, so the load() below shows the report again;
                // the server's "reason required" answer gets its own message.
                handled.remove(report.id());
                say("error:reason required".equals(result)
                        ? Lang.raw("capesmod.reports.reason_required")
                        : Lang.raw("capesmod.moderation.refused"), false);
            }
            // Reloads after every answer, success or not, to pick up the server's view.
            load();
        });
    }

    private void askToUnblock(GalleryClient.BlockedCape cape) {
        minecraft.setScreenAndShow(new ConfirmScreen(yes -> {
            // Returns to this screen first, so any status set by unblock is shown here.
            minecraft.setScreenAndShow(this);
            if (yes) unblock(cape);
        }, Lang.text("capesmod.reports.unblock.title"),
                Lang.text("capesmod.reports.unblock.body", capeLabel(cape.kind(), cape.capeId()))));
    }

    private void unblock(GalleryClient.BlockedCape cape) {
        busy = true;
        rebuildRows();

        GalleryClient.unblockCape(cape.key(), result -> {
            busy = false;
            if ("ok".equals(result)) {
                // Success clears the status instead of announcing anything, and the reload drops
                // the cape from the list.
                status = "";
                load();
            } else {
                say(Lang.raw("capesmod.moderation.refused"), false);
            }
            rebuildRows();
        });
    }

    private void say(String text, boolean good) {
        status = text;
        statusIsGood = good;
    }

    private static String capeLabel(String kind, String id) {
        return Notices.capeLabel(kind, id);
    }

    private static Identifier capeTexture(String kind, String capeId) {
        // Only CUSTOM and OPTIFINE capes have a texture lookup; any other kind gives null, and
        // preview then draws nothing.
        return switch (kind) {
            case "CUSTOM" -> SharedCapeTexture.getOrRequestForReview(capeId);
            case "OPTIFINE" -> CapeManager.cachedOptifineCape(capeId, true);
            default -> null;
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(g, width, height);
        Ui.header(g, "flag", Lang.text(showingBlocked ? "capesmod.reports.blocked_title" : "capesmod.reports.title_count", count()), Lang.text("capesmod.ui.admin.reports.text"));

        if (count() == 0) {
            g.centeredText(font, Lang.text(loading ? "capesmod.moderation.loading"
                    : showingBlocked ? "capesmod.reports.blocked_empty"
                    : "capesmod.reports.empty"), width / 2, LIST_TOP + 40, TEXT_GRAY);
        }

        LocalPlayer player = Minecraft.getInstance().player;

        if (showingBlocked) {
            List<GalleryClient.BlockedCape> page = pageBlocked();
            for (int i = 0; i < page.size(); i++) {
                GalleryClient.BlockedCape cape = page.get(i);

                // Blocked capes with no target player use the cape label as the heading, and their
                // head is drawn without a uuid.
                String who = cape.target().isEmpty() ? capeLabel(cape.kind(), cape.capeId()) : cape.target();
                int y = card(g, i, null, cape.target(), who);

                // line() returns y unchanged, so the caller adds the 10 px line step itself.
                if (cape.rejected()) y = line(g, i, y, Lang.raw("capesmod.reports.turned_down"), TEXT_ORANGE);

                // The date and the name of who blocked it share one line; the "by" part is left
                // out when that name is empty.
                y = line(g, i, y + 10, WHEN.format(Instant.ofEpochMilli(cape.at()))
                        + (cape.by().isEmpty() ? "" : "  -  " + Lang.raw("capesmod.card.by", cape.by())), TEXT_GRAY);

                y = line(g, i, y + 10, capeLabel(cape.kind(), cape.capeId()), TEXT_LIGHT);
                y = line(g, i, y + 10, cape.reason(), TEXT_RED);

                preview(g, player, i, y + 12, capeTexture(cape.kind(), cape.capeId()), cape.capeId());
            }
        } else {
            List<GalleryClient.Report> page = pageReports();
            for (int i = 0; i < page.size(); i++) {
                GalleryClient.Report report = page.get(i);

                int y = card(g, i, report.targetId().isEmpty() ? null : report.targetId(), report.target(), report.target());

                line(g, i, y, WHEN.format(Instant.ofEpochMilli(report.at())), TEXT_GRAY);
                y += 10;
                line(g, i, y, Lang.raw("capesmod.reports.by", report.reporter()), TEXT_GRAY);
                y += 10;
                line(g, i, y, Lang.raw("capesmod.reports.wearing", capeLabel(report.kind(), report.capeId())), TEXT_LIGHT);
                y += 10;
                if (!report.why().isEmpty()) {
                    line(g, i, y, report.why(), TEXT_ORANGE);
                    y += 10;
                }
                // Only custom capes show their id, in lowercase, under the details.
                if ("CUSTOM".equals(report.kind())) line(g, i, y, report.capeId().toLowerCase(Locale.ROOT), TEXT_GRAY);

                preview(g, player, i, y + 12, capeTexture(report.kind(), report.capeId()), report.capeId());
            }
        }

        if (!status.isEmpty()) {
            g.centeredText(font, Component.literal(status), width / 2, height - 14, statusIsGood ? TEXT_GREEN : TEXT_RED);
        }

        Frame.base(this, () -> super.extractRenderState(g, mouseX, mouseY, partialTick));
        pager.drawArrows(g);
    }

    private int card(GuiGraphicsExtractor g, int index, String uuid, String name, String heading) {
        int cx = cardX(index) + cardW / 2;
        Heads.draw(g, uuid, name, cx - HEAD / 2, LIST_TOP + 2, HEAD);
        g.centeredText(font, Component.literal(font.plainSubstrByWidth(heading, cardW - 8)), cx, LIST_TOP + HEAD + 6, TEXT_WHITE);
        // The y just below the heading: LIST_TOP + 16 + 6 + 12, which is 92.
        return LIST_TOP + HEAD + 6 + 12;
    }

    private int line(GuiGraphicsExtractor g, int index, int y, String text, int color) {
        // Empty text draws nothing; the text is cut to fit the card width minus 8 px.
        if (text.isEmpty()) return y;
        g.centeredText(font, Component.literal(font.plainSubstrByWidth(text, cardW - 8)), cardX(index) + cardW / 2, y, color);
        return y;
    }

    private void preview(GuiGraphicsExtractor g, LocalPlayer player, int index, int y, Identifier texture, String capeId) {
        if (player == null) return;
        int x = cardX(index);
        // The preview fills the space down to 4 px above the buttons and is skipped when that is
        // under 40 px; a 150-high card puts the buttons at 58 + 150 - 20 = 188, so the bottom is
        // 184.
        int bottom = buttonY() - 4;
        if (bottom - y < 40) return;

        if (texture == null) {
            // Without a texture, a panel with a notice is drawn only if SharedCapeTexture reports
            // the cape as blocked; otherwise the area stays empty.
            if (SharedCapeTexture.wasBlocked(capeId)) {
                Ui.panel(g, x, y, cardW, bottom - y, 8, 0xFF16171D, 0x14FFFFFF);
                g.centeredText(font, Lang.text("capesmod.reports.not_drawn"), x + cardW / 2, y + (bottom - y) / 2 - 4, TEXT_ORANGE);
            }
            return;
        }

        Ui.panel(g, x, y, cardW, bottom - y, 8, 0xFF16171D, 0x14FFFFFF);
        EntityPreviewUtil.render(g, player, x, y, x + cardW, bottom, sharedYaw, 0.0F, previewScale, texture, null, false, true, false, 0.0F);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Button 1 is the right mouse button; dragging below LIST_TOP turns all previews by 0.6
        // per pixel, so a 10 px drag adds 6 to the yaw.
        if (event.button() == 1 && event.y() >= LIST_TOP) {
            sharedYaw += (float) dragX * 0.6F;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
