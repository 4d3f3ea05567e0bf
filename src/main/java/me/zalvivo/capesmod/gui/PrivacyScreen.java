/*
 * Shows and edits who may see the player's capes: a button cycles the privacy mode stored in
 * CapesConfig, and a name box adds entries to the allowed-viewers list, which is drawn below as
 * pages of rows with a remove button each. Every change goes straight to CapesConfig, and the list
 * is re-read from there on each rebuild and each frame, so no copy is kept here. After any add or
 * remove, rebuildRows must run so the remove buttons match the current page. The status line at
 * the bottom reports the outcome of the last action in green or red.
 */
package me.zalvivo.capesmod.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.PrivateCapes;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Controls for who can look at the capes: everyone, nobody at all, or a hand
 * picked list of names. Getting the names wrong or adding yourself are both
 * refused rather than quietly ignored.
 */
public class PrivacyScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;
    private static final int TEXT_PINK = 0xFFFF88CC;

    private static final int ROW_W = 280;
    private static final int ROW_H = 24;
    private static final int HEAD = 16;
    private static final int LIST_TOP = 116;

    private final Screen parent;

    private Button privateButton;
    private EditBox nameBox;
    private Button addButton;

    private final List<Button> removeButtons = new ArrayList<>();

    private int page;

    private String status = "";
    private boolean statusIsGood;

    public PrivacyScreen(Screen parent) {
        super(Lang.text("capesmod.privacy.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centres the 280-wide column; for a width of 400 the left edge is (400 - 280) / 2 = 60.
        int left = (width - ROW_W) / 2;

        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose()).bounds(20, 8, 20, 20).build());

        privateButton = addRenderableWidget(Button
                .builder(privateLabel(), b -> {
                    // Moves to the next Privacy constant in declaration order and wraps from the
                    // last back to the first, then relabels the button and clears any old status
                    // message.
                    CapesConfig.Privacy[] all = CapesConfig.Privacy.values();
                    CapesConfig.setPrivacy(all[(CapesConfig.getPrivacy().ordinal() + 1) % all.length]);
                    privateButton.setMessage(privateLabel());
                    say("", true);
                }).bounds(left, 40, ROW_W, 20)
                .tooltip(Tooltip.create(Lang.text("capesmod.privacy.private.tooltip"))).build());

        // The box is 280 - 80 - 4 = 196 wide, which leaves a 4 px gap before the 80-wide add
        // button at the right end of the same row.
        nameBox = new EditBox(font, left, 70, ROW_W - 80 - 4, 20, Lang.text("capesmod.privacy.name_hint"));
        nameBox.setMaxLength(16);
        nameBox.setHint(Lang.text("capesmod.privacy.name_hint"));
        addRenderableWidget(nameBox);

        addButton = addRenderableWidget(Button
                .builder(Lang.text("capesmod.privacy.add"), b -> add())
                .bounds(left + ROW_W - 80, 70, 80, 20).build());

        addRenderableWidget(Button.builder(Component.literal("<"), b -> changePage(-1)).bounds(width - 64, 8, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> changePage(1)).bounds(width - 40, 8, 20, 20).build());

        rebuildRows();
    }

    private Component privateLabel() {
        return Lang.text("capesmod.privacy.private", privacyName());
    }

    /**
     * Package-visible so other screens can show the current mode; the switch expression has no
     * default, so it covers every Privacy constant and turns each one into a language-key suffix.
     */
    static String privacyName() {
        return Lang.raw("capesmod.privacy.private." + switch (CapesConfig.getPrivacy()) {
            case EVERYONE -> "everyone";
            case LIST -> "list";
            case NOBODY -> "nobody";
        });
    }

    /**
     * The checks run from cheapest to strictest: a blank name does nothing, your own name is
     * refused, then the list size limit, and only then does CapesConfig get to accept or reject
     * the name.
     */
    private void add() {
        String name = nameBox.getValue().trim();
        if (name.isEmpty()) return;

        String you = minecraft.getUser().getName();
        // The comparison ignores case, so "Steve" is refused for a user named "steve"; if the user
        // name is null, this check is skipped.
        if (you != null && you.equalsIgnoreCase(name)) {
            say(Lang.raw("capesmod.privacy.not_yourself"), false);
            return;
        }
        // The limit comes from PrivateCapes.limit() and is also passed into the message; donors
        // and free users get different message keys.
        if (CapesConfig.getAllowedViewers().size() >= PrivateCapes.limit()) {
            say(Lang.raw(CapesConfig.isDonor() ? "capesmod.privacy.full" : "capesmod.privacy.full_free",
                    PrivateCapes.limit()), false);
            return;
        }
        // A false result from CapesConfig is shown as a bad name, and the box keeps its text so
        // the user can correct it.
        if (!CapesConfig.addAllowedViewer(name)) {
            say(Lang.raw("capesmod.privacy.bad_name"), false);
            return;
        }

        nameBox.setValue("");
        say(Lang.raw("capesmod.privacy.added", name), true);
        rebuildRows();
    }

    /**
     * Fills the space between LIST_TOP and a 40 px bottom band; for a height of 240 that gives
     * (240 - 116 - 40) / 24 = 3 rows, and it never drops below 1.
     */
    private int rowsPerPage() {
        return Math.max(1, ((height - LIST_TOP) - 40) / ROW_H);
    }

    private int pages() {
        int count = CapesConfig.getAllowedViewers().size();
        int per = rowsPerPage();
        // Ceiling division; 7 names at 3 per page gives (7 + 2) / 3 = 3 pages, and an empty list
        // still counts as one page.
        return Math.max(1, (count + per - 1) / per);
    }

    private void changePage(int delta) {
        page = Mth.clamp(page + delta, 0, pages() - 1);
        rebuildRows();
    }

    private List<String> pageRows() {
        List<String> all = CapesConfig.getAllowedViewers();
        // The page is re-clamped here because a removal can shrink the list; with 3 rows per page,
        // removing the only name on page 3 of 7 moves the view back to page 2.
        page = Mth.clamp(page, 0, pages() - 1);
        int per = rowsPerPage();
        int start = Math.min(page * per, all.size());
        int end = Math.min(all.size(), start + per);
        return all.subList(start, end);
    }

    private void rebuildRows() {
        // Old remove buttons are taken out first; without this, each rebuild would stack new
        // buttons on top of stale ones.
        for (Button b : removeButtons) removeWidget(b);
        removeButtons.clear();

        int left = (width - ROW_W) / 2;
        int y = LIST_TOP;
        for (String name : pageRows()) {
            Button remove = Button
                    .builder(Lang.text("capesmod.privacy.remove"), b -> {
                        CapesConfig.removeAllowedViewer(name);
                        say(Lang.raw("capesmod.privacy.removed", name), true);
                        rebuildRows();
                    }).bounds(left + ROW_W - 70, y, 70, 20).build();
            removeButtons.add(addRenderableWidget(remove));
            y += ROW_H;
        }
    }

    private void say(String text, boolean good) {
        status = text;
        statusIsGood = good;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(g, width, height);
        ChristmasGui.title(g, font, title, width / 2, 13, TEXT_WHITE);

        int left = (width - ROW_W) / 2;
        int count = CapesConfig.getAllowedViewers().size();
        boolean unlimited = CapesConfig.isDonor();
        // Donors see a plain count in pink; everyone else sees the count against a fixed figure of
        // 3.
        String counter = unlimited
                ? Lang.raw("capesmod.privacy.count", count)
                : Lang.raw("capesmod.privacy.count_free", count, 3);
        g.text(font, Component.literal(counter), left, 100, unlimited ? TEXT_PINK : TEXT_GRAY, false);

        String shown = Lang.raw("capesmod.page", page + 1, pages());
        // Right-aligned so the page text ends 70 px from the right edge, just left of the two
        // arrow buttons.
        g.text(font, Component.literal(shown), width - 70 - font.width(shown), 14, TEXT_GRAY, false);

        List<String> rows = pageRows();
        if (rows.isEmpty()) {
            g.centeredText(font, Lang.text("capesmod.privacy.empty"), width / 2, LIST_TOP + 16, TEXT_GRAY);
        }

        List<String> noMod = CapeSyncHttp.unknownAllowed();
        Map<String, String> ids = CapeSyncHttp.playerIds();

        int y = LIST_TOP;
        for (String name : rows) {
            Heads.draw(g, ids.get(name), name, left, y + 2, HEAD);
            g.text(font, Component.literal(name), left + HEAD + 6, y + 6, TEXT_WHITE, false);

            // Names are lowercased with the root locale before the lookup, so the unknown list is
            // matched in lowercase.
            if (noMod.contains(name.toLowerCase(Locale.ROOT))) {
                String tag = Lang.raw("capesmod.privacy.no_mod");
                // The tag starts 6 px after the drawn name, using the name's measured width.
                g.text(font, Component.literal(tag), left + HEAD + 6 + 6 + font.width(name), y + 6, TEXT_GRAY, false);
            }
            y += ROW_H;
        }

        if (!status.isEmpty()) {
            g.centeredText(font, Component.literal(status), width / 2, height - 26, statusIsGood ? TEXT_GREEN : TEXT_RED);
        }
        g.centeredText(font, Lang.text("capesmod.privacy.note"), width / 2, height - 14, TEXT_GRAY);

        // The superclass rendering, which draws the widgets, runs through Frame.base after all the
        // text above.
        Frame.base(this, () -> super.extractRenderState(g, mouseX, mouseY, partialTick));
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
