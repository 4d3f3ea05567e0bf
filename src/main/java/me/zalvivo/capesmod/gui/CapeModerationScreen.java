package me.zalvivo.capesmod.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.cape.SharedCapeTexture;
import me.zalvivo.capesmod.cosmetic.CosmeticManager;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Pager;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.GalleryClient;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

/**
 * The moderation screen: a four-card deck of the works waiting for review,
 * each with approve, reject and block-author buttons, or the log of past
 * verdicts, one row each. Rejecting and blocking ask for a reason first.
 */
public class CapeModerationScreen extends Screen {
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;

    private static final int COLUMNS = 4;
    private static final int MARGIN = 20;
    private static final int CARD_GAP = 16;
    private static final int BUTTON_H = 20;

    private static final int GRID_TOP = 82;
    private static final int GRID_BOTTOM_MARGIN = 44;

    /** The log's timestamp format, built once instead of per row per frame. */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());

    private final Screen parent;

    /** The pending entries shown on the queue. */
    private List<GalleryClient.Entry> waiting = List.of();
    /**
     * Works this screen has already ruled on, by hash — filed the instant the
     * moderator clicks and kept off the deck until the server stops returning
     * them.
     */
    private final Set<String> decided = new HashSet<>();

    /** The verdicts the log shows. */
    private List<GalleryClient.Decision> decisions = List.of();
    /** Which of the two documents is on screen. */
    private boolean showingLog;
    /** True while a block request is in flight. */
    private boolean busy;
    /** True while the shown document is being loaded. */
    private boolean loading;
    /** Ticks since the last load; the screen reloads every {@link #RELOAD_TICKS}. */
    private int sinceLoad;
    private static final int RELOAD_TICKS = 10 * 20;
    /** The last action's refusal, drawn at the bottom until the next action. */
    private String problem = "";

    /** "Log" / "Queue", depending on what a press will show. */
    private Button logButton;

    private final List<Button> cardButtons = new ArrayList<>();
    /** The block buttons among {@link #cardButtons}, drawn as barrier icons. */
    private final List<Button> barButtons = new ArrayList<>();
    private int page;
    private int cardW;
    private int cardH;
    private int previewScale;
    private Button reportsButton;

    public CapeModerationScreen(Screen parent) {
        super(Lang.text("capesmod.moderation.title"));
        this.parent = parent;
    }

    /**
     * Maps a button back to the blacklist key by comparing its shown label with the translated
     * blacklist text. Any other button gives "". This only works while that label is exactly the
     * translation.
     */
    private static String keyOf(Button b) {
        return b.getMessage().getString().equals(Lang.raw("capesmod.moderation.blacklist"))
                ? "capesmod.moderation.blacklist" : "";
    }

    /** The same moderation view, already on the log — for opening straight there. */
    public static CapeModerationScreen log(Screen parent) {
        CapeModerationScreen screen = new CapeModerationScreen(parent);
        // Set before init() runs, so the first load() reads the log and the log button starts out
        // labelled "Queue".
        screen.showingLog = true;
        return screen;
    }

    @Override
    protected void init() {
        addRenderableWidget(
                Button.builder(Component.literal("<"), b -> onClose())
                        .bounds(MARGIN, 8, BUTTON_H, BUTTON_H)
                        .build());

        // Title bar, left to right: reports, refresh, log/queue, blacklist.
        addRenderableWidget(
                Button.builder(Lang.text("capesmod.button.refresh"), b -> load())
                        .bounds(width - MARGIN - 212, 8, 70, BUTTON_H)
                        .build());
        // The label is empty because a warning icon is drawn over this button during rendering,
        // and only while it is visible.
        reportsButton = addRenderableWidget(
                Button.builder(Component.empty(), b -> minecraft.setScreenAndShow(new ReportsScreen(this)))
                        .bounds(width - MARGIN - 240, 8, 24, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text("capesmod.moderation.reports_tooltip")))
                        .build());
        logButton = addRenderableWidget(
                Button.builder(logButtonLabel(), b -> {
                            showingLog = !showingLog;
                            // The two documents page differently (4 cards against a screen of
                            // rows), so switching always starts again from the first page.
                            page = 0;
                            logButton.setMessage(logButtonLabel());
                            load();
                        })
                        .bounds(width - MARGIN - 138, 8, 62, BUTTON_H)
                        .build());
        addRenderableWidget(
                Button.builder(Lang.text("capesmod.moderation.blacklist"),
                                b -> minecraft.setScreenAndShow(new BlacklistScreen(this)))
                        .bounds(width - MARGIN - 72, 8, 72, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text("capesmod.moderation.blacklist_tooltip")))
                        .build());

        // Under the frame, the reports, log and blacklist buttons are hidden,
        // the frame's own back button is added and refresh moves to the right edge.
        if (Frame.framed(this)) {
            for (var child : List.copyOf(children())) {
                if (child instanceof Button b
                        && (b == reportsButton || b == logButton
                                || "capesmod.moderation.blacklist".equals(keyOf(b)))) {
                    b.visible = false;
                    b.active = false;
                }
            }
            addRenderableWidget(Frame.adminBack(this.parent, 0));
            // No field holds the refresh button, so it is found by its translated label.
            for (var child : children()) {
                if (child instanceof Button b
                        && b.getMessage().getString().equals(Lang.raw("capesmod.button.refresh"))) {
                    b.setX(width - MARGIN - 70);
                }
            }
        }

        // Four columns share the width left after both margins and three gaps. For example, a
        // width of 854 gives (854 - 40 - 48) / 4 = 191.
        cardW = (width - MARGIN * 2 - CARD_GAP * (COLUMNS - 1)) / COLUMNS;
        // Never below 150, even on short windows. For example, a height of 480 gives 480 - 44 - 82
        // = 354.
        cardH = Math.max(150, height - GRID_BOTTOM_MARGIN - GRID_TOP);
        // For example, a cardH of 354 gives max(120, 320) * 0.30 = 96.
        previewScale = (int) (Math.max(120, cardH - 34) * 0.30F);
        rebuildCardButtons();
        load();
    }

    @Override
    public void tick() {
        super.tick();
        // Reload in the background so the view stays current.
        if (++sinceLoad >= RELOAD_TICKS && !loading) load();
    }

    private Component logButtonLabel() {
        return Lang.text(showingLog ? "capesmod.moderation.queue" : "capesmod.moderation.log");
    }

    /** Read whichever document is on screen, fresh from the server. */
    private void load() {
        loading = true;
        sinceLoad = 0;
        if (showingLog) {
            GalleryClient.log(result -> {
                decisions = result;
                loading = false;
                // The list may have shrunk, so the page is pulled back into range.
                page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
                rebuildCardButtons();
            });
            return;
        }
        GalleryClient.queue(result -> {
            List<GalleryClient.Entry> pending = new ArrayList<>();
            Set<String> stillWaiting = new HashSet<>();
            for (GalleryClient.Entry e : result) {
                // Cosmetics are not reviewed on this queue.
                if (e.cosmetic()) continue;
                if (decided.contains(e.hash())) {
                    // The server hasn't caught up to our card yet; keep it gone.
                    stillWaiting.add(e.hash());
                    continue;
                }
                pending.add(e);
            }
            // Hashes the server no longer returns have landed, so they are dropped. Only hashes it
            // still lists stay hidden.
            decided.retainAll(stillWaiting); // server caught up -> forget it

            // A background reload that finds nothing new leaves the card buttons untouched.
            boolean changed = !pending.equals(waiting);
            waiting = pending;
            loading = false;
            page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
            if (changed) rebuildCardButtons();
        });
    }

    /**
     * Asks for a reason with {@link TextPromptScreen}, then blacklists the
     * entry's author. Does nothing while busy or when the entry has no author id.
     */
    private void barAuthor(GalleryClient.Entry entry) {
        // The busy check keeps a second block from starting while one is in flight.
        if (busy || entry.authorId().isEmpty()) return;
        minecraft.setScreenAndShow(new TextPromptScreen(this,
                Lang.text("capesmod.blacklist.reason.title", entry.author()),
                "capesmod.blacklist.reason.help", "capesmod.blacklist.reason_hint",
                "capesmod.blacklist.block", 120, reason -> {
                    busy = true;
                    problem = "";
                    // The card buttons are turned back on only on a refusal. On "ok" the following
                    // load() decides what is shown.
                    setCardButtonsActive(false);
                    GalleryClient.barAccount(entry.authorId(), entry.author(), reason, result -> {
                        busy = false;
                        if ("ok".equals(result)) {
                            problem = "";
                            load();
                        } else {
                            // "error:protected" gets its own message; every other non-"ok" answer
                            // gets the generic refusal.
                            problem = Lang.raw("error:protected".equals(result)
                                    ? "capesmod.blacklist.protected"
                                    : "capesmod.moderation.refused");
                            setCardButtonsActive(true);
                        }
                    });
                }));
    }

    /**
     * Approving is one click. Rejecting always asks for a reason first.
     */
    private void decide(GalleryClient.Entry entry, boolean approve) {
        if (approve) {
            send(entry, true, "");
            return;
        }
        minecraft.setScreenAndShow(new TextPromptScreen(this,
                "capesmod.moderation.reason.title", "capesmod.moderation.reason.help",
                "capesmod.moderation.reason_hint", "capesmod.moderation.reject", 120,
                reason -> send(entry, false, reason)));
    }

    private void send(GalleryClient.Entry entry, boolean approve, String reason) {
        problem = "";
        // The hash is filed before the server answers. The card then leaves at once, and a reload
        // arriving before the verdict lands cannot bring it back.
        decided.add(entry.hash());
        dropFromWaiting(entry);
        GalleryClient.review(entry.hash(), approve, reason, text -> {
            if ("ok".equals(text)) {
                load();
            } else if ("error:author blacklisted".equals(text)) {
                problem = Lang.raw("capesmod.moderation.author_barred");
                load();
            } else {
                // On a plain refusal the hash is forgotten, so the next load shows the card again.
                decided.remove(entry.hash());
                problem = Lang.raw("capesmod.moderation.refused");
                load();
            }
        });
    }

    private void dropFromWaiting(GalleryClient.Entry entry) {
        // waiting is always replaced by a new list and never changed in place. That keeps any
        // subList view from pageEntries() consistent.
        List<GalleryClient.Entry> updated = new ArrayList<>(waiting);
        updated.remove(entry);
        waiting = updated;
        page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
        rebuildCardButtons();
    }

    private void setCardButtonsActive(boolean active) {
        for (Button b : cardButtons) b.active = active;
    }

    private int pages() {
        int total = showingLog ? decisions.size() : waiting.size();
        // Cards page 4 at a time; log rows page by however many fit the screen.
        int perPage = showingLog ? logRows() : COLUMNS;
        // Ceiling division with at least one page, even when nothing is listed. For example, 9
        // entries at 4 per page give 3 pages.
        return Math.max(1, (total + perPage - 1) / perPage);
    }

    private int logRows() {
        // 11 px per row, matching the step in renderLog. For example, a box height of 480 gives
        // (480 - 44 - 82) / 11 = 32 rows.
        return Math.max(1, (Frame.boxHeight(this) - GRID_BOTTOM_MARGIN - GRID_TOP) / 11);
    }

    private void changePage(int delta) {
        // pages() is at least 1, so the upper bound is never negative.
        page = Mth.clamp(page + delta, 0, pages() - 1);
        rebuildCardButtons();
    }

    private List<GalleryClient.Entry> pageEntries() {
        int from = page * COLUMNS;
        int to = Math.min(waiting.size(), from + COLUMNS);
        // A page past the end yields an empty list rather than a bad subList range.
        return from >= to ? List.of() : waiting.subList(from, to);
    }

    private void rebuildCardButtons() {
        // Old widgets are removed before new ones are added; otherwise each rebuild would stack
        // duplicates.
        for (Button b : cardButtons) removeWidget(b);
        cardButtons.clear();
        barButtons.clear();

        for (Button b : pager.buttons()) removeWidget(b);
        for (Button b : pager.build(page, pages(), Frame.boxWidth(this) / 2,
                Frame.boxHeight(this) - 28, target -> changePage(target - page))) {
            addRenderableWidget(b);
        }

        if (showingLog) return; // the log's only buttons are the arrows

        List<GalleryClient.Entry> entries = pageEntries();
        int y = GRID_TOP + cardH - BUTTON_H;
        for (int i = 0; i < entries.size(); i++) {
            GalleryClient.Entry entry = entries.get(i);
            // Approve, reject and the block button, centred under the card.
            int sideW = cardW - 4 - BUTTON_H - 4;
            // With a cardW of 191: sideW = 191 - 4 - 20 - 4 = 163, actionW = min(163, 124) = 124,
            // buttonW = (124 - 4) / 2 = 60, and the group starts (191 - 124 - 20 - 4) / 2 = 21 px
            // into the card.
            int actionW = Math.min(sideW, 124);
            int buttonW = (actionW - 4) / 2;
            int x = MARGIN + i * (cardW + CARD_GAP) + (cardW - actionW - BUTTON_H - 4) / 2;

            // The label is empty because a barrier icon is drawn over the button during rendering.
            Button bar = Button.builder(Component.empty(), b -> barAuthor(entry))
                    .bounds(x + actionW + 4, y, BUTTON_H, BUTTON_H)
                    .tooltip(Tooltip.create(Lang.text("capesmod.moderation.block_author", entry.author())))
                    .build();
            // Blocking needs the author's account id.
            bar.active = !entry.authorId().isEmpty();
            cardButtons.add(addRenderableWidget(bar));
            // Kept separately so rendering can find the block buttons to draw their icons.
            barButtons.add(bar);

            cardButtons.add(
                    addRenderableWidget(Button.builder(
                                    Lang.text("capesmod.moderation.approve").copy().withStyle(ChatFormatting.GREEN),
                                    b -> decide(entry, true))
                            .bounds(x, y, buttonW, BUTTON_H)
                            .build()));
            cardButtons.add(
                    addRenderableWidget(Button.builder(
                                    Lang.text("capesmod.moderation.reject").copy().withStyle(ChatFormatting.RED),
                                    b -> decide(entry, false))
                            .bounds(x + buttonW + 4, y, buttonW, BUTTON_H)
                            .tooltip(Tooltip.create(Lang.text("capesmod.moderation.reject_tooltip")))
                            .build()));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(graphics, width, height);

        Ui.header(graphics,
                showingLog ? "log" : "cape",
                showingLog ? Lang.text("capesmod.ui.admin.log") : Lang.text("capesmod.ui.admin.queue"),
                showingLog ? Lang.text("capesmod.ui.admin.log.text") : Lang.text("capesmod.ui.admin.queue.text"));

        if (showingLog) renderLog(graphics); else renderQueue(graphics);

        if (!problem.isEmpty()) {
            graphics.centeredText(font, Component.literal(problem), width / 2, height - 34, TEXT_RED);
        }

        // The pager arrows and the icons below are drawn after the widgets so they sit on top of
        // the buttons.
        Frame.base(this, () -> super.extractRenderState(graphics, mouseX, mouseY, partialTick));

        pager.drawArrows(graphics);
        if (reportsButton.visible)
            Icons.warning(graphics, reportsButton.getX() + 4, reportsButton.getY() + 2);
        for (Button bar : barButtons)
            Icons.item(graphics, Items.BARRIER, "barrier", bar.getX() + 2, bar.getY() + 2);
    }

    private void renderQueue(GuiGraphicsExtractor graphics) {
        LocalPlayer previewPlayer = Minecraft.getInstance().player;
        List<GalleryClient.Entry> entries = pageEntries();
        if (entries.isEmpty()) {
            // While loading, say so instead of claiming the queue is empty.
            graphics.centeredText(font, Lang.text(loading
                            ? "capesmod.moderation.loading"
                            : "capesmod.moderation.empty"),
                    width / 2, GRID_TOP + 40, TEXT_GRAY);
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            GalleryClient.Entry entry = entries.get(i);
            int cardX = MARGIN + i * (cardW + CARD_GAP);
            int cardY = GRID_TOP - 4;
            int clipBottom = GRID_TOP + cardH - BUTTON_H - 2;
            // The preview area reaches up about 2.2 preview scales from the clip line, but never
            // above GRID_TOP + 21. For example, with a scale of 96 and clipBottom 414: max(103,
            // 414 - 211) = 203.
            int nameY = Math.max(GRID_TOP + 21, clipBottom - (int) (previewScale * 2.2F));
            // This raises the title and preview by a quarter scale, limited by the room above
            // nameY. For example, with a scale of 96 and nameY 203: min(24, 100) = 24.
            int verticalLift = Math.max(0, Math.min(Math.round(previewScale * 0.25F), nameY - (GRID_TOP + 1) - 20));

            Ui.panel(graphics, cardX, cardY, cardW, cardH + 8, 8, 0xFF16171D, 0x14FFFFFF);
            graphics.centeredText(font, Component.literal(entry.title()),
                    cardX + cardW / 2, nameY - 19 - verticalLift, TEXT_WHITE);
            graphics.centeredText(font,
                    Lang.text("capesmod.card.by", entry.author()).copy()
                            .append(entry.cosmetic()
                                    ? Lang.text("capesmod.moderation.cosmetic_tag") : Component.empty()),
                    cardX + cardW / 2, nameY - 10 - verticalLift, TEXT_GRAY);
            // Without a local player (no world loaded) the cards show only their text.
            if (previewPlayer != null) {
                // Every card turns with the one shared yaw.
                EntityPreviewUtil.render(graphics, previewPlayer,
                        cardX, nameY, cardX + cardW, clipBottom,
                        sharedYaw, 0.0F, previewScale,
                        "back".equals(entry.kind()) ? null : SharedCapeTexture.getOrRequestForReview(entry.hash()),
                        "back".equals(entry.kind()) ? CosmeticManager.shared(entry.hash()) : null,
                        false, true, false, 0.0F, null, verticalLift);
            }
        }
    }

    /** The log: one row per verdict, a page at a time — green where it let a work through. */
    private void renderLog(GuiGraphicsExtractor graphics) {
        if (decisions.isEmpty()) {
            graphics.centeredText(font, Lang.text(loading
                            ? "capesmod.moderation.loading"
                            : "capesmod.moderation.log_empty"),
                    width / 2, GRID_TOP + 40, TEXT_GRAY);
            return;
        }
        int rows = logRows();
        // from is clamped to the last index, so a page past the end shows the final rows instead
        // of nothing. For example, 40 verdicts at 32 rows on page 1 show rows 32 to 39.
        int from = Math.min(page * rows, Math.max(0, decisions.size() - 1));
        int to = Math.min(decisions.size(), from + rows);
        int y = GRID_TOP;
        for (int i = from; i < to; i++) {
            GalleryClient.Decision d = decisions.get(i);
            boolean allowed = "approve".equals(d.decision()) || "promote".equals(d.decision())
                    || "unblock".equals(d.decision()); // only allows draw green in the ledger
            // d.at() is epoch milliseconds, shown in the system time zone.
            String line = WHEN.format(Instant.ofEpochMilli(d.at()))
                    + "  " + d.by()
                    + " -> " + Lang.raw("capesmod.moderation.verdict." + d.decision())
                    + "  " + (d.title().isEmpty() ? d.author() : d.title() + " (" + d.author() + ")")
                    + (d.reason().isEmpty() ? "" : "  - " + d.reason());
            graphics.text(font, Component.literal(line), MARGIN, y,
                    allowed ? TEXT_GREEN : TEXT_RED, false);
            y += 11;
        }
    }

    private float sharedYaw;
    private final Pager pager = new Pager();

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double deltaX, double deltaY) {
        // Right-drag over the cards turns every preview together.
        if (event.button() == 1 && event.y() >= GRID_TOP && event.y() <= GRID_TOP + cardH) {
            // Every pixel of horizontal drag adds 0.6 to the yaw, with no wrap.
            sharedYaw += (float) deltaX * 0.6F;
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
