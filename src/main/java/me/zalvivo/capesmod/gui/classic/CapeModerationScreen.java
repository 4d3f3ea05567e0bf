/*
 * A moderation panel that shows gallery submissions awaiting review, four cards per page, or a
 * paged text log of past decisions. Each card has a player preview wearing the submitted cape or
 * back cosmetic, plus approve, reject and author-block buttons. load pulls the queue or the log
 * through GalleryClient callbacks, and every review or block reply triggers another load, as does
 * a timer in tick. The decided set keeps entries this session already acted on out of view until
 * the server stops listing them. Card buttons are rebuilt from the current page whenever the list,
 * page or mode changes, using the layout sizes computed in init.
 */
package me.zalvivo.capesmod.gui.classic;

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
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.EntityPreviewUtil;
import me.zalvivo.capesmod.gui.Icons;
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

public class CapeModerationScreen extends Screen {

    /**
     * ARGB colours with full alpha; log lines are green for approving verdicts and red for the
     * rest.
     */
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;

    private static final int COLUMNS = 4;
    private static final int MARGIN = 20;
    private static final int CARD_GAP = 16;
    private static final int BUTTON_H = 20;
    /**
     * Cards, the log, the right-drag zone and the button row are all measured down from this y.
     */
    private static final int GRID_TOP = 82;
    private static final int GRID_BOTTOM_MARGIN = 22;

    /**
     * Log timestamps use the machine's default zone, with day, month and 24-hour time but no year.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM HH:mm")
            .withZone(ZoneId.systemDefault());

    private final Screen parent;

    /** The entries awaiting review. */
    private List<GalleryClient.Entry> waiting = List.of();
    /** What this session already decided, so the panel doesn't bring it back. */
    private final Set<String> decided = new HashSet<>();

    /**
     * Last pulled decision log, drawn only while showingLog is true.
     */
    private List<GalleryClient.Decision> decisions = List.of();
    private boolean showingLog;

    /** True while an author block is in flight; the cards are inactive until it lands. */
    private boolean busy;
    /**
     * Set from the start of a pull until its callback runs; it stops tick from starting another
     * pull and makes empty panels say loading rather than empty.
     */
    private boolean loading;
    /** Ticks since the list was last pulled. */
    private int sinceLoad;
    /**
     * At the game's usual 20 ticks per second this is about ten seconds between automatic pulls.
     */
    private static final int RELOAD_TICKS = 200;

    /**
     * Localised error text drawn in red at the bottom; the empty string means no error.
     */
    private String problem = "";
    private Button logButton;

    /**
     * Holds every per-card widget so they can be removed or disabled together; barButtons is the
     * barrier subset, kept so icons can be drawn over them.
     */
    private final List<Button> cardButtons = new ArrayList<>();
    /** Per-card author-block (barrier) buttons. */
    private final List<Button> barButtons = new ArrayList<>();

    /** Page index: cards pages in the queue, log pages in the log. */
    private int page;

    private int cardW;
    private int cardH;
    private int previewScale;
    /**
     * One rotation shared by every preview, changed by right-dragging over the grid.
     */
    private float sharedYaw;
    private Button reportsButton;

