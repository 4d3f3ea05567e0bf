package me.zalvivo.capesmod.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Pager;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.BlockedPlayers;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.GalleryClient;
import me.zalvivo.capesmod.sync.SharedCape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The player list. Every player with a synced setup; type to filter. Each row
 * carries a <b>Report</b> button (again to cancel) and a <b>Block</b> button
 * (again to unblock).
 */
public class PlayerListScreen extends Screen {
    private static final int TEXT_WHITE = -1;
    private static final int TEXT_LIGHT = -2236963;
    private static final int TEXT_GRAY = -5592406;
    private static final int TEXT_GREEN = -8397441;
    private static final int TEXT_RED = -2261121;
    private static final int TEXT_ORANGE = -19641;

    // List, row and control metrics.
    private static final int MARGIN = 20;
    private static final int LIST_TOP = 64;
    private static final int ROW_H = 28;
    private static final int HEAD = 20;
    private static final int ROW_END = 2;
    private static final int BUTTON_W = 25;
    private static final int BUTTON_H = 21;
    private static final int ICON = 11;
    /** How often the open list re-fetches (30 s at 20 ticks/s). */
    private static final int RELOAD_TICKS = 600;

    private final Screen parent;
    private List<Row> rows = List.of();
    private final Map<String, GalleryClient.MyReport> reported = new HashMap<>();
    private final List<Button> rowButtons = new ArrayList<>();
    /** Defers {@link #rebuildRows} while the frame draws, then runs it before the next one. */
    private boolean drawingWidgets;
    private boolean rowsWanted;

    // Row buttons, one entry per shown row.
    private final List<Button> reportButtons = new ArrayList<>();
    private final List<Button> blockButtons = new ArrayList<>();
    /** Parallel to {@link #reportButtons}: the heart toggle, registered for owners only. */
    private final List<Button> donorButtons = new ArrayList<>();
    /** Whether this account owns the gallery. */
    private boolean owner;
    private EditBox searchBox;
    private String filter = "";
    private int page; // 0-based page offset within the filtered list.
    private int sinceLoad;

    /** True while a report or donor request is in flight; its buttons stay inactive until the answer lands. */
    private boolean busy;
    /** Whether our own reports could be fetched, i.e. this session is accepted by the gallery. */
    private boolean reportsKnown;
    private String status = "";
    private boolean statusIsGood;

