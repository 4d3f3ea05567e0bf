/*
 * Draws a shared window frame around the mod's screens and routes clicks on it. The frame has a
 * title bar with back and close boxes, a side rail of navigation places, and a content box to the
 * right. draw runs each frame with the active screen: it calls follow to track screen changes into
 * a back history, then records the rail row rectangles and the box positions in static fields.
 * click reads those fields, so it acts on the layout from the most recent draw. narrow, wide and
 * base swap a framed screen's width and height between the content box and the real scaled window,
 * so layout lands inside the card.
 */
package me.zalvivo.capesmod.gui.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.AccountScreen;
import me.zalvivo.capesmod.gui.AdminScreen;
import me.zalvivo.capesmod.gui.CapeGeneratorScreen;
import me.zalvivo.capesmod.gui.CapesScreen;
import me.zalvivo.capesmod.gui.CapesSettingsScreen;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.HalloweenGui;
import me.zalvivo.capesmod.gui.Heads;
import me.zalvivo.capesmod.gui.HomeScreen;
import me.zalvivo.capesmod.gui.NotificationsScreen;
import me.zalvivo.capesmod.gui.PlayerListScreen;
import me.zalvivo.capesmod.gui.SkinChangerScreen;
import me.zalvivo.capesmod.gui.WardrobeScreen;
import me.zalvivo.capesmod.gui.WelcomeScreen;
import me.zalvivo.capesmod.sync.GalleryClient;
import me.zalvivo.capesmod.sync.MojangSession;
import me.zalvivo.capesmod.sync.SpAccount;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Frame {
    /**
     * title bar height
     */
    public static final int TITLE_H = 22;

    /** one place in the rail. staff flags moderation only screens */
    private record Place(String id, String icon, String key, Supplier<Screen> open, boolean staff) {}

    /**
     * Rail order, mixing String lang keys drawn as group headings with Place rows; a heading takes
     * up vertical gap rather than a row, and draw hides the staff heading together with the staff
     * places, so non-staff users see neither.
     */
    private static final List<Object> PLACES = List.of(
            "capesmod.ui.group.character",
            new Place("home", "house", "capesmod.ui.home", HomeScreen::new, false),
            new Place("CUSTOM", "cape", "capesmod.ui.capes", () -> CapesScreen.at("CUSTOM"), false),
            new Place("OPTIFINE", "optifine", "capesmod.ui.optifine", () -> CapesScreen.at("OPTIFINE"), false),
            new Place("skin", "shirt", "capesmod.ui.skin", () -> new SkinChangerScreen(null), false),
            new Place("wardrobe", "crown", "capesmod.ui.wardrobe", WardrobeScreen::new, false),
            new Place("generate", "wand", "capesmod.ui.generate", () -> new CapeGeneratorScreen(null), false),
            new Place("STORE", "shop", "capesmod.ui.store", () -> CapesScreen.at("STORE"), false),
            "capesmod.ui.group.community",
            new Place("players", "users", "capesmod.ui.players", () -> new PlayerListScreen(null), false),
            new Place("notices", "bell", "capesmod.ui.notices", () -> new NotificationsScreen(null), false),
            "capesmod.ui.group.account",
            new Place("backup", "backup", "capesmod.ui.backup", () -> new AccountScreen(null), false),
            new Place("settings", "settings", "capesmod.ui.settings", () -> new CapesSettingsScreen(null), false),
            "capesmod.ui.group.staff",
            new Place("admin", "shield", "capesmod.ui.admin", AdminScreen::new, true)
    );

    /**
     * Parallel lists rebuilt on every draw: index i of rows is the x, y, w, h of the rail row for
     * rowPlaces index i, which click relies on to map a hit to a place.
     */
    private static final List<int[]> rows = new ArrayList<>();
    private static final List<Place> rowPlaces = new ArrayList<>();
    /**
     * x, y, w, h of the close and back boxes as last drawn; backBox is reset to all zeros whenever
     * there is no history.
     */
    private static int[] closeBox = new int[4];
    private static int[] backBox = new int[4];
    /** screens left behind; the back button pops these */
    private static final ArrayDeque<Screen> history = new ArrayDeque<>();
    /**
     * The screen seen on the previous draw, the nanoTime of that draw, and a flag click sets
     * before popping history so follow does not push the screen being left.
     */
    private static Screen last;
    private static long lastDrawn;
    private static boolean goingBack;

    /** watch the active screen and push the one it replaced */
    private static void follow(Screen now) {
        // Runs on every draw, so screen changes are seen at most one frame late.
        long t = System.nanoTime();
        /* a gap in frames means the framed flow was closed and reopened, start fresh */
        if (t - lastDrawn > 1_500_000_000L) {
            history.clear();
            last = null;
        }
        lastDrawn = t;
        if (now == last) {
            return;
        }
        // Only framed screens are pushed, and never during a back step; push adds at the front, so
        // removeLast drops the oldest once more than 20 are kept.
        if (last != null && !goingBack && framed(last)) {
            history.push(last);
            while (history.size() > 20) {
                history.removeLast();
            }
        }
        // Cleared once the change is seen, so only the one transition after a back click skips the
        // push.
        goingBack = false;
        last = now;
    }

    /** screens that live inside the framed flow, never a literal minecraft screen and never the first run flow */
    public static boolean framed(Object screen) {
        // Classic GUI mode turns framing off for every screen; otherwise a screen is framed by
        // class name alone, being in the gui package but outside its classic subpackage, and not
        // one of the two excluded simple names.
        return screen != null && !CapesConfig.isClassicGui()
                && screen.getClass().getName().startsWith("me.zalvivo.capesmod.gui.")
                && !screen.getClass().getName().startsWith("me.zalvivo.capesmod.gui.classic.")
                && !screen.getClass().getSimpleName().equals("TextPromptScreen")
                && !screen.getClass().getSimpleName().equals("WelcomeScreen");
    }

    /** the main screen, onboarding first, then home or the classic menu */
    public static Screen main() {
        // Until a GUI style has been chosen, the welcome screen is shown whatever the classic
        // setting says.
        if (!CapesConfig.guiChosen()) {
            return new WelcomeScreen();
        }
        return CapesConfig.isClassicGui() ? new me.zalvivo.capesmod.gui.classic.CapesScreen() : new HomeScreen();
    }

    private Frame() {}

    private static int margin(int gw) {
        // Frame inset from the window edges, e.g. 16 at a scaled width of 800 and 6 at 600.
        return gw >= 700 ? 16 : 6;
    }

    /** extra space left under the page */
    private static int bottomMargin(int gw) {
        return gw >= 700 ? 26 : 8;
    }

    /** width the framed flow lays its screens out in, a few pixels short of the frame edges */
    public static int boxWidth(Screen screen) {
        // Unframed screens keep their own width; framed ones get the content box width from the
        // live scaled window, not from screen.width, which narrow may already have shrunk.
        if (!framed(screen)) {
            return screen.width;
        }
        Minecraft mc = Minecraft.getInstance();
        return content(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight())[2];
    }

    /** height the framed flow lays its screens out in */
    public static int boxHeight(Screen screen) {
        if (!framed(screen)) {
            return screen.height;
        }
        Minecraft mc = Minecraft.getInstance();
        return content(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight())[3];
    }

    /** run code that must use the real screen size and put the inset back after */
    public static void base(Screen screen, Runnable work) {
        if (!framed(screen)) {
            work.run();
            return;
        }
        // Saves the current, usually narrowed, size and restores it in finally, so the inset comes
        // back even if work throws.
        int w = screen.width;
        int h = screen.height;
        wide(screen);
        try {
            work.run();
        } finally {
            screen.width = w;
            screen.height = h;
        }
    }

    /** wipe the tracked history and the entering animation state */
    public static void forget() {
        // Clears the history, the last screen and the entering animation together, so the next
        // framed screen starts with no back button and replays its rise-in.
        if (last != null || entering != null || !history.isEmpty()) {
            history.clear();
            last = null;
            entering = null;
        }
    }

    /** webs and spiders over the framed screens while the halloween theme is on */
    public static void decorate(GuiGraphicsExtractor graphics) {
        // Theme 2 is the halloween case, as in draw; the geometry mirrors draw's frame so webs
        // cover the area right of the rail and under the title bar.
        if (Ui.theme() != 2) {
            return;
        }
        int gw = graphics.guiWidth();
        int gh = graphics.guiHeight();
        int margin = margin(gw);
        int fw = gw - margin * 2;
        int fh = gh - margin - bottomMargin(gw);
        int side = sideW(gw);
        // spooky decoration of the framed screens
        HalloweenGui.webs(graphics, margin + side + 1, margin + TITLE_H, fw - side - 2, fh - TITLE_H - 1);
        HalloweenGui.spiders(graphics, margin + side + (fw - side) / 3, margin + TITLE_H, (fw - side) / 2, 2);
    }

    /* back to the admin page, reusing it when already there */
    public static Button adminBack(Screen page, int x) {
        // Fixed 72 by 18 button at y 30; a page that is already an AdminScreen is shown again
        // instead of a new one being built.
        return Button.builder(Lang.text("capesmod.ui.admin.back"),
                button -> Minecraft.getInstance().setScreenAndShow(page instanceof AdminScreen ? page
                        : new AdminScreen())).bounds(x, 30, 72, 18).build();
    }

    /** how far below the rail a screen starts this far in, and the time it arrived, so content rises in instead of snapping */
    private static Screen entering;
    /**
     * Start time for the rise-in of the entering screen, in milliseconds.
     */
    private static long enteredAt;

    /**
     * Returns a downward offset that goes from 10 pixels to 0 over 200 ms with cubic ease-out. At
     * 100 ms, t is 0.5, eased is 1 - 0.125 = 0.875, so the offset is 1.25. A new screen restarts
     * the clock.
     */
    public static float enter(Screen screen) {
        long now = System.currentTimeMillis();
        if (screen != entering) {
            entering = screen;
            enteredAt = now;
        }
        float t = Math.min(1F, (now - enteredAt) / 200F);
        float eased = 1F - (1F - t) * (1F - t) * (1F - t);
        return (1F - eased) * 10F;
    }

    /** hand a screen the content box as the whole window so every layout work inside it stays on the card and clear of the rail */
    public static void narrow(Screen screen) {
        // Writes the content box size into the screen, so its own layout code centers and sizes
        // against the card rather than the window; wide undoes this.
        if (!framed(screen)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        int[] c = content(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        screen.width = c[2];
        screen.height = c[3];
    }

    /** put the window size back for a framed screen, used while layout work needs the real screen */
    public static void wide(Screen screen) {
        if (!framed(screen)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        screen.width = mc.getWindow().getGuiScaledWidth();
        screen.height = mc.getWindow().getGuiScaledHeight();
    }

    /**
     * Below 620 scaled pixels the rail shrinks to a 30 pixel icon-only strip, with no labels,
     * headings or footer.
     */
    private static boolean compact(int gw) {
        return gw < 620;
    }

    private static int sideW(int gw) {
        return compact(gw) ? 30 : 118;
    }

    /** the area a screen can use, right of the rail and under the title */
    public static int[] content(int gw, int gh) {
        // Worked example at 800 by 480: margin 16, pad 9, x = 16+118+1+9 = 144, y = 16+22+9-2 =
        // 45, width = 800-16-9-144 = 631, height = 480-26-9-45 = 400. At width 400 the rail is
        // compact and x = 6+30+1+5 = 42.
        int margin = margin(gw);
        int pad = compact(gw) ? 5 : 9;
        int x = margin + sideW(gw) + 1 + pad;
        int y = margin + TITLE_H + pad - 2;
        return new int[]{x, y, gw - margin - pad - x, gh - bottomMargin(gw) - pad - y};
    }

    private static boolean staff() {
        // Staff status is decided by the gallery client from the local player's name.
        return GalleryClient.moderates(Minecraft.getInstance().getUser().getName());
    }

    /** which rail place a screen belongs to, editors and picker tabs count as their parent */
    private static String activeId(Screen screen) {
        // The VANILLA and COMMUNITY tabs light up the CUSTOM row; any other tab name is returned
        // as is, so OPTIFINE and STORE match their own place ids.
        if (screen instanceof CapesScreen cs) {
            String tab = cs.tabName();
            return (tab.equals("VANILLA") || tab.equals("COMMUNITY")) ? "CUSTOM" : tab;
        }
        // Matching is on the simple class name; an unlisted screen yields "", which matches no
        // place id, so no row is highlighted.
        return switch (screen.getClass().getSimpleName()) {
            case "HomeScreen" -> "home";
            case "WardrobeScreen" -> "wardrobe";
            case "SkinChangerScreen" -> "skin";
            case "CapeGeneratorScreen" -> "generate";
            case "PlayerListScreen" -> "players";
            case "NotificationsScreen" -> "notices";
            case "AccountScreen", "SpAccountScreen", "PrivacyScreen" -> "backup";
            case "CapesSettingsScreen", "BadgeScreen", "ChangelogScreen" -> "settings";
            case "AdminScreen", "CapeModerationScreen", "ReportsScreen", "BlacklistScreen" -> "admin";
            default -> "";
        };
    }

    public static void draw(GuiGraphicsExtractor graphics, Screen screen, int mx, int my) {
        int gw = graphics.guiWidth();
        int gh = graphics.guiHeight();
        int margin = margin(gw);
        int fw = gw - margin * 2;
        int fh = gh - margin - bottomMargin(gw);
        // follow runs before the back box is drawn, so a change of screen shows or hides the back
        // arrow in the same frame.
        follow(screen);
        int season = Ui.theme();
        boolean xmas = season == 1;
        boolean halloween = season == 2;
        // The seasonal accent replaces the user accent; the frame border colour is chosen the same
        // way.
        Ui.accent(xmas ? Ui.CHRISTMAS : halloween ? Ui.HALLOWEEN : Ui.accentNow());
        Ui.panel(graphics, margin, margin, fw, fh, 9, Ui.WINDOW,
                xmas ? 0xFF2E6B3B : halloween ? 0xFF5A2A78 : Ui.EDGE2);
        if (xmas) {
            ChristmasGui.snowIn(graphics, margin + 1, margin + TITLE_H, fw - 2, fh - TITLE_H - 1);
        }

        int titleX = margin + 8;
        // The back box exists only while there is history, and the title moves 14 pixels right to
        // make room for it.
        if (!history.isEmpty()) {
            backBox = new int[]{margin + 4, margin + 4, 14, 14};
            boolean hb = Ui.inside(mx, my, backBox[0], backBox[1], backBox[2], backBox[3]);
            if (hb) {
                Ui.round(graphics, backBox[0], backBox[1], 14, 14, 4,
                        Ui.alpha(Ui.ACCENT, 48));
            }
            Ui.icon(graphics, "left", backBox[0] + 3, backBox[1] + 3, 8,
                    hb ? Ui.INK : Ui.DIM);
            titleX = margin + 22;
        } else {
            backBox = new int[4];
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED,
                Identifier.fromNamespaceAndPath("capesmod", "textures/ui/logo.png"), titleX, margin + 5, 0F, 0F, 12, 12, 48, 48, 48, 48);
        Component name = Ui.bold(Lang.text("capesmod.ui.name"));
        Ui.text(graphics, name, titleX + 17, margin + 7, Ui.INK);
        int nameW = Ui.font().width(name);
        Ui.text(graphics, CapesModClient.VERSION, titleX + 17 + nameW + 5, margin + 7, Ui.MUTE);
        if (xmas) {
            ChristmasGui.hollyAt(graphics,
                    titleX + 17 + nameW + 5 + Ui.font().width(CapesModClient.VERSION) + 6, margin + 8);
        }
        // spooky decoration of the framed screens
        if (halloween) {
            int hx = titleX + 17 + nameW + 5 + Ui.font().width(CapesModClient.VERSION) + 8;
            HalloweenGui.bats(graphics, margin + 120, margin + 1, fw - 160);
            HalloweenGui.pumpkin(graphics, hx, margin + 6, 0);
            HalloweenGui.pumpkin(graphics, hx + 16, margin + 6, 1);
            HalloweenGui.cauldron(graphics, hx + 34, margin + 7);
        }
        // The close box is recomputed every draw, so click always uses the current window width.
        closeBox = new int[]{margin + fw - 20, margin + 4, 14, 14};
        boolean hc = Ui.inside(mx, my, closeBox[0], closeBox[1], closeBox[2], closeBox[3]);
        if (hc) {
            Ui.round(graphics, closeBox[0], closeBox[1], 14, 14, 4, 0x18FFFFFF);
        }
        Ui.icon(graphics, "x", closeBox[0] + 3, closeBox[1] + 3, 8, hc ? Ui.INK : Ui.DIM);
        graphics.fill(margin + 1, margin + TITLE_H - 1, margin + fw - 1, margin + TITLE_H, Ui.EDGE);

        int side = sideW(gw);
        boolean compact = compact(gw);
        // Rail background, a rounded bottom-left corner patch, and the one pixel divider at x
        // margin+side that content leaves room for with its +1.
        graphics.fill(margin + 1, margin + TITLE_H, margin + side, margin + fh - 9, Ui.SIDE);
        Ui.round(graphics, margin + 1, margin + fh - 18, side - 1, 17, 8, 0xF514151A);
        graphics.fill(margin + 9, margin + fh - 18, margin + side, margin + fh - 1, 0xF514151A);
        graphics.fill(margin + side, margin + TITLE_H, margin + side + 1, margin + fh - 1, Ui.EDGE);
        if (xmas) {
            ChristmasGui.snowIn(graphics, margin + 1, margin + TITLE_H, side - 1, fh - TITLE_H - 1);
            ChristmasGui.garlandAt(graphics, margin + 8, margin + TITLE_H - 2, fw - 16);
        }

        // Staff places and the staff heading are dropped for non-staff users before rows are
        // measured, so the space check counts only what is drawn.
        boolean staff = staff();
        String activeId = activeId(screen);
        List<Object> items = new ArrayList<>();
        for (Object item : PLACES) {
            if (item instanceof Place place && place.staff() && !staff) {
                continue;
            }
            if (item instanceof String group && "capesmod.ui.group.staff".equals(group) && !staff) {
                continue;
            }
            items.add(item);
        }
        int top = margin + TITLE_H + 5;
        int bottom = margin + fh - (compact ? 6 : 34);
        int rh = 16;
        int gap = compact ? 4 : 17;
        int placeCount = 0;
        int groupCount = 0;
        for (Object item : items) {
            if (item instanceof Place) {
                placeCount++;
            } else {
                groupCount++;
            }
        }
        // Shrinks rows to as little as 12 pixels to fit the rail. Example at 800 by 300,
        // non-staff: 11 places and 3 headings, available height fh-61 = 197; rh 16 needs 238, rh
        // 13 needs 205, rh 12 needs 194, which fits with gap 17.
        while (rh > 12 && placeCount * (rh + 1) + groupCount * gap > bottom - top) {
            rh--;
        }
        // If rows at 12 still overflow, gaps drop to 3, and headings, drawn only when gap is at
        // least 10, disappear; compact gap 4 hides them too.
        if (placeCount * (rh + 1) + groupCount * gap > bottom - top) {
            gap = 3;
        }
        rows.clear();
        rowPlaces.clear();
        int y = top;
        for (Object item : items) {
            if (item instanceof String group) {
                if (gap >= 10) {
                    Ui.text(graphics, Lang.text(group).copy(), margin + 10, y + 5, Ui.MUTE);
                }
                y += gap;
                continue;
            }
            Place place = (Place) item;
            int rx = margin + 5;
            int rw = side - 10;
            boolean on = place.id().equals(activeId);
            boolean hover = Ui.inside(mx, my, rx, y, rw, rh);
            // The STORE row uses gold instead of the accent for its selected and hover tints.
            int accent = "STORE".equals(place.id()) ? Ui.GOLD : Ui.ACCENT;
            if (on) {
                Ui.round(graphics, rx, y, rw, rh, 5, accent);
                Ui.round(graphics, rx + 1, y + 1, rw - 2, rh - 2, 4, Ui.mix(0xFF14151A, accent, 48));
            }
            float hx = Ui.hover(place, hover && !on);
            if (!on && hx > 0F) {
                Ui.round(graphics, rx, y, rw, rh, 5,
                        "STORE".equals(place.id()) ? Ui.alpha(Ui.GOLD, (int) (hx * 48))
                                : Ui.alpha(0xFFFFFF, (int) (hx * 18)));
            }
            // The hover amount slides the label up to 2 pixels right; the selected row never
            // slides.
            int slide = on ? 0 : Math.round(hx * 2);
            int iy = y + (rh - 9) / 2;
            Ui.icon(graphics, place.icon(), compact ? rx + (rw - 9) / 2 : rx + 6, iy, 9,
                    on ? 0xFFFFFFFF : 0xFFC9CCD4);
            if (!compact) {
                Ui.text(graphics, Lang.text(place.key()), rx + 21 + slide, y + (rh - 8) / 2,
                        on ? 0xFFFFFFFF : 0xFFC9CCD4);
            }
            // Added in the same order as rowPlaces, keeping both lists index-aligned for click.
            rows.add(new int[]{rx, y, rw, rh});
            rowPlaces.add(place);
            y += rh + 1;
        }

        // Footer card with the player head, name and account status, drawn only in the wide rail,
        // where bottom leaves 34 pixels for it.
        if (!compact) {
            int fy = margin + fh - 30;
            Ui.panel(graphics, margin + 5, fy, side - 10, 24, 6, 0x08FFFFFF, 0x14FFFFFF);
            String player = Minecraft.getInstance().getUser().getName();
            Heads.draw(graphics, MojangSession.profileId(), player, margin + 10, fy + 4, 16);
            Ui.clipCorners(graphics, margin + 10, fy + 4, 16, 16, 4, Ui.mix(0xF514151A, 0xFFFFFFFF, 8));
            Ui.text(graphics, Ui.bold(Component.literal(player)), margin + 31, fy + 4, Ui.INK);
            int dot;
            String status;
            // NONE and ELSEWHERE show gold signed out, TAKEN shows red name taken, and every other
            // state shows green signed in.
            switch (SpAccount.state()) {
                case NONE, ELSEWHERE -> {
                    dot = Ui.GOLD;
                    status = "capesmod.ui.signed_out";
                }
                case TAKEN -> {
                    dot = 0xFFFF6B6B;
                    status = "capesmod.ui.name_taken";
                }
                default -> {
                    dot = Ui.GREEN;
                    status = "capesmod.ui.signed_in";
                }
            }
            Ui.round(graphics, margin + 31, fy + 15, 4, 4, 2, dot);
            Ui.text(graphics, Lang.text(status), margin + 38, fy + 13, dot);
        }
    }

    /** route a click in the frame, true when the frame took it */
    public static boolean click(Screen screen, double mx, double my) {
        // Checks in priority order: close, back, rail rows, the content box, then the rest of the
        // frame.
        Minecraft mc = Minecraft.getInstance();
        if (Ui.inside(mx, my, closeBox[0], closeBox[1], closeBox[2], closeBox[3])) {
            mc.setScreenAndShow(null);
            return true;
        }
        if (!history.isEmpty() && Ui.inside(mx, my, backBox[0], backBox[1], backBox[2], backBox[3])) {
            // Set before the screen changes so the next follow does not push the screen being left
            // back onto the history.
            goingBack = true;
            mc.setScreenAndShow(history.pop());
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            if (Ui.inside(mx, my, r[0], r[1], r[2], r[3])) {
                // Each click builds a new screen from the place's supplier, even when that place
                // is already active.
                mc.setScreenAndShow(rowPlaces.get(i).open().get());
                return true;
            }
        }
        int gw = mc.getWindow().getGuiScaledWidth();
        int gh = mc.getWindow().getGuiScaledHeight();
        int[] content = content(gw, gh);
        // Clicks inside the content box return false so the screen itself handles them.
        if (Ui.inside(mx, my, content[0], content[1], content[2], content[3])) {
            return false;
        }
        // Any other click inside the frame panel, from margin to gw-margin across and margin to
        // gh-bottomMargin down, is taken so it does not reach the screen; clicks outside the frame
        // return false.
        return mx >= margin(gw) && my >= margin(gw) && mx < gw - margin(gw) && my < gh - bottomMargin(gw);
    }
}
