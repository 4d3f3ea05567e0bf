package me.zalvivo.capesmod.gui;

import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.ChristmasHat;
import me.zalvivo.capesmod.gui.ui.Frame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Festive GUI dressing for Christmas time: titles flanked by holly sprigs, red buttons with a drift of
 * snow, a pine garland with fairy lights, and falling snow. Theme-aware ({@link CapesConfig#getGuiTheme});
 * the backdrop yields to Halloween and to framed screens.
 */
public final class ChristmasGui {

    /** Warm gold used on titles. */
    private static final int TITLE = 0xFFFFCD3C;
    /**
     * Dark to light needle greens; index 0 edges the rope, 1 is its body, and 2 and 3 are the
     * random highlights.
     */
    private static final int[] NEEDLES = {0xFF123E1E, 0xFF1A5628, 0xFF266E34, 0xFF348440};
    /**
     * Bulb colours, handed out in turn along the garland (red, gold, blue, green, then red again).
     */
    private static final int[] LIGHTS = {0xFFF03C3C, 0xFFFFCD3C, 0xFF50A0FF, 0xFF50DC6E};
    /** Width of one garland scallop, in pixels. */
    private static final int SPAN = 150;
    private static final int SAG = 5;
    /** Upper bound on snowflakes drawn at once. */
    private static final int FLAKES = 260;

    private ChristmasGui() {
    }

    /**
     * Whether the festive GUI is enabled and in season.
     */
    public static boolean on() {
        // A theme of "none" turns the dressing off even in season with the option enabled.
        return !"none".equals(CapesConfig.getGuiTheme())
                && ChristmasHat.season()
                && CapesConfig.isChristmasGui();
    }

    /**
     * Whether the festive dressing applies to the current screen — festive, and one of ours.
     */
    public static boolean dressing() {
        if (!on()) return false;
        Screen screen = Minecraft.getInstance().gui.screen();
        // Only screens whose class lives in this mod's package are dressed, so other screens stay
        // untouched.
        return screen != null && screen.getClass().getName().startsWith("me.zalvivo.capesmod.");
    }

    /**
     * Paints the festive backdrop (falling snow and a garland) behind the screen; yields to Halloween's
     * own backdrop, and to a framed screen.
     */
    public static void backdrop(GuiGraphicsExtractor g, int width, int height) {
        // Checked before the Halloween hand-off, so a framed screen gets no backdrop at all.
        if (Frame.framed(Minecraft.getInstance().gui.screen())) return;
        if (HalloweenGui.on()) {
            HalloweenGui.backdrop(g, width, height);
            return;
        }
        if (!on()) return;
        // Time in seconds, wrapping to 0 every hour, which keeps the values fed to sin small.
        double t = (System.currentTimeMillis() % 3_600_000L) / 1000.0;
        snow(g, width, height, t);
        garland(g, width, t);
    }

    /**
     * Paints falling snow clipped to the given box.
     */
    public static void snowIn(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        double t = (System.currentTimeMillis() % 3_600_000L) / 1000.0;
        // Scissor first, then translate, so snow drawn from (0, 0) to (w, h) lands in the box and
        // stops at its edges; the pops below undo this in reverse order.
        g.enableScissor(x, y, x + w, y + h);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        snow(g, w, h, t);
        g.pose().popMatrix();
        g.disableScissor();
    }

    /**
     * Paints the garland hanging from {@code y} across a width of {@code w}, starting at {@code x}.
     */
    public static void garlandAt(GuiGraphicsExtractor g, int x, int y, int w) {
        double t = (System.currentTimeMillis() % 3_600_000L) / 1000.0;
        // The clip runs 6 px above and 30 px below the bar, enough for stray needles above the
        // rope and the bulb glow below its deepest sag.
        g.enableScissor(x, y - 6, x + w, y + 30);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        garland(g, w, t);
        g.pose().popMatrix();
        g.disableScissor();
    }

    /**
     * A red-berry holly sprig with the top-left at {@code (x, y)}.
     */
    public static void hollyAt(GuiGraphicsExtractor g, int x, int y) {
        holly(g, x, y);
    }

    /**
     * Draws a title with a holly sprig on each side; Halloween takes precedence, and off the
     * season the title is drawn plainly in {@code fallbackColor}.
     */
    public static void title(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int fallbackColor) {
        if (HalloweenGui.on()) {
            HalloweenGui.title(g, font, text, cx, y);
            return;
        }
        if (!on()) {
            g.centeredText(font, text, cx, y, fallbackColor);
            return;
        }
        int color = TITLE;
        g.centeredText(font, text, cx, y, color);
        // A sprig is 8 px wide, so the left one ends 4 px before the text and the right one starts
        // 4 px after it.
        int half = font.width(text) / 2;
        holly(g, cx - half - 12, y + 1);
        holly(g, cx + half + 4, y + 1);
    }

    /**
     * A glossy red button, some with a drift of snow along its top edge.
     */
    public static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hovered) {
        int rim = hovered ? 0xFFFFC83C : 0xFF10341A;
        // Layered fills: rim, body, top highlight, left highlight and bottom shadow, each painted
        // over the last.
        g.fill(x, y, x + w, y + h, rim);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? 0xFFCC2A2E : 0xFFB42026);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, hovered ? 0xFFF06A6E : 0xFFDC4A4E);
        g.fill(x + 1, y + 2, x + 2, y + h - 2, hovered ? 0xFFE0484C : 0xFFC8343A);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF6A0C10);
        // Some carry a little drift of snow along the top edge.
        int seed = hash(x * 31 + y * 17 + w);
        if (Math.floorMod(seed, 3) == 1 && w >= 12) {
            double phase = (seed & 255) / 40.0;
            int inner = w - 2;
            int spanX = 0;
            int spanH = -1;
            // Runs one column past the end, where col stays -1, so the last run of equal heights
            // is flushed.
            for (int c = 0; c <= inner; c++) {
                int col = -1;
                if (c < inner) {
                    // The height is capped at 1 + 0.7 per column from the nearer end, so the drift
                    // tapers to 1 px at both ends; elsewhere the waves give 1 to 3 px.
                    int tip = Math.min(c, inner - 1 - c);
                    double sag = Math.min(Math.max(1.0, 1.6 + 0.9 * Math.sin(c * 0.23 + phase)
                            + 0.5 * Math.sin(c * 0.61 + phase * 2)), 1.0 + tip * 0.7);
                    col = (int) Math.round(sag);
                }
                // Adjacent columns of equal height are merged into one fill.
                if (col != spanH) {
                    if (spanH > 0) {
                        int x0 = x + 1 + spanX;
                        int x1 = x + 1 + c;
                        // Snow sits above the button's top edge, with a pale blue line over its
                        // top row.
                        g.fill(x0, y - spanH, x1, y, 0xFFF6F9FF);
                        g.fill(x0, y, x1, y + 1, 0xFFC4D4EC);
                    }
                    spanX = c;
                    spanH = col;
                }
            }
        }
    }

    /* ---- snow ---- */

    /**
     * Flakes spread across a {@code w} by {@code h} area, {@code t} seconds into the cycle.
     */
    private static void snow(GuiGraphicsExtractor g, int w, int h, double t) {
        // One flake per 2200 px², clamped to 40..260; an 854×480 area gives 186.
        int count = Math.min(FLAKES, Math.max(40, w * h / 2200));
        // Flakes wrap over h + 8 px and are shifted up 4, so they enter 4 px above the top and
        // leave 4 px below the bottom.
        int travel = h + 8;
        for (int i = 0; i < count; i++) {
            // Hashed from the index alone, so each flake keeps its own path across frames.
            int a = hash(i * 7919 + 13);
            boolean big = Math.floorMod(a, 5) == 0;
            // One flake in five is big. Big flakes fall at 14 to 21 px/s, small ones at 7 to 14.
            double speed = big ? 14 + ((a >>> 8) & 7) : 7 + ((a >>> 8) & 7);
            // Spread over 20 px past each side, so swaying flakes can drift in from the edges.
            double baseX = (Math.floorMod(a >>> 3, 4096) / 4096.0) * (w + 40) - 20;
            double baseY = (Math.floorMod(a >>> 13, 4096) / 4096.0) * travel;
            double drift = 3 + ((a >>> 20) & 7);
            double y = (baseY + t * speed) % travel - 4;
            double x = baseX + Math.sin(t * (0.4 + ((a >>> 24) & 7) / 10.0) + i) * drift;
            // Subtracting 0, 16, 32 or 48 gives big flakes alpha 144 to 192 and small ones 96 to
            // 144.
            int alpha = big ? 192 - ((a >>> 5) & 48) : 144 - ((a >>> 5) & 48);
            int sz = big ? 2 : 1;
            int px = (int) Math.floor(x);
            int py = (int) Math.floor(y);
            g.fill(px, py, px + sz, py + sz, (alpha << 24) | 0xFFFFFF);
        }
    }

    /**
     * One scallop of the garland sag curve, in pixels below its bar.
     */
    private static int sag(int x) {
        // Position within the scallop, from 0 to just under 1; the parabola adds up to 5, so the
        // sag runs from 1 at the scallop ends to 6 at x = 75.
        double u = Math.floorMod(x, SPAN) / (double) SPAN;
        return 1 + (int) Math.round(20 * u * (1 - u));
    }

    private static void garland(GuiGraphicsExtractor g, int w, double t) {
        // Rope, with a few stray needles trailing past the main line.
        for (int x = 0; x < w; x++) {
            int y = sag(x);
            int s = hash(x * 131 + 7);
            g.fill(x, y - 2, x + 1, y + 3, NEEDLES[1]);
            g.fill(x, y - 3 + (s & 1), x + 1, y - 2, NEEDLES[0]);
            g.fill(x, y + 3, x + 1, y + 4 - ((s >>> 1) & 1), NEEDLES[0]);
            g.fill(x, y - 1 + ((s >>> 2) & 3), x + 1, y - 1 + ((s >>> 2) & 3) + 1, NEEDLES[2 + ((s >>> 4) & 1)]);
            // Two columns in eight get a stray needle 4 px above or below the rope.
            if (((s >>> 5) & 7) < 2) {
                int stray = ((s >>> 8) & 1) == 0 ? y - 4 : y + 4;
                g.fill(x, stray, x + 1, stray + 1, NEEDLES[1]);
            }
        }
        // Lights, pulsing on their own phase, each hanging under the rope.
        int i = 0;
        // A bulb every 30 px starting at x = 18.
        for (int x = 18; x < w; x += 30, i++) {
            int c = LIGHTS[i % LIGHTS.length];
            // Pulse swings between 0.1 and 1.0, offset 1.7 rad per bulb so neighbours are out of
            // step.
            double pulse = 0.55 + 0.45 * Math.sin(t * 1.6 + i * 1.7);
            int y = sag(x) + 3;
            // Glow alpha follows the pulse, from 4 to 40.
            int glow = ((int) (40 * pulse) << 24) | (c & 0xFFFFFF);
            g.fill(x - 4, y, x + 6, y + 7, glow);
            g.fill(x - 2, y - 2, x + 4, y + 9, glow);
            g.fill(x - 3, y - 1, x + 5, y + 8, glow);
            g.fill(x, y, x + 2, y + 1, 0xFF464646);
            // The lit body runs from 64 % to 100 % of the bulb colour; the 1.35 highlight is
            // clamped per channel by shade.
            int lit = shade(c, 0.6 + 0.4 * pulse);
            g.fill(x, y + 1, x + 2, y + 4, lit);
            g.fill(x, y + 1, x + 1, y + 2, shade(c, 1.35));
        }
        // Bows, tied into the rope where the scallops meet.
        for (int x = 0; x < w + SPAN; x += SPAN) bow(g, x, 2);
    }

    /**
     * A little red ribbon bow tied into the rope.
     */
    private static void bow(GuiGraphicsExtractor g, int x, int y) {
        int dark = 0xFFC81E28;
        g.fill(x - 3, y - 1, x - 1, y + 2, dark);
        g.fill(x + 2, y - 1, x + 4, y + 2, dark);
        g.fill(x - 1, y, x + 2, y + 1, 0xFF96121C);
        g.fill(x - 1, y + 1, x, y + 4, dark);
        g.fill(x + 1, y + 1, x + 2, y + 4, dark);
    }

    /* ---- holly ---- */

    /**
     * A red-berry holly sprig: two leaves, three berries.
     */
    private static void holly(GuiGraphicsExtractor g, int x, int y) {
        int green = 0xFF227834;
        int dark = 0xFF145022;
        // Two leaves.
        g.fill(x, y + 1, x + 3, y + 3, dark);
        g.fill(x + 1, y, x + 3, y + 1, green);
        g.fill(x + 5, y + 1, x + 8, y + 3, dark);
        g.fill(x + 5, y, x + 7, y + 1, green);
        // Three berries, the top one with a highlight.
        g.fill(x + 3, y + 2, x + 5, y + 4, 0xFFD21E28);
        g.fill(x + 2, y + 4, x + 4, y + 6, 0xFFD21E28);
        g.fill(x + 4, y + 4, x + 6, y + 6, 0xFFB4141E);
        g.fill(x + 3, y + 2, x + 4, y + 3, 0xFFFF7878);
    }

    /* ---- shared ---- */

    private static int shade(int color, double multiplier) {
        // Each channel is scaled and capped at 255; the result is always opaque.
        return 0xFF000000
                | (Math.min(255, (int) (((color >> 16) & 255) * multiplier)) << 16)
                | (Math.min(255, (int) (((color >> 8) & 255) * multiplier)) << 8)
                | Math.min(255, (int) ((color & 255) * multiplier));
    }

    /**
     * Integer mixer giving stable pseudo-random bits per position.
     */
    private static int hash(int value) {
        // Deterministic: the same input always gives the same bits, which keeps every seeded
        // detail stable between frames.
        int mixed = (value ^ value >>> 16) * 2146121005;
        mixed = (mixed ^ mixed >>> 15) * -2073254261;
        return mixed ^ mixed >>> 16;
    }

}