    public PlayerListScreen(Screen parent) {
        super(Lang.text("capesmod.players.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), button -> onClose()).bounds(MARGIN, 8, HEAD, HEAD).build());

        searchBox = new EditBox(this.font, this.width / 2 - 100, 34, 200, 20, Lang.text("capesmod.players.search_hint"));
        // Minecraft account names are at most 16 characters.
        searchBox.setMaxLength(16);
        searchBox.setHint(Lang.text("capesmod.players.search_hint"));
        // init() runs again whenever this screen is shown anew, for example on the way back from
        // the ConfirmScreen. Restoring the filter keeps the search, and page is kept because it is
        // a field.
        searchBox.setValue(filter);
        searchBox.setResponder(typed -> {
            // The filter is lower-cased to compare with row.name. contains() is case sensitive, so
            // a match depends on the row names being lower case too.
            filter = typed.trim().toLowerCase(Locale.ROOT);
            page = 0;
            rebuildRows();
        });
        addRenderableWidget(searchBox);

        collect();
        rebuildRows();
        load();

        // Ask whether this game account is the gallery owner, to grow the
        // row with donor toggles; rebuild only when that changes.
        GalleryClient.refresh(false, () -> {
            boolean now = GalleryClient.owns(Minecraft.getInstance().getUser().getName());
            // Rows are rebuilt only when ownership actually changes, since hearts come and go with
            // it.
            if (now != owner) {
                owner = now;
                rebuildRows();
            }
        });
    }

    /**
     * Whether the sync service records this player as a donor. One lookup in
     * both the owner gate and the row paint, so the two cannot disagree.
     */
    private static boolean donor(Row row) {
        Flair mark = CapeSyncHttp.flairOf(row.name);
        return mark != null && mark.donor();
    }

    @Override
    public void tick() {
        super.tick();
        // On open and then on an interval: fetch, merge, re-paint.
        if (++sinceLoad >= RELOAD_TICKS) {
            load();
        }
    }

    /** Re-fetches every directory and, when it lands, rebuilds the rows. */
    private void load() {
        sinceLoad = 0;
        CapeSyncHttp.refresh(result -> {
            collect();
            rebuildRows();
        });
        // Which of these players we have already reported. A null list means this session was refused.
        GalleryClient.myReports(list -> {
            reported.clear();
            // reportsKnown is set only here. A null list leaves it false, and the status line then
            // asks for an account.
            reportsKnown = list != null;
            if (list != null) {
                for (GalleryClient.MyReport report : list) {
                    reported.put(report.target(), report);
                }
            }
            rebuildRows();
        });
    }

    /** Merges the directories into display rows, sorted by name. */
    private void collect() {
        Map<String, SharedCape> capes = CapeSyncHttp.players();
        Map<String, String> ids = CapeSyncHttp.playerIds();
        Map<String, String> current = new HashMap<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            for (PlayerInfo entry : connection.getOnlinePlayers()) {
                String account = entry.getProfile().name();
                // Online names are keyed in lower case and looked up by the directory key. A
                // player who is online is shown with that spelling; anyone else is shown by the
                // key itself.
                current.put(account.toLowerCase(Locale.ROOT), account);
            }
        }
        List<Row> built = new ArrayList<>();
        for (Map.Entry<String, SharedCape> player : capes.entrySet()) {
            String key = player.getKey();
            String display = current.getOrDefault(key, key);
            built.add(new Row(key, display, ids.getOrDefault(key, ""), player.getValue()));
        }
        // This sorts by the directory key, not the display name, so the order is the same whether
        // or not a player is online.
        built.sort((a, b) -> a.name.compareTo(b.name));
        rows = built;
    }

    /** The rows matching the current search. */
    private List<Row> visible() {
        if (filter.isEmpty()) {
            return rows;
        }
        List<Row> matched = new ArrayList<>();
        for (Row row : rows) {
            if (row.name.contains(filter)) {
                matched.add(row);
            }
        }
        return matched;
    }

    private int rowsPerPage() {
        // The 54 px below the list leaves room for the pager and status. With a box 300 high, (300
        // - 64 - 54) / 28 = 6 rows. The floor of 1 keeps short windows showing at least one row.
        return Math.max(1, (Frame.boxHeight(this) - LIST_TOP - 54) / ROW_H);
    }

    private int pages() {
        // This is ceiling division. 13 rows at 6 per page gives (13 + 5) / 6 = 3 pages. An empty
        // list still counts as one page, so clamping to pages() - 1 never goes below 0.
        return Math.max(1, (visible().size() + rowsPerPage() - 1) / rowsPerPage());
    }

    private void changePage(int delta) {
        page = Mth.clamp(page + delta, 0, pages() - 1);
        rebuildRows();
    }

    /** The numbered pager. */
    private final Pager pager = new Pager();

    private void placePager() {
        for (Button b : pager.buttons()) {
            removeWidget(b);
        }
        int cx = Frame.boxWidth(this) / 2;
        // Centred on the window, just above the status text.
        for (Button b : pager.build(page, pages(), cx, Frame.boxHeight(this) - 28, target -> changePage(target - page))) {
            addRenderableWidget(b);
        }
    }

    private List<Row> pageRows() {
        List<Row> list = visible();
        // Clamping here also corrects page as a side effect. For example, after a search shrinks
        // the list from 3 pages to 1, page 2 becomes page 0.
        page = Mth.clamp(page, 0, pages() - 1);
        int per = rowsPerPage();
        // With an empty list, pages() is 1, page is 0 and start is 0, so subList returns an empty
        // list instead of throwing.
        int start = Math.min(page * per, list.size());
        return list.subList(start, Math.min(list.size(), start + per));
    }

    private boolean self(Row row) {
        String me = Minecraft.getInstance().getUser().getName();
        // Account names are compared without regard to case.
        return me != null && me.equalsIgnoreCase(row.name);
    }

    /**
     * Whether a player's cape can be reported at all: only custom and OptiFine
     * capes with an id. Blocking needs no cape.
     */
    private static boolean reportable(SharedCape cape) {
        // An empty cape id makes the cape unreportable even if its kind qualifies.
        return cape != null && (cape.kind() == SharedCape.Kind.CUSTOM || cape.kind() == SharedCape.Kind.OPTIFINE) && !cape.id().isEmpty();
    }

    private void rebuildRows() {
        // Widgets must not be removed or added while the frame is drawing them. A rebuild asked
        // for then is only flagged, and extractRenderState runs it at the start of the next frame.
        if (drawingWidgets) {
            rowsWanted = true;
            return;
        }
        rowsWanted = false;
        for (Button stale : rowButtons) {
            removeWidget(stale);
        }
        rowButtons.clear();
        reportButtons.clear();
        blockButtons.clear();
        donorButtons.clear();
        int right = Frame.boxWidth(this);
        int y = LIST_TOP;
        for (Row row : pageRows()) {
            boolean you = self(row);
            if (owner) {
                boolean isDonor = donor(row);
                // isDonor is captured when the row is built, so a click asks for the opposite of
                // what was shown. The heart only updates after the directory is fetched again.
                Button heart = Button.builder(Component.empty(), button -> onDonor(row, !isDonor))
                        .bounds(right - ROW_END - 3 * BUTTON_W - 8, y + 2, BUTTON_W, BUTTON_H)
                        .tooltip(Tooltip.create(Lang.text(isDonor ? "capesmod.players.donor.remove_tooltip" : "capesmod.players.donor.add_tooltip")))
                        .build();
                heart.active = !busy;
                rowButtons.add(heart);
                addRenderableWidget(heart);
                donorButtons.add(heart);
            }
            GalleryClient.MyReport pending = reported.get(row.name);
            Button report = Button.builder(Component.empty(), button -> onReport(row))
                    .bounds(right - ROW_END - 2 * BUTTON_W - 4, y + 2, BUTTON_W, BUTTON_H)
                    .tooltip(Tooltip.create(Lang.text(pending != null ? "capesmod.players.report.cancel_tooltip" : "capesmod.players.report.tooltip")))
                    .build();
            // A pending report keeps the button active even when the cape is no longer reportable,
            // so the report can still be withdrawn.
            report.active = !you && !busy && (pending != null || reportable(row.cape));
            // Blocking works on everyone but ourselves.
            Button block = Button.builder(Component.empty(), button -> onBlock(row))
                    .bounds(right - ROW_END - BUTTON_W, y + 2, BUTTON_W, BUTTON_H)
                    .tooltip(Tooltip.create(Lang.text(BlockedPlayers.isBlocked(row.name)
                            ? "capesmod.players.unblock.tooltip" : "capesmod.players.block.tooltip")))
                    .build();
            // Blocking is local, so it is not held back by busy.
            block.active = !you;
            rowButtons.add(report);
            rowButtons.add(block);
            addRenderableWidget(report);
            addRenderableWidget(block);
            reportButtons.add(report);
            blockButtons.add(block);
            y += ROW_H;
        }
        placePager();
    }

    /** Toggles a report: opens the confirmation, or cancels a pending one. */
    private void onReport(Row row) {
        GalleryClient.MyReport pending = reported.get(row.name);
        if (pending != null) {
            // An already-reviewed report cannot be withdrawn, so the toggle answers instead.
            if (pending.seen()) {
                say(Lang.raw("capesmod.players.report.already_seen"), false);
                return;
            }
            // Withdraw the pending report, then the highlight comes off.
            busy = true;
            rebuildRows();
            GalleryClient.cancelReport(pending.id(), result -> {
                busy = false;
                if ("ok".equals(result)) {
                    reported.remove(row.name);
                    say(Lang.raw("capesmod.players.report.cancelled", row.display), true);
                } else {
                    say(explain(result), false);
                }
                rebuildRows();
            });
            return;
        }
        if (!reportable(row.cape)) {
            // A row with no reportable cape and no pending report does nothing on click.
            return;
        }
        // Ask for one click to confirm before reporting.
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            // This screen is shown again before the report starts, and that re-runs init().
            minecraft.setScreenAndShow(this);
            if (confirmed) {
                report(row);
            }
        },
                Lang.text("capesmod.players.report.title", row.display),
                Lang.text("capesmod.players.report.body", capeLabel(row.cape))));
    }

    private void report(Row row) {
        busy = true;
        // Rebuilding right away shows every report and heart button as inactive while the request
        // is in flight.
        rebuildRows();
        GalleryClient.report(row.display, row.id, row.cape.kind().name(), row.cape.id(), result -> {
            busy = false;
            if ("ok".equals(result)) {
                say(Lang.raw("capesmod.players.report.sent", row.display), true);
                // Pull our reports back so the row shows the new one.
                GalleryClient.myReports(list -> {
                    reported.clear();
                    if (list != null) {
                        for (GalleryClient.MyReport got : list) {
                            reported.put(got.target(), got);
                        }
                    }
                    rebuildRows();
                });
            } else {
                say(explain(result), false);
                rebuildRows();
            }
        });
    }

    /** One click grants or removes a donor, then the directory is re-fetched so the heart follows. */
    private void onDonor(Row row, boolean granted) {
        busy = true;
        rebuildRows();
        // An empty id is sent as null rather than as an empty string.
        GalleryClient.donor(granted, row.display, row.id.isEmpty() ? null : row.id, result -> {
            busy = false;
            if ("ok".equals(result)) {
                say(Lang.raw(granted ? "capesmod.players.donor.added" : "capesmod.players.donor.removed", row.display), true);
                CapeSyncHttp.refresh(fresh -> {
                    collect();
                    rebuildRows();
                });
            } else {
                // Tell the owner when the name has no account instead of a generic refusal.
                say("error:no-such-account".equals(result)
                        ? Lang.raw("capesmod.blacklist.no_account", row.display)
                        : Lang.raw("capesmod.moderation.refused"), false);
                rebuildRows();
            }
        });
    }

    private void onBlock(Row row) {
        if (BlockedPlayers.isBlocked(row.name)) {
            BlockedPlayers.unblock(row.name);
            say(Lang.raw("capesmod.players.unblocked", row.display), true);
        } else {
            BlockedPlayers.block(row.name, row.id);
            say(Lang.raw("capesmod.players.blocked", row.display), true);
        }
        rebuildRows();
    }

    /** A server error code as the sentence that gets shown. */
    private static String explain(String code) {
        return switch (code) {
            // All four session and account failures get the same message.
            case "error:absent", "error:unproven", "error:no-session", "error:offline-session" ->
                    Lang.raw("capesmod.players.report.needs_account");
            case "error:already reported" -> Lang.raw("capesmod.players.report.duplicate");
            case "error:already blocked" -> Lang.raw("capesmod.players.report.already_blocked");
            case "error:too many reports" -> Lang.raw("capesmod.players.report.too_many");
            case "error:already seen" -> Lang.raw("capesmod.players.report.already_seen");
            case "error:blacklisted" -> Lang.raw("capesmod.command.moderator.barred");
            default -> Lang.raw("capesmod.moderation.refused");
        };
    }

    private void say(String message, boolean good) {
        status = message;
        statusIsGood = good;
    }

    /** A player's cape, or "No cape" when they have none. */
    static String capeLabel(SharedCape cape) {
        if (cape == null) {
            return Lang.raw("capesmod.players.cape.none");
        }
        return switch (cape.kind()) {
            case NONE -> Lang.raw("capesmod.players.cape.none");
            case CUSTOM -> Lang.raw("capesmod.players.cape.custom");
            case OPTIFINE -> Lang.raw("capesmod.cape.optifine_of", cape.id());
            case VANILLA_OWN -> Lang.raw("capesmod.players.cape.mojang_own");
            case VANILLA_PRESET -> Lang.raw("capesmod.players.cape.mojang_preset", cape.id());
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTicks) {
        ChristmasGui.backdrop(gui, this.width, this.height);

        // A rebuild requested while widgets were drawing runs here, before anything else.
        if (rowsWanted) {
            rebuildRows();
        }

        // The count covers every row, not just the rows matching the search.
        Ui.header(gui, "users", Lang.text("capesmod.players.title_count", rows.size()), Lang.text("capesmod.ui.home.players.text"));

        // Total of distinct accounts ever seen, not just who is listed now.
        int ever = CapeSyncHttp.everSeen();
        if (ever > 0) {
            gui.text(this.font, Lang.text("capesmod.players.ever", ever), MARGIN, 40, TEXT_GRAY, false);
        }

        List<Row> shown = pageRows();
        if (shown.isEmpty()) {
            gui.centeredText(this.font, Lang.text("capesmod.players.empty"), this.width / 2, LIST_TOP + 20, TEXT_GRAY);
        }
        int head = 21;
        int textX = 2 + head + 8;
        // Room left of the row buttons, so the cape line never runs underneath them.
        int maxW = this.width - ROW_END - (owner ? 91 : 62) - textX;
        int rowY = LIST_TOP;
        for (Row row : shown) {
            Ui.panel(gui, 0, rowY, this.width, ROW_H - 3, 7, -15329507, 352321535);
            boolean outdated = CapeSyncHttp.outdated(row.name);
            Heads.draw(gui, row.id, row.display, 2, rowY + 2, head);
            Ui.clipCorners(gui, 2, rowY + 2, head, head, 5, -15329507);
            gui.text(this.font, Component.literal(row.display), textX, rowY + 2, TEXT_WHITE, false);
            // Donor heart after the name.
            int nameEnd = textX + this.font.width(row.display) + 6;
            if (donor(row)) {
                Ui.icon(gui, "heart_fill", nameEnd, rowY + 2, 9, -41620);
                // Each mark after the name moves nameEnd along, so the next mark starts after it.
                nameEnd += 12;
            }
            // The player's badge tile follows the name. Badge keys without a tile are skipped.
            String slotBadge = Flair.forPlayer(null, row.name).badge();
            // This loop runs over a list of zero or one badge, so an unknown badge key draws
            // nothing.
            for (String tag : Flair.TAGS.contains(slotBadge) ? List.of(slotBadge) : List.<String>of()) {
                // The whole 64x64 texture is drawn scaled down into a 10x10 tile.
                gui.blit(RenderPipelines.GUI_TEXTURED, Flair.tagTexture(tag), nameEnd, rowY + 1, 0, 0, 10, 10, 64, 64, 64, 64);
                nameEnd += 12;
            }
            // Blocking is local, so the row shows it without a fetch.
            if (BlockedPlayers.isBlocked(row.name)) {
                String blocked = Lang.raw("capesmod.players.tag_blocked");
                gui.text(this.font, Component.literal(blocked), nameEnd, rowY + 2, TEXT_RED, false);
                nameEnd += this.font.width(blocked) + 6;
            }
            // Marks a player we have already reported, and whether that report has been seen.
            GalleryClient.MyReport pending = reported.get(row.name);
            if (pending != null) {
                gui.text(this.font,
                        Component.literal(Lang.raw(pending.seen() ? "capesmod.players.tag_reported_seen" : "capesmod.players.tag_reported")),
                        nameEnd, rowY + 2, TEXT_ORANGE, false);
            }
            if (owner) {
                // For owners only, the second line shows the cape, or the private label when the
                // player hides it.
                String loadout = CapeSyncHttp.privateHidden(row.name) ? Lang.raw("capesmod.players.cape.private") : capeLabel(row.cape);
                if (outdated) {
                    loadout += "  " + Lang.raw("capesmod.players.old_version");
                }
                gui.text(this.font, Component.literal(this.font.plainSubstrByWidth(loadout, maxW)), textX, rowY + 14, TEXT_LIGHT, false);
            }
            rowY += ROW_H;
        }

        // A status answer takes the line first. The account hint only shows when there is no
        // answer.
        if (!status.isEmpty()) {
            gui.centeredText(this.font, Component.literal(status), this.width / 2, this.height - 44, statusIsGood ? TEXT_GREEN : TEXT_RED);
        } else if (!reportsKnown) {
            // Only when no answer is on screen, so the two messages never share the line.
            gui.centeredText(this.font, Lang.text("capesmod.players.report.needs_account"), this.width / 2, this.height - 44, TEXT_GRAY);
        }

        // Widgets next, then the icons drawn over the row buttons.
        drawingWidgets = true;
        // The finally always clears the flag. If a draw threw and left it set, every later rebuild
        // would be deferred and the rows would never change again.
        try {
            Frame.base(this, () -> super.extractRenderState(gui, mouseX, mouseY, partialTicks));
        } finally {
            drawingWidgets = false;
        }
        pager.drawArrows(gui);
        int index = 0;
        // reportButtons and blockButtons hold one entry per row of shown, in the same order,
        // because rebuildRows builds them from the same pageRows() list.
        for (Row row : shown) {
            Button report = reportButtons.get(index);
            Button block = blockButtons.get(index);
            Ui.icon(gui, "flag", report.getX() + 7, report.getY() + 5, ICON, report.active ? -669621 : -9670276);
            // A lock when the verb is unblock, so the toggle tells the truth without the hover.
            Ui.icon(gui, BlockedPlayers.isBlocked(row.name) ? "lock" : "ban", block.getX() + 7, block.getY() + 5, ICON, block.active ? -3552044 : -9670276);
            // The heart toggle reads as granted or not even before the tooltip does.
            if (owner && index < donorButtons.size()) {
                Button heart = donorButtons.get(index);
                Ui.icon(gui, donor(row) ? "heart_fill" : "heart", heart.getX() + 7, heart.getY() + 5, ICON, donor(row) ? -41620 : -9670276);
            }
            index++;
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    private record Row(String name, String display, String id, SharedCape cape) {
    }
}
