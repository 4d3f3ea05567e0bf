/*
 * Shows a short list of what is new and two picture cards, one for the new home and one for the
 * classic home, and records which the player picks. Clicking a card only sets the classic flag. A
 * double-click on a card, or the button, calls choose, which stores the flag with
 * CapesConfig.setClassicGui and opens Frame.main(). init computes the layout fields that both
 * drawing and click testing read.
 */
package me.zalvivo.capesmod.gui;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** What is new, and a pick between the new and the classic home, each shown with a picture. */
public class WelcomeScreen extends Screen {

    private static final Identifier PREVIEW_NEW = Identifier.fromNamespaceAndPath("capesmod",
            "textures/ui/preview_new.png");
    private static final Identifier PREVIEW_OLD = Identifier.fromNamespaceAndPath("capesmod",
            "textures/ui/preview_old.png");
    /**
     * Pixel size of both preview textures; init keeps this 480:252 ratio when it scales the
     * pictures.
     */
    private static final int PIC_W = 480;
    private static final int PIC_H = 252;

    private static final String[][] NEWS = {
            {"house", "capesmod.welcome.news.home"},
            {"layers", "capesmod.welcome.news.window"},
            {"crown", "capesmod.welcome.news.wardrobe"},
            {"palette", "capesmod.welcome.news.colour"}};

    /**
     * Stays false until a card is clicked, so the new home starts out selected.
     */
    private boolean classic;
    private int px, py, pw, ph, cardY, cardW, cardH, picW, picH;
    /**
     * Two distinct objects, one per card, used as keys for Ui.hover.
     */
    private final Object[] keys = {new Object(), new Object()};

    public WelcomeScreen() {
        super(Lang.text("capesmod.welcome.title"));
    }

    @Override
    protected void init() {
        pw = Math.min(500, width - 24);
        // Two picture cards side by side; the picture keeps its true shape.
        cardW = (pw - 14 * 3) / 2;
        picW = cardW - 12;
        // For example, pw 500 gives cardW (500 - 42) / 2 = 229, picW 217 and picH 217 * 252 / 480
        // = 113. Cards are then 153 tall, and the panel asks for 112 + 153 + 52 = 317 px, capped
        // at the screen height minus 16.
        picH = picW * PIC_H / PIC_W;
        cardH = picH + 40;
        ph = Math.min(height - 16, 112 + cardH + 52);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        cardY = py + 112;
        int bw = 120;
        addRenderableWidget(Button.builder(Lang.text("capesmod.welcome.go"), b -> choose())
                .bounds(px + (pw - bw) / 2, py + ph - 28, bw, 20).build());
    }

    private int cardX(int i) {
        return px + 14 + i * (cardW + 14);
    }

    private void choose() {
        CapesConfig.setClassicGui(classic);
        minecraft.setScreenAndShow(Frame.main());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // Draw with Ui forced active, then restore the previous state.
        boolean was = Ui.active();
        Ui.active(true);
        try {
            draw(g, mx, my, partialTick);
        } finally {
            Ui.active(was);
        }
    }

    private void draw(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        g.fill(0, 0, width, height, 0x99000000);
        Ui.panel(g, px, py, pw, ph, 10, 0xF214151A, 0x22FFFFFF);
        Ui.round(g, px + 14, py + 12, 24, 24, 7, Ui.alpha(Ui.ACCENT, 42));
        Ui.icon(g, "sparkles", px + 20, py + 18, 12, Ui.ACCENT_BRIGHT);
        Ui.text(g, Ui.bold(title), px + 46, py + 14, Ui.INK);
        Ui.text(g, Lang.text("capesmod.welcome.text"), px + 46, py + 26, Ui.DIM);

        int gy = py + 46;
        for (int i = 0; i < NEWS.length; i++) {
            // News items form two columns, each half the inner width, with a new row every 16 px;
            // items 0 and 1 share the first row.
            int nx = px + 14 + (pw - 28) / 2 * (i % 2);
            int ny = gy + 16 * (i / 2);
            Ui.icon(g, NEWS[i][0], nx, ny + 1, 9, Ui.ACCENT_BRIGHT);
            Ui.text(g, Lang.text(NEWS[i][1]), nx + 14, ny + 1, Ui.INK);
        }

        Ui.text(g, Ui.bold(Lang.text("capesmod.welcome.question")), px + 14, py + 92, Ui.INK);

        for (int i = 0; i < 2; i++) {
            // Card 1 is selected when classic is true and card 0 otherwise, so exactly one card is
            // selected at a time.
            boolean sel = (i == 1) == classic;
            int cx = cardX(i);
            boolean inside = Ui.inside(mx, my, cx, cardY, cardW, cardH);
            float hv = Ui.hover(keys[i], inside || sel);
            Ui.round(g, cx, cardY, cardW, cardH, 8,
                    sel ? Ui.ACCENT : Ui.mix(0xFF2A2835, Ui.ACCENT, (int) (hv * 120)));
            Ui.round(g, cx + 1, cardY + 1, cardW - 2, cardH - 2, 7,
                    Ui.mix(0xFF1B1C22, Ui.ACCENT, sel ? 34 : (int) (hv * 20)));

            // Preview picture of that home.
            int piX = cx + 6;
            int piY = cardY + 6;
            // The whole 480 × 252 texture is scaled into picW × picH. clipCorners then paints the
            // corners in the card's inner colour, so the picture looks rounded.
            g.blit(RenderPipelines.GUI_TEXTURED, i == 0 ? PREVIEW_NEW : PREVIEW_OLD,
                    piX, piY, 0f, 0f, picW, picH, PIC_W, PIC_H, PIC_W, PIC_H);
            Ui.clipCorners(g, piX, piY, picW, picH, 5, Ui.mix(0xFF1B1C22, Ui.ACCENT, sel ? 34 : (int) (hv * 20)));

            int ty = piY + picH + 7;
            Ui.icon(g, sel ? "check" : (i == 0 ? "sparkles" : "list"), piX + 2, ty, 9, sel ? Ui.ACCENT_BRIGHT : Ui.DIM);
            Ui.text(g, Ui.bold(Lang.text(i == 0 ? "capesmod.welcome.new_full" : "capesmod.welcome.classic")),
                    piX + 16, ty, Ui.INK);
            Ui.text(g, Lang.text(i == 0 ? "capesmod.welcome.new.text" : "capesmod.welcome.classic.text"),
                    piX + 16, ty + 12, Ui.DIM);
        }

        Ui.centered(g, Lang.text("capesmod.welcome.later"), px + pw / 2, py + ph - 42, Ui.MUTE);

        super.extractRenderState(g, mx, my, partialTick);
    }

    private boolean click(double mx, double my) {
        for (int i = 0; i < 2; i++)
            if (Ui.inside(mx, my, cardX(i), cardY, cardW, cardH)) {
                // This only records the choice; nothing is saved until choose runs.
                classic = i == 1;
                return true;
            }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean dbl) {
        if (click(ev.x(), ev.y())) {
            // A double-click on a card both selects it and confirms the choice.
            if (dbl) choose();
            return true;
        }
        return super.mouseClicked(ev, dbl);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind this screen.
        return false;
    }
}
