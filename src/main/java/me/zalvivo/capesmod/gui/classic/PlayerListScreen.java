/*
 * Shows every player in the cape-sync roster as a paged list that can be searched by name, with
 * report and block buttons on each row, plus a donor toggle when the current user owns the
 * gallery. init() and load() fill `rows` from the CapeSyncHttp cache and the user's own reports
 * from GalleryClient. The async callbacks then run collect() and rebuildRows(), which recreates
 * the row buttons for the current page. A rebuild asked for while the superclass draws widgets is
 * deferred through `drawingWidgets`/`rowsWanted` until the next frame. Button actions post their
 * outcome to a one-line status footer via say(), and load() repeats every RELOAD_TICKS ticks.
 */
package me.zalvivo.capesmod.gui.classic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.Heads;
import me.zalvivo.capesmod.gui.Icons;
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
 * Lists the players known to the cape sync — the full roster, whether or not they're in
 * the world right now, paged and searchable by name.
 */
public class PlayerListScreen extends Screen {


    private static final int TITLE_Y = 13;

    /**
     * Names and cape labels start here, to the right of the HEAD-sized head at ROW_INDENT (20 + 20
     * leaves an 8-pixel gap).
     */
    private static final int NAME_X = 48;

    /**
     * Vertical pitch of a row; buttons sit at y + 3 with height HEAD, so they fill pixels 3 to 23
     * of each 28-pixel row.
     */
    private static final int ROW_H = 28;
    private static final int HEAD = 20;

    private static final int ROW_INDENT = 20;
    /**
     * Y of the first row, just below the search box, which spans 34 to 54.
     */
    private static final int STICK_TOP = 64;
    /**
     * 600 ticks, about 30 seconds at the client's 20 ticks per second, between automatic reloads.
     */
    private static final int RELOAD_TICKS = 12 * 50;

    private final Screen parent;

    /**
     * `name` is the roster key and `display` may carry the in-world capitalization. `id` is ""
     * when no id is known, and `cape` may be null, which capeLabel and reportable both accept.
     */
    private record Row(String name, String display, String id, SharedCape cape) {
    }

    /**
     * Full sorted roster, replaced as a whole by collect(). It starts empty until the first
     * collect.
     */
    private List<Row> rows = List.of();

    /**
     * The user's own reports, keyed by target name as the server returns it; rows look themselves
     * up by `name`.
     */
    private final Map<String, GalleryClient.MyReport> reported = new HashMap<>();
    /**
     * Every per-row widget added to the screen, so rebuildRows can remove exactly these and keep
     * the navigation buttons and the search box.
     */
    private final List<Button> rowButtons = new ArrayList<>();
    /**
     * True only while super.extractRenderState runs; any rebuildRows call in that window just sets
     * `rowsWanted`.
     */
    private boolean drawingWidgets;
    private boolean rowsWanted;
    /**
     * One entry per shown row, in page order; rendering reads them by index to paint icons onto
     * the buttons.
     */
    private final List<Button> reportButtons = new ArrayList<>();
    private final List<Button> blockButtons = new ArrayList<>();

    /**
     * Filled only when `owner` is true, so it can be shorter than the other button lists.
     */
    private final List<Button> donorButtons = new ArrayList<>();

    /**
     * Set from GalleryClient.owns after a gallery refresh; it adds the donor column and the
     * cape-label line.
     */
    private boolean owner;

    private EditBox searchBox;

    /**
     * Already trimmed and lowercased by the search box responder.
     */
    private String filter = "";

    private int page;
    private int sinceLoad;
    /**
     * True while a report, cancel or donor request is pending; it disables those buttons but not
     * the block buttons.
     */
    private boolean busy;

    /**
     * Stays false while myReports returns null; the footer then shows the account hint whenever no
     * status is set.
     */
    private boolean reportsKnown;

    private String status = "";
    private boolean statusIsGood;

