package me.zalvivo.capesmod.gui;

import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.ChristmasHat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The Halloween theme of the mod's screens: cobwebs in the corners,
 * hanging spiders, bats, flickering pumpkins and a bubbling cauldron.
 */
public final class HalloweenGui {

    private static Identifier id(String path) {
        // For example, id("bat") gives capesmod:textures/gui/halloween/bat.png.
        return Identifier.fromNamespaceAndPath("capesmod", "textures/gui/halloween/" + path + ".png");
    }

    private static final Identifier WEB_TL = id("web_tl");
    private static final Identifier WEB_TR = id("web_tr");
    private static final Identifier WEB_BL = id("web_bl");
    private static final Identifier WEB_BR = id("web_br");
    private static final Identifier SPIDER = id("spider");
    private static final Identifier PUMPKIN = id("pumpkin");
    private static final Identifier PUMPKIN_FACE = id("pumpkin_face");
    private static final Identifier CAULDRON = id("cauldron");
    private static final Identifier BAT = id("bat");

    /**
     * Halloween's orange title color.
     */
    private static final int TITLE = 0xFFFF9A2E;

    private HalloweenGui() {
    }

    /**
     * Whether the Halloween theme is active: a GUI theme is set and it is
     * Halloween.
     */
    public static boolean on() {
        // A theme of "none" turns the decorations off even on Halloween.
        return !"none".equals(CapesConfig.getGuiTheme())
                && ChristmasHat.halloween();
    }

    /**
     * Whether one of the mod's own screens is open with the Halloween theme
     * on, so its decorations should be painted.
     */
    public static boolean dressing() {
        if (!on()) return false;
        Screen screen = Minecraft.getInstance().gui.screen();
        // Only screens whose class lives in the mod's package are decorated.
        return screen != null && screen.getClass().getName().startsWith("me.zalvivo.capesmod.");
    }

    private static double now() {
        // Seconds within the current hour (0 to 3600). This keeps the sine arguments small and
        // precise; the animations jump once an hour when the value wraps.
        return (System.currentTimeMillis() % 3_600_000L) / 1000.0;
    }

    /* == Painters of the different areas == */

    /**
     * Paints the whole atmosphere of the screen behind its controls.
     */
    public static void backdrop(GuiGraphicsExtractor g, int w, int h) {
        webs(g, 0, 0, w, h);
        spiders(g, 0, 0, w, 3);
        bats(g, 0, 4, w);

        // Baseline 25 pixels above the bottom. The scale-2 pumpkin is 24 tall and ends at h - 1,
        // the small one ends at h - 7, and the scale-2 cauldron (22 tall, 2 lower) also ends at h
        // - 1.
        int c = h - 25;
        pumpkin(g, w / 4 - 14, c, 0, 2);
        pumpkin(g, w / 4 + 18, c + 6, 1, 1);
        cauldron(g, w * 3 / 4 - 14, c + 2, 2);
    }

    /**
     * A 32×32 cobweb in each corner of the area.
     */
    public static void webs(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        blit(g, WEB_TL, x, y, 32, 32, 32, 32);
        blit(g, WEB_TR, x + w - 32, y, 32, 32, 32, 32);
        blit(g, WEB_BL, x, y + h - 32, 32, 32, 32, 32);
        blit(g, WEB_BR, x + w - 32, y + h - 32, 32, 32, 32, 32);
    }

    /**
     * Some spiders, each one hanging from a thin thread and bobbing up and
     * down at its own pace.
     */
    public static void spiders(GuiGraphicsExtractor g, int left, int top, int w, int count) {
        double t = now();
        for (int i = 0; i < count; i++) {
            // The cast binds before %, so spiders sit at 0.18, 0.49 and 0.80 of the width (54, 147
            // and 240 when w = 300) and wrap past the edge from the fourth one on. Math.max keeps
            // a zero width from dividing by zero.
            int x = left + (int) (w * (0.18 + 0.31 * i)) % Math.max(1, w);
            // Rest lengths are 14, 23 and 32 pixels, each bobbing by up to 6 at its own speed.
            int drop = 14 + i * 9 + (int) Math.round(Math.sin(t * (0.6 + 0.15 * i) + i * 2.1) * 6);
            // thread from the top of the area down to the spider
            g.fill(x + 8, top, x + 9, top + drop, 0x90E8E8F0);
            // The 9×8 texture is drawn at 18×16, so the thread at x + 8 falls near the middle of
            // the sprite.
            g.blit(RenderPipelines.GUI_TEXTURED, SPIDER, x, top + drop, 0.0f, 0.0f, 18, 16, 9, 8, 9, 8);
        }
    }

