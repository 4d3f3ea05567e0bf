/*
 * Lets the player choose who may see their cape and keep the list of names allowed to see it. A
 * button steps through the privacy settings in CapesConfig. A text box with an add button puts
 * names on the allowed-viewers list, which is shown a page at a time with a remove button for each
 * name. Every change is written straight to CapesConfig, and rebuildRows then remakes the remove
 * buttons from that list. Both the buttons and the drawn rows come from pageRows, so they stay
 * lined up. The result of each add or remove shows as one green or red status line near the
 * bottom.
 */
package me.zalvivo.capesmod.gui.classic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.Heads;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.PrivateCapes;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class PrivacyScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;
    private static final int TEXT_PINK = 0xFFFF88CC;

    // how wide the list is
    private static final int ROW_W = 280;
    // how much room each person's row takes
    private static final int ROW_H = 24;
    // size of each head icon
    private static final int HEAD = 16;
    // where the list of people starts
    private static final int LIST_TOP = 116;

    /**
     * screen to go back to when this one closes
     */
    private final Screen parent;
    private Button privateButton;
    private EditBox nameBox;
    private Button addButton;
    // remove button, by the row it's on
    private final List<Button> removeButtons = new ArrayList<>();
    // what page we're looking at
    private int page;

    // last message
    private String status = "";
    // true if it was good
    private boolean statusIsGood;

    public PrivacyScreen(Screen parent) {
        super(Lang.text("capesmod.privacy.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // x where the 280-wide list starts so it sits in the middle of the screen
        int left = (width - ROW_W) / 2;

        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
                .bounds(20, 8, 20, 20).build());

        privateButton = addRenderableWidget(Button.builder(privateLabel(), b -> {
            // pick the next setting
            CapesConfig.Privacy[] all = CapesConfig.Privacy.values();
            // step to the next setting by ordinal, and the modulo wraps from the last one back to
            // the first
            CapesConfig.setPrivacy(all[(CapesConfig.getPrivacy().ordinal() + 1) % all.length]);
            privateButton.setMessage(privateLabel());
            // clears any old message, since an empty status is not drawn
            say("", true);
        }).bounds(left, 40, ROW_W, 20)
                .tooltip(Tooltip.create(Lang.text("capesmod.privacy.private.tooltip"))).build());

        // type a name
        nameBox = new EditBox(font, left, 70, ROW_W - 80 - 4, 20, Lang.text("capesmod.privacy.name_hint"));
        nameBox.setMaxLength(16);
        nameBox.setHint(Lang.text("capesmod.privacy.name_hint"));
        addRenderableWidget(nameBox);

        addButton = addRenderableWidget(Button.builder(Lang.text("capesmod.privacy.add"), b -> add())
                .bounds(left + ROW_W - 80, 70, 80, 20).build());

        addRenderableWidget(Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(width - 64, 8, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(width - 40, 8, 20, 20).build());

        rebuildRows();
    }

    private Component privateLabel() {
        return Lang.text("capesmod.privacy.private", privacyName());
    }

    /**
     * turns the current setting into its text; the switch has no default branch, so it covers each
     * value of the setting
     */
    static String privacyName() {
        return switch (CapesConfig.getPrivacy()) {
            case EVERYONE -> Lang.raw("capesmod.privacy.private.everyone");
            case LIST -> Lang.raw("capesmod.privacy.private.list");
            case NOBODY -> Lang.raw("capesmod.privacy.private.nobody");
        };
    }

    private void add() {
        // spaces around the name are dropped, and an empty box does nothing and shows no message
        String typed = nameBox.getValue().trim();
        if (typed.isEmpty()) return;

        // you can't add yourself
        var self = minecraft.getUser().getName();
        // the check ignores case, so typing your own name in capitals is still refused
        if (self != null && self.equalsIgnoreCase(typed)) {
            say(Lang.raw("capesmod.privacy.not_yourself"), false);
            return;
        }
        // stop if the list is full
        if (CapesConfig.getAllowedViewers().size() >= PrivateCapes.limit()) {
            say(
                    CapesConfig.isDonor()
                            ? Lang.raw("capesmod.privacy.full", PrivateCapes.limit())
                            : Lang.raw("capesmod.privacy.full_free", PrivateCapes.limit()),
                    false);
            return;
        }
        // a false result from CapesConfig means the name was not taken, so the box keeps the text
        // for the player to fix
        if (!CapesConfig.addAllowedViewer(typed)) {
            say(Lang.raw("capesmod.privacy.bad_name"), false);
            return;
        }
        nameBox.setValue("");
        say(Lang.raw("capesmod.privacy.added", typed), true);
        // rebuild so the new name gets its remove button
        rebuildRows();
    }

    /**
     * e.g. height 240 gives bottom 200 and (200 - 116) / 24 = 3 rows, and a very short screen
     * still gets 1
     */
    private int rowsPerPage() {
        int bottom = height - 40;
        // how many rows fit on the screen
        return Math.max(1, (bottom - LIST_TOP) / ROW_H);
    }

    private int pages() {
        // rounds up: 7 names at 3 rows a page gives (7 + 2) / 3 = 3 pages, and an empty list still
        // counts as 1 page
        return Math.max(1, (CapesConfig.getAllowedViewers().size() + rowsPerPage() - 1) / rowsPerPage());
    }

    private void changePage(int delta) {
        page = Mth.clamp(page + delta, 0, pages() - 1);
        rebuildRows();
    }

    /**
     * Gets the people on the page we're looking at.
     */
    private List<String> pageRows() {
        List<String> all = CapesConfig.getAllowedViewers();
        // the page is clamped here because removing a name or resizing the screen can leave it
        // past the last page
        page = Mth.clamp(page, 0, pages() - 1);
        // first is capped at the list size so subList never starts past the end
        int first = Math.min(page * rowsPerPage(), all.size());
        int last = Math.min(all.size(), first + rowsPerPage());
        return all.subList(first, last);
    }

    private void rebuildRows() {
        // remove old buttons first
        for (Button b : removeButtons) removeWidget(b);
        removeButtons.clear();

        int left = (width - ROW_W) / 2;
        int y = LIST_TOP;
        for (String name : pageRows()) {
            // each button holds its own name, removes it from the config, then rebuilds so later
            // rows move up
            Button b = Button.builder(Lang.text("capesmod.privacy.remove"), btn -> {
                CapesConfig.removeAllowedViewer(name);
                say(Lang.raw("capesmod.privacy.removed", name), true);
                rebuildRows();
            }).bounds(left + ROW_W - 70, y, 70, 20).build();
            removeButtons.add(addRenderableWidget(b));
            // rows step by ROW_H from LIST_TOP, the same as the drawing loop, so each button sits
            // beside its name
            y += ROW_H;
        }
    }

    /**
     * only stores the message, and it is drawn on the next frame
     */
    private void say(String message, boolean good) {
        status = message;
        statusIsGood = good;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(gui, width, height);
        ChristmasGui.title(gui, font, title, width / 2, 13, TEXT_WHITE);

        int left = (width - ROW_W) / 2;

        // count the people
        int count = CapesConfig.getAllowedViewers().size();
        // donors and free players get different count text and colours, and the free text is also
        // given the number 3
        String countText = CapesConfig.isDonor()
                ? Lang.raw("capesmod.privacy.count", count)
                : Lang.raw("capesmod.privacy.count_free", count, 3);
        gui.text(font, Component.literal(countText), left, 100,
                CapesConfig.isDonor() ? TEXT_PINK : TEXT_GRAY, false);

        // show the page number
        String pageText = Lang.raw("capesmod.page", page + 1, pages());
        // right-aligned so it ends 6 pixels left of the page buttons, which start at width - 64
        gui.text(font, Component.literal(pageText), width - 70 - font.width(pageText), 14, TEXT_GRAY, false);

        List<String> rows = pageRows();
        if (rows.isEmpty()) {
            gui.centeredText(font, Lang.text("capesmod.privacy.empty"),
                    width / 2, LIST_TOP + 16, TEXT_GRAY);
        }

        // people who don't have the mod
        List<String> unknownHere = CapeSyncHttp.unknownAllowed();
        // player ids, for the heads
        var ids = CapeSyncHttp.playerIds();

        int y = LIST_TOP;
        for (String name : rows) {
            // head
            Heads.draw(gui, ids.get(name), name, left, y + 2, HEAD);
            gui.text(font, Component.literal(name), left + HEAD + 6, y + 6, TEXT_WHITE, false);

            // names are lowercased before the lookup, so the list from CapeSyncHttp is matched in
            // lower case
            if (unknownHere.contains(name.toLowerCase(Locale.ROOT))) {
                String no = Lang.raw("capesmod.privacy.no_mod");
                gui.text(font, Component.literal(no),
                        left + HEAD + 12 + font.width(name), y + 6, TEXT_GRAY, false);
            }
            y += ROW_H;
        }

        // status message
        if (!status.isEmpty()) {
            // drawn above the fixed note line at height - 14
            gui.centeredText(font, Component.literal(status), width / 2, height - 26,
                    statusIsGood ? TEXT_GREEN : TEXT_RED);
        }
        gui.centeredText(font, Lang.text("capesmod.privacy.note"), width / 2, height - 14, TEXT_GRAY);

        // drawn last so the buttons sit on top of the backdrop and text
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