    public CapeModerationScreen(Screen parent) {
        super(Lang.text("capesmod.moderation.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), button -> onClose())
                .bounds(MARGIN, 8, BUTTON_H, BUTTON_H).build());

        // The page chevrons sit either side of the counter drawn at width / 2 - 10.
        addRenderableWidget(Button.builder(Component.literal("<"), button -> changePage(-1))
                .bounds(width / 2 - 60, 8, BUTTON_H, BUTTON_H).build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> changePage(1))
                .bounds(width / 2 + 40, 8, BUTTON_H, BUTTON_H).build());

        addRenderableWidget(Button.builder(Lang.text("capesmod.button.refresh"), button -> load())
                .bounds(width - MARGIN - 212, 8, 70, BUTTON_H).build());
        // The label is empty because a warning icon is drawn over this button after the widgets
        // render.
        reportsButton = addRenderableWidget(Button.builder(Component.empty(),
                        button -> minecraft.setScreenAndShow(new ReportsScreen(this)))
                .bounds(width - MARGIN - 240, 8, 24, BUTTON_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.moderation.reports_tooltip"))).build());

        // The lambda reads logButton only on click, after the field is assigned. Switching mode
        // resets the page, relabels the button and pulls the other data set.
        logButton = addRenderableWidget(Button.builder(logButtonLabel(), button -> {
            showingLog = !showingLog;
            page = 0;
            logButton.setMessage(logButtonLabel());
            load();
        }).bounds(width - MARGIN - 138, 8, 62, BUTTON_H).build());

        addRenderableWidget(Button.builder(Lang.text("capesmod.moderation.blacklist"),
                        button -> minecraft.setScreenAndShow(new BlacklistScreen(this)))
                .bounds(width - MARGIN - 72, 8, 72, BUTTON_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.moderation.blacklist_tooltip"))).build());

        // Four columns share the width left after margins and three gaps; for width 480, (480 - 40
        // - 48) / 4 = 98 px per card.
        cardW = (width - MARGIN * 2 - CARD_GAP * (COLUMNS - 1)) / COLUMNS;
        // Fills the space under GRID_TOP with a floor of 150; for height 300 that is 300 - 22 - 82
        // = 196.
        cardH = Math.max(150, height - GRID_BOTTOM_MARGIN - GRID_TOP);
        // Thirty percent of the card height less 34, with that height floored at 120: cardH 196
        // gives 162 * 0.30, truncated to 48.
        previewScale = (int) (Math.max(120, cardH - (MARGIN + 14)) * 0.30F);

        // When the screen is shown again, for example after a prompt, waiting still holds the
        // previous list, so cards reappear before the new pull lands.
        rebuildCardButtons();
        load();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event,
                                double deltaX, double deltaY) {
        // A right-drag inside the grid's vertical band turns all previews by 0.6 of the horizontal
        // movement and consumes the event.
        if (event.button() == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT
                && event.y() >= GRID_TOP && event.y() <= GRID_TOP + cardH) {
            sharedYaw += (float) deltaX * 0.6F;
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public void tick() {
        super.tick();
        // sinceLoad keeps counting during a pull, but a new pull waits until loading clears; load
        // resets the count.
        if (++sinceLoad >= RELOAD_TICKS && !loading) {
            load();
        }
    }

    private Component logButtonLabel() {
        return Lang.text(showingLog ? "capesmod.moderation.queue" : "capesmod.moderation.log");
    }

    /** Pulls the queue or the log, whichever is shown. */
    private void load() {
        // The flag and counter are set before the request so the next automatic pull is timed from
        // this one.
        loading = true;
        sinceLoad = 0;
        if (showingLog) {
            GalleryClient.log(list -> {
                decisions = list;
                loading = false;
                // The list may have shrunk; with four per page, a drop from 5 entries to 4 makes
                // pages() 1 and moves page 1 back to 0.
                page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
                rebuildCardButtons();
            });
        } else {
            // Cosmetic entries are skipped, and hashes already decided are kept out of the shown
            // list but noted as still present on the server.
            GalleryClient.queue(raw -> {
                List<GalleryClient.Entry> fresh = new ArrayList<>();
                Set<String> stillSeen = new HashSet<>();
                for (GalleryClient.Entry entry : raw) {
                    if (entry.cosmetic()) {
                        continue;
                    }
                    if (decided.contains(entry.hash())) {
                        stillSeen.add(entry.hash());
                    } else {
                        fresh.add(entry);
                    }
                }
                // Forgets decided hashes the server no longer lists, so the set does not grow and
                // a hash that comes back later is shown again.
                decided.retainAll(stillSeen);
                // Compared with List.equals element by element; when a periodic pull brings
                // nothing new, the buttons are left in place.
                boolean changed = !fresh.equals(waiting);
                waiting = fresh;
                loading = false;
                page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
                if (changed) {
                    rebuildCardButtons();
                }
            });
        }
    }

    /** The author-block button's reason prompt, then the network call. */
    private void barAuthor(GalleryClient.Entry entry) {
        // Ignored while another block is pending or when the entry has no author id; the barrier
        // button is also disabled in that second case.
        if (busy || entry.authorId().isEmpty()) {
            return;
        }
        minecraft.setScreenAndShow(new TextPromptScreen(this,
                Lang.text("capesmod.blacklist.reason.title", entry.author()),
                "capesmod.blacklist.reason.help",
                "capesmod.blacklist.reason_hint", "capesmod.blacklist.block", 120, reason -> {
                    busy = true;
                    problem = "";
                    // Every card button stays disabled while the block request is pending.
                    setCardButtonsActive(false);
                    GalleryClient.barAccount(entry.authorId(), entry.author(), reason, message -> {
                        busy = false;
                        // On success the queue is pulled again; otherwise the reply picks the
                        // protected-account text or the generic refusal, and the buttons are
                        // re-enabled.
                        if ("ok".equals(message)) {
                            problem = "";
                            load();
                        } else {
                            problem = Lang.raw("error:protected".equals(message)
                                    ? "capesmod.blacklist.protected"
                                    : "capesmod.moderation.refused");
                            setCardButtonsActive(true);
                        }
                    });
                }));
    }

    /** Approval goes through at once; rejection asks why first. */
    private void decide(GalleryClient.Entry entry, boolean approve) {
        // Approval sends an empty reason without a prompt.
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
        // The hash is recorded and the card removed before the reply, so the card goes at once and
        // a pull arriving before the server updates does not bring it back.
        decided.add(entry.hash());
        drop(entry);

        GalleryClient.review(entry.hash(), approve, reason, message -> {
            if ("ok".equals(message)) {
                load();
                return;
            }
            // The hash stays in decided, so the entry remains hidden while the author-barred
            // message shows.
            if ("error:author blacklisted".equals(message)) {
                problem = Lang.raw("capesmod.moderation.author_barred");
                load();
                return;
            }
            // Any other reply forgets the decision, so the next pull shows the entry again for
            // another try.
            decided.remove(entry.hash());
            problem = Lang.raw("capesmod.moderation.refused");
            load();
        });
    }

    /** Takes a decided entry off the shown queue right away. */
    private void drop(GalleryClient.Entry entry) {
        // Works on a copy so the old list is left untouched; remove matches with equals and takes
        // out the first equal entry.
        List<GalleryClient.Entry> next = new ArrayList<>(waiting);
        next.remove(entry);
        waiting = next;
        page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
        rebuildCardButtons();
    }

    private void setCardButtonsActive(boolean value) {
        for (Button button : cardButtons) {
            button.active = value;
        }
    }

    private int pages() {
        int total = showingLog ? decisions.size() : waiting.size();
        int perPage = showingLog ? logRows() : COLUMNS;
        // Ceiling division with at least one page: 9 queue entries at 4 per page give (9 + 3) / 4
        // = 3, and 0 entries give 1.
        return Math.max(1, (total + perPage - 1) / perPage);
    }

    /** Lines of log that fit the panel, so nothing renders off-screen. */
    private int logRows() {
        // Lines are 11 px tall, with 22 px kept at the bottom; height 300 gives (300 - 22 - 82) /
        // 11 = 17 rows.
        return Math.max(1, (height - 22 - GRID_TOP) / 11);
    }

    private void changePage(int direction) {
        // pages() is at least 1, so the upper bound is never below 0.
        page = Mth.clamp(page + direction, 0, pages() - 1);
        rebuildCardButtons();
    }

    private List<GalleryClient.Entry> pageEntries() {
        // Page p covers queue indexes p * 4 to p * 4 + 3; a page past the end yields an empty
        // list.
        int from = page * COLUMNS;
        int to = Math.min(waiting.size(), from + COLUMNS);
        return from >= to ? List.of() : waiting.subList(from, to);
    }

    private void rebuildCardButtons() {
        // Only cardButtons needs removing from the screen, since every barrier button is in it
        // too.
        for (Button button : cardButtons) {
            removeWidget(button);
        }
        cardButtons.clear();
        barButtons.clear();

        // The log has no per-row buttons, so log mode leaves both lists empty.
        if (showingLog) {
            return;
        }

        List<GalleryClient.Entry> entries = pageEntries();
        int buttonY = GRID_TOP + cardH - BUTTON_H;
        for (int i = 0; i < entries.size(); i++) {
            GalleryClient.Entry entry = entries.get(i);
            // via is the approve-plus-reject width, capped at 124 and leaving room for the 20 px
            // barrier button and gaps; for cardW 98 it is 70, each half 33, and the group starts 2
            // px into the card.
            int via = Math.min(cardW - 4 - BUTTON_H - 4, 124);
            int half = (via - 4) / 2;
            int baseX = MARGIN + i * (cardW + CARD_GAP) + (cardW - via - BUTTON_H - 4) / 2;

            Button bar = Button.builder(Component.empty(), b -> barAuthor(entry))
                    .bounds(baseX + via + 4, buttonY, BUTTON_H, BUTTON_H)
                    .tooltip(Tooltip.create(
                            Lang.text("capesmod.moderation.block_author", entry.author())))
                    .build();
            // An entry with no author id gets a visible but disabled barrier button.
            bar.active = !entry.authorId().isEmpty();
            cardButtons.add(addRenderableWidget(bar));
            barButtons.add(bar);

            cardButtons.add(addRenderableWidget(Button.builder(
                            Lang.text("capesmod.moderation.approve").copy().withStyle(ChatFormatting.GREEN),
                            b -> decide(entry, true))
                    .bounds(baseX, buttonY, half, BUTTON_H).build()));
            cardButtons.add(addRenderableWidget(Button.builder(
                            Lang.text("capesmod.moderation.reject").copy().withStyle(ChatFormatting.RED),
                            b -> decide(entry, false))
                    .bounds(baseX + half + 4, buttonY, half, BUTTON_H)
                    .tooltip(Tooltip.create(Lang.text("capesmod.moderation.reject_tooltip")))
                    .build()));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float alpha) {
        // Background, counter, title, panel and error are drawn first, then the widgets via super,
        // then the icons so they sit on top of their buttons.
        ChristmasGui.backdrop(graphics, width, height);
        // Page counter, between the page chevrons.
        graphics.centeredText(font,
                Lang.text("capesmod.page", page + 1, pages()),
                width / 2 - 10, 13, TEXT_WHITE);
        ChristmasGui.title(graphics, font, title, width / 2, 38, TEXT_WHITE);
        if (showingLog) {
            renderLog(graphics);
        } else {
            renderQueue(graphics);
        }
        if (!problem.isEmpty()) {
            graphics.centeredText(font, Component.literal(problem), width / 2, height - 14, TEXT_RED);
        }
        super.extractRenderState(graphics, mouseX, mouseY, alpha);
        Icons.warning(graphics, reportsButton.getX() + 4, reportsButton.getY() + 2);
        for (Button bar : barButtons) {
            Icons.item(graphics, Items.BARRIER, "barrier",
                    bar.getX() + 2, bar.getY() + 2);
        }
    }

    private void renderQueue(GuiGraphicsExtractor graphics) {
        // With no player there are no previews, though titles and authors still draw.
        LocalPlayer player = Minecraft.getInstance().player;
        List<GalleryClient.Entry> entries = pageEntries();

        if (entries.isEmpty()) {
            graphics.centeredText(font,
                    Lang.text(loading ? "capesmod.moderation.loading" : "capesmod.moderation.empty"),
                    width / 2, GRID_TOP + 40, TEXT_GRAY);
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            GalleryClient.Entry entry = entries.get(i);
            int columnX = MARGIN + i * (cardW + CARD_GAP);
            int buttonY = GRID_TOP + cardH - BUTTON_H;
            int previewBottom = buttonY - 2;
            // The preview is 2.2 times the scale tall but never starts above GRID_TOP + 21, which
            // leaves room for two text lines; with scale 48 and cardH 196 it runs from 151 to 256.
            int previewTop = Math.max(GRID_TOP + 21, previewBottom - (int) (previewScale * 2.2F));
            int reserve = Math.round(previewScale * 0.25F);
            // Lifts the labels by up to a quarter of the scale, only as far as the free space
            // above allows, and the same lift goes to the preview renderer; in the example above
            // it is 12, putting the title at y 120.
            int shift = Math.max(0, Math.min(reserve, previewTop - (GRID_TOP + 21)));

            graphics.centeredText(font, Component.literal(entry.title()),
                    columnX + cardW / 2, previewTop - 19 - shift, TEXT_WHITE);
            graphics.centeredText(font,
                    Lang.text("capesmod.card.by", entry.author()).copy()
                            .append(entry.cosmetic()
                                    ? Lang.text("capesmod.moderation.cosmetic_tag")
                                    : Component.empty()),
                    columnX + cardW / 2, previewTop - 10 - shift, TEXT_GRAY);

            // A back entry passes no cape texture and is rendered as the shared cosmetic for its
            // hash; every other kind uses the cape texture fetched for review.
            if (player != null) {
                EntityPreviewUtil.render(graphics, player,
                        columnX, previewTop, columnX + cardW, previewBottom,
                        sharedYaw, 0.0F, previewScale,
                        "back".equals(entry.kind())
                                ? null : SharedCapeTexture.getOrRequestForReview(entry.hash()),
                        "back".equals(entry.kind())
                                ? CosmeticManager.shared(entry.hash()) : null,
                        false, true, false, 0.0F, null, shift);
            }
        }
    }

    private void renderLog(GuiGraphicsExtractor graphics) {
        if (decisions.isEmpty()) {
            graphics.centeredText(font,
                    Lang.text(loading ? "capesmod.moderation.loading" : "capesmod.moderation.log_empty"),
                    width / 2, GRID_TOP + 40, TEXT_GRAY);
            return;
        }

        int rows = logRows();
        // The start is clamped to the last row, so a page past the end still shows the final
        // decision; 5 decisions at 17 rows on page 1 start at index 4.
        int from = Math.min(page * rows, Math.max(0, decisions.size() - 1));
        int to = Math.min(decisions.size(), from + rows);

        int y = GRID_TOP;
        for (int i = from; i < to; i++) {
            GalleryClient.Decision entry = decisions.get(i);
            // Approve, promote and unblock count as approving; any other verdict is drawn red.
            boolean approved = "approve".equals(entry.decision()) || "promote".equals(entry.decision())
                    || "unblock".equals(entry.decision());

            // Time, moderator, arrow, then the verdict localised from a key built from the raw
            // decision, the title with author in brackets or just the author, and the reason if
            // one was given.
            String line = WHEN.format(Instant.ofEpochMilli(entry.at()))
                    + "  " + entry.by() + " -> "
                    + Lang.raw("capesmod.moderation.verdict." + entry.decision())
                    + "  " + (entry.title().isEmpty()
                    ? entry.author() : entry.title() + " (" + entry.author() + ")")
                    + (entry.reason().isEmpty() ? "" : "  - " + entry.reason());

            graphics.text(font, Component.literal(line), MARGIN, y,
                    approved ? TEXT_GREEN : TEXT_RED, false);
            y += 11;
        }
    }

    @Override
    public void onClose() {
        // Closing goes back to the screen this one was opened from rather than leaving the menus.
        minecraft.setScreenAndShow(parent);
    }
}