    public PlayerListScreen(Screen parent) {
        super(Lang.text("capesmod.players.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
                .bounds(ROW_INDENT, 8, 20, 20).build());

        // Page arrows sit at the top right: "<" at width - 64 and ">" at width - 44.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(width - ROW_INDENT - 44, 8, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> changePage(+1))
                .bounds(width - ROW_INDENT - 20, 8, 20, 20).build());

        searchBox = new EditBox(font, width / 2 - 100, 34, 200, 20,
                Lang.text("capesmod.players.search_hint"));
        searchBox.setMaxLength(16);
        searchBox.setHint(Lang.text("capesmod.players.search_hint"));
        // Restores the previous search when init runs again, for example after a resize.
        searchBox.setValue(filter);
        // Each edit normalizes the text, returns to page 0 and rebuilds the buttons for the new
        // result set.
        searchBox.setResponder(s -> {
            filter = s.trim().toLowerCase(Locale.ROOT);
            page = 0;
            rebuildRows();
        });
        addRenderableWidget(searchBox);

        // Builds rows from the cached roster first so the list appears at once; load() then asks
        // for fresh data.
        collect();
        rebuildRows();
        load();

        // Rebuilds only when ownership actually changes, since that adds or removes the donor
        // buttons.
        GalleryClient.refresh(false, () -> {
            boolean isOwner = GalleryClient.owns(Minecraft.getInstance().getUser().getName());
            if (isOwner != owner) {
                owner = isOwner;
                rebuildRows();
            }
        });
    }

    /**
     * A player with no flair entry counts as not a donor.
     */
    private static boolean donor(Row row) {
        Flair flair = CapeSyncHttp.flairOf(row.name);
        return flair != null && flair.donor();
    }

    @Override
    public void tick() {
        super.tick();
        // Pre-increment, so load() runs on the 600th tick and resets the counter to 0.
        if (++sinceLoad >= RELOAD_TICKS) load();
    }

    /**
     * Starts two independent requests, and each callback rebuilds on its own. The roster callback
     * ignores `ok`, so rows are recollected from whatever the cache then holds.
     */
    private void load() {
        sinceLoad = 0;
        CapeSyncHttp.refresh(ok -> {
            collect();
            rebuildRows();
        });
        GalleryClient.myReports(list -> {
            reported.clear();
            // A null list means the reports could not be fetched; `reported` stays empty and the
            // footer hint appears.
            reportsKnown = list != null;
            if (list != null) for (GalleryClient.MyReport r : list) reported.put(r.target(), r);
            rebuildRows();
        });
    }

