package me.zalvivo.capesmod.gui.ui;

import java.util.function.UnaryOperator;

import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.ChristmasHat;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.HalloweenGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class Ui {
    public static final int WINDOW = 0xf00f1014, SIDE = 0xf514151a;
    public static final int CARD = 0xff17181e, CARD2 = 0xff1d1f26, EDGE = 0x14ffffff, EDGE2 = 0x22ffffff;
    public static final int INK = 0xffeceef2, DIM = 0xff9a9fab, MUTE = 0xff6c717c;

    /**
     * Mutable: accent() repoints these, and the keyed button() swaps them temporarily while
     * drawing a tinted button.
     */
    public static int ACCENT = 0xffd8323f, ACCENT_BRIGHT = 0xfff0525e;
    /** Accent presets {accent, bright}. */
    public static final int[][] ACCENTS = {
        {0xffd8323f, 0xfff0525e},   // red
        {0xff3b82f6, 0xff6ea0ff},   // blue
        {0xff22a55b, 0xff4fd08a},   // green
        {0xff8b5cf6, 0xffb98bff},   // purple
        {0xffea8a1e, 0xfff5b04b},   // orange
        {0xffdb2777, 0xfff472b6},   // pink
        {0xff0ea5b7, 0xff5fd4e6},   // teal
        {0xffcfa22e, 0xfff5c84b},   // gold
        {0xffd42a35, 0xfff05a62},   // christmas
        {0xffe8781e, 0xfff7a04b},   // halloween
    };
    /**
     * Parallel to ACCENTS by index, so both arrays must keep the same order and length.
     */
    public static final String[] ACCENT_KEYS = {
        "red", "blue", "green", "purple", "orange", "pink", "teal", "gold", "christmas", "halloween"};
    /** Accent index of the Halloween palette; only offered while ChristmasHat.halloween(). */
    public static final int HALLOWEEN = 9;
    /** Accent index of the Christmas palette; only offered while ChristmasHat.season(). */
    public static final int CHRISTMAS = 8;
    /** Bright shades of the green, gold and blue presets. */
    public static final int GREEN = 0xff4fd08a, GOLD = 0xfff5c84b, BLUE = 0xff6ea0ff;

    /**
     * Returns 0 for plain, 1 for Christmas and 2 for Halloween. A festive accent counts only in
     * its season; otherwise the Halloween GUI effect wins over the Christmas one.
     */
    public static int theme() {
        int u = CapesConfig.getUiAccent();
        if (u == CHRISTMAS && ChristmasHat.season()) return 1;
        if (u == HALLOWEEN && ChristmasHat.halloween()) return 2;
        if (HalloweenGui.on()) return 2;
        return ChristmasGui.on() ? 1 : 0;
    }

    public static boolean halloween() { return theme() == 2; }

    /** Accent presets allowed right now; the Christmas and Halloween presets are added in their seasons. */
    public static java.util.List<Integer> accentsNow() {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        // Presets 0..7 are always offered, which relies on CHRISTMAS and HALLOWEEN being the last
        // two entries.
        for (int i = 0; i < CHRISTMAS; i++) out.add(i);
        if (ChristmasHat.season())    out.add(CHRISTMAS);
        if (ChristmasHat.halloween()) out.add(HALLOWEEN);
        return out;
    }

    /** The stored accent to actually render with — reverts while its holiday is off. */
    public static int accentNow() {
        int u = CapesConfig.getUiAccent();
        // An out-of-season or out-of-range stored accent falls back to preset 0.
        return accentsNow().contains(u) ? u : 0;
    }

    /** True while the red/green festive theme is actually rendered — the user's christmas
     *  accent, or the Christmas GUI effect forcing the same colours. */
    public static boolean christmas() { return theme() == 1; }

    /** Point the UI at one of the accent presets; the index wraps around. */
    public static void accent(int i) {
        // floorMod keeps negative indices in range: -1 becomes 9. No season check is made here.
        int[] a = ACCENTS[Math.floorMod(i, ACCENTS.length)];
        ACCENT = a[0]; ACCENT_BRIGHT = a[1];
    }

    // UI font in regular and bold cuts, one per GUI scale 1..6; scale() picks the one
    // for the current GUI scale.
    private static final Identifier ROUND = id("textures/ui/round.png");
    /**
     * Size 7 with slot 0 unused, so scale() values 1..6 index directly.
     */
    private static final FontDescription[] REGULAR = new FontDescription[7];
    private static final FontDescription[] BOLD    = new FontDescription[7];
    static {
        for (int s = 1; s <= 6; s++) {
            REGULAR[s] = new FontDescription.Resource(id("ui_" + s));
            BOLD[s]    = new FontDescription.Resource(id("ui_bold_" + s));
        }
    }
    private static final Identifier ROUND_INV = id("textures/ui/round_inv.png");
    private static int scale() {
        float gs = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScale();
        // Rounds and clamps to 1..6: a scale of 2.5 gives 3, and 0 gives 1.
        return Math.max(1, Math.min(6, Math.round(gs)));
    }

    private Ui() {}

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("capesmod", path); }

    /** When true, text in the vanilla default font is swapped to the UI font
     *  (see {@link #swap} and {@link #styled}). */
    private static boolean active = false;
    public static boolean active() { return active; }
    public static void active(boolean v) { active = v; }

    /** While active, swaps the vanilla default font for the UI font at the current scale. */
    public static FontDescription swap(FontDescription desc) {
        // Only the vanilla default font is swapped; other fonts pass through.
        return active && desc.equals(FontDescription.DEFAULT) ? REGULAR[scale()] : desc;
    }

    // While active, rewrites each character's style so default-font text uses the UI font.
    public static FormattedCharSequence styled(FormattedCharSequence text) {
        if (!active || text == null) return text;
        // The wrapper is lazy: the font cut is picked when the sequence is visited, but active is
        // read only when styled() is called.
        return sink -> text.accept((pos, style, codePoint) ->
                sink.accept(pos, swapStyle(style), codePoint));
    }

    private static Style swapStyle(Style style) {
        return style.getFont().equals(FontDescription.DEFAULT) ? style.withFont(REGULAR[scale()]) : style;
    }

    /** Mark a component to render in the bundled game font. */
    public static MutableComponent gameFont(Component c) {
        return c.copy().withStyle((UnaryOperator<Style>) s ->
                s.withFont(new FontDescription.Resource(id("game"))));
    }

    /** Themed titles/headers — the UI font in its bold cut. Under Classic GUI the
     *  component passes through untouched. */
    public static MutableComponent bold(Component c) {
        // Under Classic GUI the copy keeps its original font.
        if (CapesConfig.isClassicGui()) return c.copy();
        return c.copy().withStyle((UnaryOperator<Style>) s -> s.withFont(BOLD[scale()]));
    }

    /** String overload of {@link #bold(Component)}. */
    public static MutableComponent bold(String s) { return bold(Component.literal(s)); }

    public static net.minecraft.client.gui.Font font() { return Minecraft.getInstance().font; }

    public static void text(GuiGraphicsExtractor g, Component c, int x, int y, int color) {
        g.text(font(), c, x, y, color, false);
    }
    public static void text(GuiGraphicsExtractor g, String s, int x, int y, int color) {
        g.text(font(), Component.literal(s), x, y, color, false);
    }
    public static void centered(GuiGraphicsExtractor g, Component c, int cx, int y, int color) {
        g.text(font(), c, cx - font().width(c) / 2, y, color, false);
    }

    // ── anti-aliased rounding ────────────────────────────────────────────────────
    // Edges are solid fills; each corner is drawn from one corner mask texture tinted
    // with the given colour, so one asset rounds any fill at any corner size.
    public static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        // Clamps the radius to half the shorter side: w=30, h=10, r=8 gives 5. A radius of zero or
        // less draws a plain square.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) { g.fill(x, y, x + w, y + h, color); return; }
        // The three fills never overlap and leave the corner cells to corner(), so a translucent
        // colour is blended only once per pixel.
        g.fill(x + r, y, x + w - r, y + h, color);          // vertical band
        g.fill(x, y + r, x + r, y + h - r, color);          // left strip
        g.fill(x + w - r, y + r, x + w, y + h - r, color);  // right strip
        corner(g, x, y, r, 0, 0, color);
        // The mask texture is 64x64 with one 32x32 quadrant per corner, picked by u and v of 0 or
        // 32.
        corner(g, x + w - r, y, r, 32, 0, color);
        corner(g, x, y + h - r, r, 0, 32, color);
        corner(g, x + w - r, y + h - r, r, 32, 32, color);
    }

    private static void corner(GuiGraphicsExtractor g, int x, int y, int r, int u, int v, int color) {
        // The 32x32 quadrant is scaled down to r by r, so one asset serves any radius.
        g.blit(RenderPipelines.GUI_TEXTURED, ROUND, x, y, u, v, r, r, 32, 32, 64, 64, color);
    }

    /** Counterpart of {@link #round} using the inverted corner mask: tints the four corner
     *  cells outside the rounded shape with the given colour. */
    public static void clipCorners(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) return;
        g.blit(RenderPipelines.GUI_TEXTURED, ROUND_INV, x, y, 0, 0, r, r, 32, 32, 64, 64, color);
        g.blit(RenderPipelines.GUI_TEXTURED, ROUND_INV, x + w - r, y, 32, 0, r, r, 32, 32, 64, 64, color);
        g.blit(RenderPipelines.GUI_TEXTURED, ROUND_INV, x, y + h - r, 0, 32, r, r, 32, 32, 64, 64, color);
        g.blit(RenderPipelines.GUI_TEXTURED, ROUND_INV, x + w - r, y + h - r, 32, 32, r, r, 32, 32, 64, 64, color);
    }

    /** 1px rounded outline: solid edge bands + a feathered arc per corner (the ring_N
     *  alpha texture, tinted), so 1px borders round as smoothly as the rest of the UI. */
    public static void ring(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int c) {
        g.fill(x + r, y, x + w - r, y + 1, c);
        g.fill(x + r, y + h - 1, x + w - r, y + h, c);
        g.fill(x, y + r, x + 1, y + h - r, c);
        g.fill(x + w - 1, y + r, x + w, y + h - r, c);
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        // Below radius 2 the texture arc is not used, and each corner gets a single pixel.
        if (r < 2) { // tiny radius: single-pixel corner dots
            g.fill(x, y, x + 1, y + 1, c);
            g.fill(x + w - 1, y, x + w, y + 1, c);
            g.fill(x, y + h - 1, x + 1, y + h, c);
            g.fill(x + w - 1, y + h - 1, x + w, y + h, c);
            return;
        }
        int s = Math.min(8, r); // ring textures exist for radii up to 8
        net.minecraft.resources.Identifier tex = id("textures/ui/ring_" + s + ".png");
        // ring_s is 16s square with four 8s quadrants. For example, r=5 uses ring_5.png with T=40
        // in an 80x80 texture, while r=12 uses ring_8 stretched to 12px.
        int T = 8 * s;
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x,         y,         0, 0, r, r, T, T, 2 * T, 2 * T, c);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x + w - r, y,         T, 0, r, r, T, T, 2 * T, 2 * T, c);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x,         y + h - r, 0, T, r, r, T, T, 2 * T, 2 * T, c);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x + w - r, y + h - r, T, T, r, r, T, T, 2 * T, 2 * T, c);
    }

    /** Button fill colour for the disabled, hovered and resting states. */
    public static int buttonFill(boolean enabled, boolean hovered) {
        // A hover weight of 46/255 puts about 18% of the accent over the dark base.
        return !enabled ? 0xff121318 : hovered ? mix(0xff15161b, ACCENT, 46) : 0xff1d1f26;
    }

    /** The card surface pattern: a rounded `border` with the `fill` body inset by one pixel. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int fill, int border) {
        round(g, x, y, w, h, r, border);
        // Inner radius r-1 keeps the inner curve concentric with the border.
        round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), fill);
    }

    /** A tinted icon from textures/ui/icons, drawn at {@code size} pixels. */
    public static void icon(GuiGraphicsExtractor g, String name, int x, int y, int size, int argb) {
        g.blit(RenderPipelines.GUI_TEXTURED, id("textures/ui/icons/" + name + ".png"),
                x, y, 0, 0, size, size, 64, 64, 64, 64, argb);
    }

    /** Options currently marked selected, held weakly. */
    private static final java.util.Set<Object> SELECTED =
        java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    public static void select(Object option, boolean selected) {
        if (selected) SELECTED.add(option); else SELECTED.remove(option);
    }

    public static boolean isSelected(Object option) { return SELECTED.contains(option); }

    /** Standard button surface: dark tile at rest, accent border and wash while hovered;
     *  an active button always draws as hovered. */
    public static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hovered) {
        button(g, x, y, w, h, enabled, hovered, false);
    }

    public static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hovered, boolean active) {
        int r = Math.min(5, h / 2);
        // An active button is forced to the enabled hovered look.
        if (active) { hovered = true; enabled = true; }
        if (!enabled) { panel(g, x, y, w, h, r, 0xff121318, 0x10ffffff); return; }
        if (hovered) {
            round(g, x, y, w, h, r, ACCENT);
            round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), 0xff15161b);
            // The opaque base comes first so this translucent accent wash does not let the ACCENT
            // border show through the body.
            round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), alpha(ACCENT, 46));
            return;
        }
        panel(g, x, y, w, h, r, 0xff1d1f26, 0x22ffffff);
    }

    /** Per-widget tint registry: a colour registered for a key replaces the accent when
     *  button() is drawn with that key. */
    private static final java.util.Map<Object, Integer> TINTS = new java.util.WeakHashMap<>();

    /** Registers the accent colour used for buttons drawn with this key. */
    public static void tint(Object widgetKey, int argb) { TINTS.put(widgetKey, argb); }

    /** Hover fade progress and the time of its last update. */
    private static final class Fade { float v; long last; }

    /** Retained hover progress for {@code key}: moves toward 1 while {@code target} holds and
     *  back to 0 once it drops, returned eased with smoothstep. */
    public static float hover(Object key, boolean target) {
        long now = System.nanoTime();
        Fade f = HOVER.get(key);
        // A key seen for the first time starts at its target, so nothing fades on first
        // appearance.
        if (f == null) {
            f = new Fade();
            f.v = target ? 1 : 0;
            f.last = now;
            HOVER.put(key, f);
        }
        // Linear travel at a fixed rate (full fade in 110 ms), eased with smoothstep.
        float step = Math.min(1f, (now - f.last) / 110_000_000f);
        f.last = now;
        f.v = target ? Math.min(1f, f.v + step) : Math.max(0f, f.v - step);
        // Smoothstep: v=0.25 gives about 0.16, and v=0.5 stays 0.5.
        return f.v * f.v * (3f - 2f * f.v);
    }

    /** Per-widget hover fade state, held weakly. */
    private static final java.util.Map<Object, Fade> HOVER = new java.util.WeakHashMap<>();

    /** A {@link #button} drawn with the colour registered via {@link #tint} for this key, if any. */
    public static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hovered, boolean active, Object widgetKey) {
        Integer t = TINTS.get(widgetKey);
        if (t != null) {
            // The tint replaces ACCENT and ACCENT_BRIGHT for the duration of this one draw; finally
            // restores them even if drawing throws.
            int r0 = ACCENT, r1 = ACCENT_BRIGHT;
            ACCENT = t; ACCENT_BRIGHT = t;
            try { drawButton(g, x, y, w, h, enabled, hovered, active, widgetKey); }
            finally { ACCENT = r0; ACCENT_BRIGHT = r1; }
            return;
        }
        drawButton(g, x, y, w, h, enabled, hovered, active, widgetKey);
    }

    private static void drawButton(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hovered, boolean active, Object widgetKey) {
        int theme = theme();
        // A tinted button skips the festive styles and draws with its tint instead.
        if (theme == 1 && TINTS.get(widgetKey) == null) {
            christmasButton(g, x, y, w, h, enabled, hover(widgetKey, enabled && (hovered || active)), active);
            return;
        }
        if (theme == 2 && TINTS.get(widgetKey) == null) {
            halloweenButton(g, x, y, w, h, enabled, hover(widgetKey, enabled && (hovered || active)), active);
            return;
        }
        // Disabled, active and fully hovered buttons draw their plain state.
        float hv = hover(widgetKey, enabled && (hovered || active));
        if (!enabled || active || hv >= 1f) {
            button(g, x, y, w, h, enabled, hovered, active);
            return;
        }
        // Mid-fade: blend the resting and hovered border and fill by the eased progress.
        if (hv <= 0) { button(g, x, y, w, h, true, false, false); return; }
        int r = Math.min(5, h / 2);
        int border = ACCENT;                  // ring colour at hover
        int fill   = mix(0xff15161b, ACCENT, 46); // fill wash at hover
        int bOff   = mix(0xff1d1f26, 0xffffffff, 34); // resting: white-lift border
        int fOff   = 0xff1d1f26;           // resting fill
        // Progress scales to the 0..255 weight of mix(): hv=0.5 gives 127.
        int ring   = mix(bOff, border, (int) (255 * hv));
        int body   = mix(fOff, fill, (int) (255 * hv));
        round(g, x, y, w, h, r, ring);
        round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), body);
    }

    private static void christmasButton(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, float hv, boolean active) {
        int r = Math.min(5, h / 2);
        if (!enabled) { round(g, x, y, w, h, r, 0xff2a3a2e); round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), 0xff4a1c21); return; }
        // An active button holds the full hover colours.
        hv = active ? 1f : hv;
        if (h > 24) { // tall buttons: coloured rim over a dark body
            round(g, x, y, w, h, r, mix(0xff9e1e28, 0xffe8b84a, (int) (255 * hv)));
            // The body moves only 160/255 of the way toward its hover shade, so it stays dark.
            round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), mix(0xff1b1a20, 0xff3a1a1e, (int) (160 * hv)));
            return;
        }
        round(g, x, y, w, h, r, mix(0xff1e5a2c, 0xffe8b84a, (int) (255 * hv)));
        round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), mix(0xffa11d27, 0xffc0262f, (int) (255 * hv)));
        // A one-pixel highlight sits just under the top edge, between the corners.
        g.fill(x + r, y + 1, x + w - r, y + 2, 0x38ffffff);
        snowCap(g, x, y, w, r);
    }

    /** A snow cap piled on top of a button. About one in three buttons at least 20 wide get
     *  one, picked from a hash of x, y and w, so the shape stays the same every frame. */
    private static void snowCap(GuiGraphicsExtractor g, int x, int y, int w, int r) {
        // The hash of position and size keeps each cap stable across frames. floorMod handles
        // negative seeds from int overflow.
        int seed = x * 73856093 ^ y * 19349663 ^ w * 83492791;
        if (Math.floorMod(seed, 3) != 0 || w < 20) return;
        // phase of the height wobble, taken from the seed
        double ph = (Math.floorMod(seed >>> 5, 628)) / 100.0;
        int x0 = x + 1, x1 = x + w - 1;
        double span = x1 - x0;
        for (int px = x0; px < x1; px++) {
            // u runs from just above 0 to just below 1, so sin(pi*u) tapers the cap to nothing at
            // the button's sides.
            double u = (px - x0 + 0.5) / span;
            // sin^0.45 gives a rounded dome, fat in the middle and flat across the
            // shoulders; two sine waves make the height uneven like piled snow.
            double h = 3.4 + (0.9 * Math.sin(px * 0.31 + ph) + 0.5 * Math.sin(px * 0.13 + ph * 2.0));
            // The 0.45 power fattens the dome: at u=0.1, sin gives 0.31 but the height factor is
            // about 0.59.
            int d = (int) Math.round(Math.pow(Math.sin(Math.PI * u), 0.45) * h);
            if (d <= 0) continue;
            g.fill(px, y - d + 1, px + 1, y + 1, 0xffeef3fc); // body of the dome
            // Covers the top 1 + d/3 rows; d=4 gives 2 white rows.
            g.fill(px, y - d + 1, px + 1, y - d + 2 + d / 3, 0xffffffff); // lit top face
            g.fill(px, y, px + 1, y + 1, 0xffd6e2f3); // the seat along the top edge
            // Snow hanging over the top edge, only between the rounded corners.
            int b = d >= 4 ? 2 : d >= 3 ? 1 : 0;
            // Keeps the overhang off the transparent rounded corner cells.
            if (b > 0 && px > x + r && px < x + w - r)
                g.fill(px, y + 1, px + 1, y + 1 + b, 0xffe4ecf8);
            // shadow cast onto the button below
            g.fill(px, y + 1 + b, px + 1, y + 2 + b, 0x55203048);
        }
    }

    private static void halloweenButton(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, float hv, boolean active) {
        int r = Math.min(5, h / 2);
        if (!enabled) { round(g, x, y, w, h, r, 0xff2a1a34); round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), 0xff4a2a1a); return; }
        hv = active ? 1f : hv;
        if (h > 24) { // tall buttons: coloured rim over a dark body
            round(g, x, y, w, h, r, mix(0xffb85a16, 0xff8fd13b, (int) (255 * hv)));
            round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), mix(0xff1c1822, 0xff2a2418, (int) (160 * hv)));
            return;
        }
        round(g, x, y, w, h, r, mix(0xff3b1650, 0xff8fd13b, (int) (255 * hv)));
        round(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), mix(0xffc75e16, 0xffe5761f, (int) (255 * hv)));
        g.fill(x + r, y + 1, x + w - r, y + 2, 0x40ffffff);
    }

    /** Filled accent button; the brighter shade while pressed. */
    public static void primary(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean pressed) {
        panel(g, x, y, w, h, Math.min(5, h / 2), pressed ? ACCENT_BRIGHT : ACCENT, 0x30ffffff);
    }

    /** Canonical page header: a tinted icon badge, a bold title and a dim one-line
     *  subtitle, drawn with the pose translated by {@code panelX}. */
    public static void headerAt(GuiGraphicsExtractor g, int panelX, String iconName, Component title, Component sub) {
        g.pose().pushMatrix();
        g.pose().translate(panelX, 0f);
        try { header(g, iconName, title, sub); } finally { g.pose().popMatrix(); }
    }

    public static void header(GuiGraphicsExtractor g, String iconName, Component title, Component sub) {
        if (CapesConfig.isClassicGui()) {
            // Under Classic GUI only the title is drawn, centered at the top of the screen.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
            // Falls back to the graphics width when no screen is open.
            int screenW = screen != null ? screen.width : g.guiWidth();
            g.centeredText(mc.font, title, screenW / 2, 14, 0xffffffff);
            return;
        }
        round(g, 0, 2, 22, 22, 6, alpha(ACCENT, 36));
        icon(g, iconName, 6, 8, 10, ACCENT_BRIGHT);
        text(g, bold(title), 30, 4, INK);
        text(g, sub, 30, 15, DIM);
    }

    // ── windowed hero layout ─────────────────────────────────────────────────────

    /** Top edge of the hero window, below the page header. */
    public static final int HERO_TOP = 34;

    /** Hero window width for a panel: ~62% of the height below the band, held under 36%
     *  of the width, floored at 140. */
    public static int heroWidth(int pw, int ph) {
        // For pw=400 and ph=300: (300-34-10)*0.62 gives 158, capped by 400*36/100 = 144, so the
        // result is 144.
        return Math.max(140, Math.min((int) ((ph - HERO_TOP - 10) * 0.62f), pw * 36 / 100));
    }

    /** Scale for a hero window of the given size, at least 24. */
    public static int heroScale(int pw, int ph) {
        // For pw=400 and ph=300: min(81, 144) gives 81.
        return (int) Math.max(24f, Math.min(ph * 0.27f, pw * 0.36f));
    }

    /** Title chrome over a hero window: bold title top-left, muted value top-right, both
     *  10px in from the window's edges. */
    public static void heroTitle(GuiGraphicsExtractor g, int wx, int wy, int ww, Component title, Component value) {
        Ui.text(g, Ui.bold(title), wx + 10, wy + 9, Ui.INK);
        // The value is right-aligned 10px inside the window's right edge.
        Ui.text(g, value, wx + ww - 10 - Ui.font().width(value), wy + 9, Ui.MUTE);
    }

    /** Swaps default-font parts of the component to the UI font; under Classic GUI the
     *  component is returned unchanged. Parts in other fonts stay as they are. */
    public static Component plain(Component c) {
        return CapesConfig.isClassicGui() ? c
                : c.copy().withStyle((UnaryOperator<Style>) Ui::swapStyle);
    }

    /** Render a rounded info/status pill of width {@code w} at an absolute coordinate, with
     *  the label inset 5px from the left. */
    public static void pillAt(GuiGraphicsExtractor g, Component s, int x, int y, int w, int ink, int bg) {
        round(g, x, y, w, 12, 6, bg);
        text(g, s, x + 5, y + 2, ink);
    }

    public static int pill(GuiGraphicsExtractor g, Component s, int x, int y, int ink, int bg) {
        // Adds 5px of padding on each side. The width is returned so callers can place the next
        // pill.
        int w = font().width(s) + 10;
        round(g, x, y, w, 12, 6, bg);
        text(g, s, x + 5, y + 2, ink);
        return w;
    }

    // ── color helpers ────────────────────────────────────────────────────────────
    public static int mix(int a, int b, int t) {  // t in [0,255]: a→b, fully opaque
        // Integer lerp per channel with input alphas ignored and the result opaque. t is not
        // clamped. For example, mix(black, white, 128) gives 128 per channel.
        int r = (((a >> 16) & 0xff) * (255 - t) + ((b >> 16) & 0xff) * t) / 255;
        int gr = (((a >> 8) & 0xff) * (255 - t) + ((b >> 8) & 0xff) * t) / 255;
        int bl = ((a & 0xff) * (255 - t) + (b & 0xff) * t) / 255;
        return 0xff000000 | (r << 16) | (gr << 8) | bl;
    }
    public static void glow(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        long t = System.currentTimeMillis() % 1800;            // breathing cycle
        float s = 0.5f + 0.5f * (float) Math.sin(t / 1800.0 * Math.PI * 2);
        int r = Math.min(5, h / 2);
        // Layers are drawn from the outside in, with alpha (22+34s)*(4-i)/3. At s=1 they get 18,
        // 37 and 56, and the inner layers sit over the outer ones.
        for (int i = 3; i >= 1; i--)
            round(g, x - i, y - i, w + 2 * i, h + 2 * i, r + i,
                alpha(color, (int) ((22 + 34 * s) * (4 - i) / 3)));
    }

    /** Pulsing outline plus a short light sweep across the rect every 3.2 seconds. */
    public static void shine(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        long t = System.currentTimeMillis() % 1800;
        float s = 0.5f + 0.5f * (float) Math.sin(t / 1800.0 * Math.PI * 2);
        // The outline alpha pulses between 112 and 255 on the 1800 ms cycle.
        ring(g, x, y, w, h, Math.min(5, h / 2), alpha(color, (int) (112 + 143 * s)));
        long k = System.currentTimeMillis() % 3200;            // sweep cycle
        // The sweep runs only in the first 900 ms of each 3200 ms cycle.
        if (k < 900) {
            int bandW = 10; // slanted stripe, travels beyond both edges
            // The extra h and bandW margins let the slanted stripe start and end fully outside the
            // rect. The scissor trims it to the 1px-inset interior.
            int from = x - bandW - h;
            int to   = x + w + h;
            int bx   = from + (int) ((to - from) * (k / 900.0));
            g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
            int white = 0x24ffffff;
            for (int row = 0; row < h; row++) {                // top edge leads right,
                // Row 0 is offset by h/2 and the last row by about 0, which slants the stripe.
                int px = bx + (h - row) / 2;                   // bottom edge trails
                g.fill(px, y + row, px + bandW, y + row + 1, white);
            }
            g.disableScissor();
        }
    }
    /**
     * Replaces the alpha byte. a is masked, so 256 becomes 0.
     */
    public static int alpha(int argb, int a) { return (a & 0xff) << 24 | (argb & 0x00ffffff); }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: x+w and y+h lie outside.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

}