    /**
     * Two little bats crossing the top of the screen from one wall to the other,
     * flapping their frames two by two.
     */
    public static void bats(GuiGraphicsExtractor g, int left, int top, int w) {
        double t = now();
        for (int i = 0; i < 2; i++) {
            // each bat makes its trip at its own time
            double period = 14 + i * 5;
            // Periods of 14 and 19 seconds. Phase runs from 0 to 1, and only the first 55% is
            // flight; bat 0 flies for 7.7 s and then rests for 6.3 s.
            double phase = (t + i * 6.0) % period / period;
            if (phase > 0.55) continue; // long rests between trips
            // Travels from 20 pixels before the left edge to 20 past the right, so each bat enters
            // and leaves out of sight.
            int x = left - 20 + (int) ((w + 40) * (phase / 0.55));
            if (i == 1) x = left + w - (x - left); // one goes from left to right and the other the other way
            int y = top + 4 + i * 7 + (int) Math.round(Math.sin(t * 3.0 + i) * 3);
            // the sprite has two frames of 12×6 one next to the other
            int fw = 12;
            // Switches frame 8 times a second, and the bats are offset from each other by one
            // frame.
            int frame = (int) ((t * 8) + i) % 2;
            // The frame picks the u offset, 0 or 12, in the 24-wide texture.
            g.blit(RenderPipelines.GUI_TEXTURED, BAT, x, y, frame * fw, 0.0f, fw, 6, fw * 2, 6);
        }
    }

    /**
     * A pumpkin at normal size; see the scaled version below.
     */
    public static void pumpkin(GuiGraphicsExtractor g, int x, int y, int phase) {
        pumpkin(g, x, y, phase, 1);
    }

    /**
     * The emissive face of the pumpkin flickering like a candle. We paint the
     * pumpkin itself like any other image and then the light on top; the flutter
     * is born from the sum of two waves out of sync, so it flickers
     * as a flame and not as a blinking.
     */
    public static void pumpkin(GuiGraphicsExtractor g, int x, int y, int phase, int scale) {
        // the body, then the lit face on top
        g.blit(RenderPipelines.GUI_TEXTURED, PUMPKIN, x, y, 0.0f, 0.0f, 14 * scale, 12 * scale, 14, 12, 14, 12);
        double t = now();
        // Ranges from 0.3 to 1.0; the clamp below only guards those bounds, giving an alpha
        // between 76 and 255.
        double flicker = 0.65
                + 0.25 * Math.sin(t * 9 + phase * 1.7)
                + 0.10 * Math.sin(t * 23 + phase);
        int a = (int) (255 * Math.max(0.3, Math.min(1.0, flicker)));
        // The alpha goes in the top byte with a white tint, so only the face's opacity changes.
        g.blit(RenderPipelines.GUI_TEXTURED, PUMPKIN_FACE, x, y, 0.0f, 0.0f, 14 * scale, 12 * scale, 14, 12, 14, 12, a << 24 | 0xFFFFFF);
    }

    /**
     * The cauldron with a few green bubbles rising above it, fading out.
     */
    public static void cauldron(GuiGraphicsExtractor g, int x, int y) {
        cauldron(g, x, y, 1);
    }

    public static void cauldron(GuiGraphicsExtractor g, int x, int y, int scale) {
        double t = now();
        for (int i = 0; i < 4; i++) {
            // Each bubble loops every 1.25 seconds, and the four are staggered by 0.27 of a loop.
            double s = (t * 0.8 + i * 0.27) % 1.0;
            // i * 3 % 9 gives 0, 3, 6, 0, so the bubbles sit 3, 6, 9 and 3 pixels in, times the
            // scale.
            int px = x + 3 * scale + (i * 3 % 9) * scale;
            int py = y + 3 * scale - (int) (s * 9 * scale);
            // Fades from alpha 200 to 0 as the bubble rises 9 pixels, times the scale.
            int a = (int) (200 * (1.0 - s));
            g.fill(px, py, px + 2 * scale, py + 2 * scale, a << 24 | 0x7ADC46);
        }
        // Drawn after the bubbles so the cauldron hides them where they start inside it.
        g.blit(RenderPipelines.GUI_TEXTURED, CAULDRON, x, y, 0.0f, 0.0f, 14 * scale, 11 * scale, 14, 11, 14, 11);
    }

    /**
     * A screen title with a little pumpkin on each side and in Halloween's orange.
     */
    public static void title(GuiGraphicsExtractor g, Font font, Component title, int cx, int top) {
        g.centeredText(font, title, cx, top, TITLE);
        int half = font.width(title) / 2;
        // The small pumpkins are 8 wide, so both sit 4 pixels away from the text.
        pumpkinSmall(g, cx - half - 12, top);
        pumpkinSmall(g, cx + half + 4, top);
    }

    /**
     * The small 8×7 pumpkin next to the titles.
     */
    private static void pumpkinSmall(GuiGraphicsExtractor g, int x, int y) {
        // The whole 14×12 texture shrunk to 8×7.
        g.blit(RenderPipelines.GUI_TEXTURED, PUMPKIN, x, y, 0.0f, 0.0f, 8, 7, 14, 12, 14, 12);
    }

    /**
     * A button in the theme's colors; {@code hot} picks the highlighted ones.
     */
    public static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hot) {
        int face = hot ? 0xFF8FD13B : 0xFF2B1236;
        int lip  = hot ? 0xFFEC7B25 : 0xFFD2651A;
        g.fill(x, y, x + w, y + h, face);
        // Leaves a 1-pixel border of the face color around the lip color.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, lip);
        // The lit crest at the top and the shadow at the bottom.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, hot ? 0xFFFFA65A : 0xFFF08A3A);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF7A3208);
    }

    private static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y, int width, int height, int texWidth, int texHeight) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0f, 0.0f, width, height, texWidth, texHeight, texWidth, texHeight);
    }
}
