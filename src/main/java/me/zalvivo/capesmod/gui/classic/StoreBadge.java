/*
 * Draws a small gold label with pulsing opacity at the top-right corner of a given button,
 * recomputing the pulse on every call.
 */
package me.zalvivo.capesmod.gui.classic;

import me.zalvivo.capesmod.Lang;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.util.Util;

/** The gold, pulsing "new" marker beside the cape store button. */
public final class StoreBadge {

    private static final int GOLD = 0xE0A800;
    private static final int INK = 0xFF2A1C00;

    private StoreBadge() {
    }

    public static void draw(GuiGraphicsExtractor gg, Font font, Button anchor) {
        String label = Lang.raw("capesmod.store.new");
        // The pulse runs from 0.40 to 1.00, so alpha goes from 102 to 255, one cycle taking about
        // 2.2 seconds.
        float pulse = 0.70F + 0.30F * (float) Math.sin(Util.getMillis() / 350.0);
        int alpha = Math.round(255 * pulse);
        int background = alpha << 24 | GOLD;

        int width = font.width(label) + 6;
        // x is the badge's right edge, 2 pixels past the button; the fill extends left from it.
        int x = anchor.getX() + anchor.getWidth() + 2;
        int y = anchor.getY() - 5;
        gg.fill(x - width, y, x, y + 10, background);
        gg.text(font, label, x - width + 3, y + 1, INK, false);
    }
}