    /**
     * Merges the synced roster with the names of players in the current world; there are none when
     * not connected.
     */
    private void collect() {

        Map<String, SharedCape> players = CapeSyncHttp.players();
        Map<String, String> ids = CapeSyncHttp.playerIds();
        Map<String, String> onlineNames = new HashMap<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            for (PlayerInfo info : connection.getOnlinePlayers()) {
                String name = info.getProfile().name();
                // Keyed by lowercase name, so a roster key such as "steve" picks up the in-world
                // spelling "Steve" for `display`.
                onlineNames.put(name.toLowerCase(Locale.ROOT), name);
            }
        }
        List<Row> next = new ArrayList<>();
        for (var entry : players.entrySet()) {
            String name = entry.getKey();
            next.add(new Row(name, onlineNames.getOrDefault(name, name),
                    ids.getOrDefault(name, ""), entry.getValue()));
        }
        // Case-sensitive ordering by roster key, which keeps the page contents stable between
        // reloads.
        next.sort((a, b) -> a.name().compareTo(b.name()));
        rows = next;
    }

    /**
     * Returns `rows` itself when there is no filter. Otherwise it returns a new list of rows whose
     * stored name contains the lowercase filter as-is.
     */
    private List<Row> visible() {
        if (filter.isEmpty()) return rows;
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (r.name().contains(filter)) out.add(r);
        }
        return out;
    }

    /**
     * Rows that fit between STICK_TOP and an 18-pixel footer; for example height 240 gives (240 -
     * 64 - 18) / 28 = 5. Never less than 1.
     */
    private int rowsPerPage() {
        return Math.max(1, (height - STICK_TOP - 18) / ROW_H);
    }

    /**
     * Ceiling division with a floor of 1; for example 11 rows at 5 per page gives (11 + 4) / 5 =
     * 3, and 0 rows still gives 1 page.
     */
    private int pages() {
        return Math.max(1, (visible().size() + rowsPerPage() - 1) / rowsPerPage());
    }

    private void changePage(int step) {
        page = Mth.clamp(page + step, 0, pages() - 1);
        rebuildRows();
    }

    /**
     * Clamps `page` again because a narrower filter or a smaller window can cut the page count.
     * The clamped `from` keeps subList in range even on an empty list.
     */
    private List<Row> pageRows() {
        List<Row> all = visible();
        page = Mth.clamp(page, 0, pages() - 1);
        int from = Math.min(page * rowsPerPage(), all.size());
        int to = Math.min(all.size(), from + rowsPerPage());
        return all.subList(from, to);
    }

    /**
     * Case-insensitive match against the logged-in user's name; the user's own row cannot be
     * reported or blocked.
     */
    private boolean self(Row row) {
        String me = Minecraft.getInstance().getUser().getName();
        return me != null && me.equalsIgnoreCase(row.name());
    }

    /**
     * Only custom and OptiFine capes with a non-empty id can be reported.
     */
    private static boolean reportable(SharedCape cape) {
        return cape != null && (cape.kind() == SharedCape.Kind.CUSTOM || cape.kind() == SharedCape.Kind.OPTIFINE)
                && !cape.id().isEmpty();
    }

    /**
     * Replaces all per-row buttons for the current page, using `busy`, `owner`, `reported` and the
     * block state to set each button's tooltip and enabled state.
     */
    private void rebuildRows() {
        if (drawingWidgets) {
            rowsWanted = true;
            return;
        }
        rowsWanted = false;
        for (Button b : rowButtons) removeWidget(b);
        rowButtons.clear();
        reportButtons.clear();
        blockButtons.clear();
        donorButtons.clear();
        int y = STICK_TOP;
        for (Row row : pageRows()) {
            boolean me = self(row);
            if (owner) {
                boolean isDonor = donor(row);
                // Placed at width - 100; it always offers the opposite of the row's current donor
                // state.
                Button donate = Button.builder(Component.empty(),
                                b -> onDonor(row, !isDonor))
                        .bounds(width - ROW_INDENT - 80, y + 3, 24, HEAD)
                        .tooltip(Tooltip.create(Lang.text(isDonor
                                ? "capesmod.players.donor.remove_tooltip"
                                : "capesmod.players.donor.add_tooltip")))
                        .build();
                donate.active = !busy;
                rowButtons.add(addRenderableWidget(donate));
                donorButtons.add(donate);
            }
            GalleryClient.MyReport already = reported.get(row.name());
            Button report = Button.builder(Component.empty(),
                            b -> onReport(row))
                    .bounds(width - ROW_INDENT - 52, y + 3, 24, HEAD)
                    .tooltip(Tooltip.create(Lang.text(already != null
                            ? "capesmod.players.report.cancel_tooltip"
                            : "capesmod.players.report.tooltip")))
                    .build();
            // Enabled for another player when idle, either to cancel an existing report or to file
            // one on a reportable cape.
            report.active = !me && !busy && (already != null || reportable(row.cape()));
            Button block = Button.builder(Component.empty(),
                            b -> onBlock(row))
                    .bounds(width - ROW_INDENT - 24, y + 3, 24, HEAD)
                    .tooltip(Tooltip.create(Lang.text(BlockedPlayers.isBlocked(row.name())
                            ? "capesmod.players.unblock.tooltip"
                            : "capesmod.players.block.tooltip")))
                    .build();
            // Blocking is local and synchronous, so it ignores `busy`.
            block.active = !me;
            rowButtons.add(addRenderableWidget(report));
            rowButtons.add(addRenderableWidget(block));
            reportButtons.add(report);
            blockButtons.add(block);
            y += ROW_H;
        }
    }

    /**
     * An existing report is cancelled, unless the server has already seen it; otherwise a
     * confirmation screen guards a new report.
     */
    private void onReport(Row row) {
        GalleryClient.MyReport mine = reported.get(row.name());
        if (mine != null) {
            if (mine.seen()) {
                say(Lang.raw("capesmod.players.report.already_seen"), false);
                return;
            }
            // Sets `busy` and rebuilds before the request so the buttons are disabled while it is
            // in flight.
            busy = true;
            rebuildRows();
            GalleryClient.cancelReport(mine.id(), result -> {
                busy = false;
                // Only the literal "ok" means success; every other result goes through explain().
                if ("ok".equals(result)) {
                    reported.remove(row.name());
                    say(Lang.raw("capesmod.players.report.cancelled", row.display()), true);
                } else {
                    say(explain(result), false);
                }
                rebuildRows();
            });
            return;
        }
        if (!reportable(row.cape())) return;
        // The callback returns to this screen before reporting, so the status text shows here in
        // both cases.
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            minecraft.setScreenAndShow(this);
            if (confirmed) report(row);
        }, Lang.text("capesmod.players.report.title", row.display()),
                Lang.text("capesmod.players.report.body", capeLabel(row.cape()))));
    }

    private void report(Row row) {
        busy = true;
        rebuildRows();
        // Sends the display name, the id ("" if unknown), the cape kind's enum name and the cape
        // id.
        GalleryClient.report(row.display(), row.id(),
                row.cape().kind().name(), row.cape().id(),
                result -> {
                    busy = false;
                    if ("ok".equals(result)) {
                        say(Lang.raw("capesmod.players.report.sent", row.display()), true);
                        // Fetches the reports again so the new one shows up with its marker and a
                        // cancel tooltip; `reportsKnown` is not changed here.
                        GalleryClient.myReports(list -> {
                            reported.clear();
                            if (list != null) {
                                for (GalleryClient.MyReport r : list) reported.put(r.target(), r);
                            }
                            rebuildRows();
                        });
                    } else {
                        say(explain(result), false);
                        rebuildRows();
                    }
                });
    }

    private void onDonor(Row row, boolean grant) {
        busy = true;
        rebuildRows();
        // An empty id is sent as null.
        GalleryClient.donor(grant, row.display(), row.id().isEmpty() ? null : row.id(),
                result -> {
                    busy = false;
                    if ("ok".equals(result)) {
                        say(Lang.raw(grant ? "capesmod.players.donor.added"
                                : "capesmod.players.donor.removed", row.display()), true);
                        // Refreshes the roster after success so the donor flair, and with it the
                        // heart and tooltip, reflects the change.
                        CapeSyncHttp.refresh(ok -> {
                            collect();
                            rebuildRows();
                        });
                    } else {
                        say("error:no-such-account".equals(result)
                                ? Lang.raw("capesmod.blacklist.no_account", row.display())
                                : Lang.raw("capesmod.moderation.refused"), false);
                        rebuildRows();
                    }
                });
    }

    /**
     * Toggles the block state from the current BlockedPlayers state, then rebuilds to flip the
     * tooltip and the lock icon.
     */
    private void onBlock(Row row) {
        if (BlockedPlayers.isBlocked(row.name())) {
            BlockedPlayers.unblock(row.name());
            say(Lang.raw("capesmod.players.unblocked", row.display()), true);
        } else {
            BlockedPlayers.block(row.name(), row.id());
            say(Lang.raw("capesmod.players.blocked", row.display()), true);
        }
        rebuildRows();
    }

    /**
     * Maps server result codes to user-facing messages; any unlisted code gets the generic
     * refusal.
     */
    private static String explain(String result) {
        return switch (result) {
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

    /**
     * The status persists until the next call replaces it; an empty status lets the account hint
     * show.
     */
    private void say(String text, boolean good) {
        status = text;
        statusIsGood = good;
    }

    static String capeLabel(SharedCape cape) {
        if (cape == null) return Lang.raw("capesmod.players.cape.none");
        return switch (cape.kind()) {
            case NONE -> Lang.raw("capesmod.players.cape.none");
            case CUSTOM -> Lang.raw("capesmod.players.cape.custom");
            case OPTIFINE -> Lang.raw("capesmod.cape.optifine_of", cape.id());
            case VANILLA_OWN -> Lang.raw("capesmod.players.cape.mojang_own");
            case VANILLA_PRESET -> Lang.raw("capesmod.players.cape.mojang_preset", cape.id());
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(g, width, height);
        // Applies a rebuild deferred during the previous frame's widget pass before anything is
        // drawn.
        if (rowsWanted) rebuildRows();
        ChristmasGui.title(g, font,
                Lang.text("capesmod.players.title_count", rows.size()),
                width / 2, TITLE_Y, 0xFFFFFFFF);

        int everSeen = CapeSyncHttp.everSeen();
        if (everSeen > 0) {
            g.text(font, Lang.text("capesmod.players.ever", everSeen), ROW_INDENT, 40, 0xFFAAAAAA, false);
        }
        String pageText = Lang.raw("capesmod.page", page + 1, pages());
        // Right-aligned to end 6 pixels left of the "<" page button at width - 20 - 44.
        g.text(font, Component.literal(pageText),
                width - ROW_INDENT - 24 - 20 - 6 - font.width(pageText), 14, 0xFFAAAAAA, false);

        List<Row> shown = pageRows();
        if (shown.isEmpty()) {
            g.centeredText(font, Lang.text("capesmod.players.empty"), width / 2, STICK_TOP + 20, 0xFFAAAAAA);
        }

        // Space left for the cape label once the button column is taken out (60 pixels, or 88 with
        // the donor button); for example width 400 without ownership gives 400 - 20 - 60 - 48 =
        // 272.
        int nameBudget = width - ROW_INDENT - (owner ? 88 : 60) - NAME_X;

        int y = STICK_TOP;
        for (Row row : shown) {
            boolean outdated = CapeSyncHttp.outdated(row.name());
            Heads.draw(g, row.id(), row.display(), ROW_INDENT, y + 3, HEAD);
            g.text(font, Component.literal(row.display()), NAME_X, y + 2, 0xFFFFFFFF, false);
            // X for the markers after the name; each one drawn moves it right, so the heart,
            // blocked and reported tags line up in that order.
            int tag = NAME_X + font.width(row.display()) + 6;
            if (donor(row)) {
                g.blit(RenderPipelines.GUI_TEXTURED, Flair.HEART_ICON, tag, y + 2, 0.0F, 0.0F, 9, 9, 9, 9);
                tag += 12;
            }
            if (BlockedPlayers.isBlocked(row.name())) {
                String marker = Lang.raw("capesmod.players.tag_blocked");
                g.text(font, Component.literal(marker), tag, y + 2, 0xFFDD7F7F, false);
                tag += font.width(marker) + 6;
            }
            GalleryClient.MyReport mine = reported.get(row.name());
            if (mine != null) {
                String marker = Lang.raw(mine.seen()
                        ? "capesmod.players.tag_reported_seen" : "capesmod.players.tag_reported");
                g.text(font, Component.literal(marker), tag, y + 2, 0xFFFFB347, false);
            }
            if (owner) {
                boolean hidden = CapeSyncHttp.privateHidden(row.name());
                String label = hidden ? Lang.raw("capesmod.players.cape.private")
                        : capeLabel(row.cape());
                // The version note is appended before truncation, so a long label may hide it.
                if (outdated) label += "  " + Lang.raw("capesmod.players.old_version");
                g.text(font, Component.literal(font.plainSubstrByWidth(label, nameBudget)),
                        NAME_X, y + 14, 0xFFDDDDDD, false);
            }
            y += ROW_H;
        }

        // A status message takes priority over the account hint.
        if (!status.isEmpty()) {
            g.centeredText(font, Component.literal(status), width / 2, height - 14,
                    statusIsGood ? 0xFF7FDD7F : 0xFFDD7F7F);
        } else if (!reportsKnown) {
            g.centeredText(font, Lang.text("capesmod.players.report.needs_account"),
                    width / 2, height - 14, 0xFFAAAAAA);
        }

        // Rebuilding widgets while the superclass iterates them is deferred until the next frame.
        drawingWidgets = true;
        // The finally block clears the flag even if the widget pass throws, so later rebuilds are
        // not stuck deferred.
        try {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
        } finally {
            drawingWidgets = false;
        }
        // Icons are drawn after the widgets so they sit on top of the empty-labelled buttons. The
        // index pairs each shown row with the buttons built in the same page order.
        int index = 0;
        for (Row row : shown) {
            Button report = reportButtons.get(index);
            Button block = blockButtons.get(index);
            Icons.warning(g, report.getX() + 4, report.getY() + 2);
            Icons.lock(g, block.getX() + 4, block.getY() + 2, BlockedPlayers.isBlocked(row.name()));
            // The size check covers frames where ownership was just set but the donor buttons have
            // not been rebuilt yet.
            if (owner && index < donorButtons.size()) {
                Button donate = donorButtons.get(index);
                g.blit(RenderPipelines.GUI_TEXTURED,
                        donor(row) ? Flair.HEART_ICON : Flair.heartTexture("container"),
                        donate.getX() + 8, donate.getY() + 6, 0.0F, 0.0F, 9, 9, 9, 9);
            }
            index++;
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        minecraft.setScreenAndShow(parent);
    }
}
