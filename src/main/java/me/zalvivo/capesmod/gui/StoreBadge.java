/*
 * Draws a pulsing gold label over the top-right corner of a given button, using the current time
 * so the fade animates without stored state.
 */
package me.zalvivo.capesmod.gui;

import me.zalvivo.capesmod.Lang;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.util.Util;

public final class StoreBadge {
    private static final int GOLD = 0xE0A800;
    private static final int INK = 0xFF2A1C00;

    private StoreBadge() {}

    public static void draw(GuiGraphicsExtractor graphics, Font font, Button anchor) {
        String text = Lang.raw("capesmod.store.new");
        // pulse swings between 0.4 and 1.0, so alpha runs from 102 to 255, completing one cycle
        // about every 2.2 seconds.
        float pulse = 0.7f + 0.3f * (float) Math.sin(Util.getMillis() / 350.0);
        int alpha = Math.round(255 * pulse);
        int w = font.width(text) + 6;
        int right = anchor.getX() + anchor.getWidth() + 2;
        int left = right - w;
        int top = anchor.getY() - 5;
        // GOLD has no alpha bits, so the computed alpha is ORed into the top byte.
        graphics.fill(left, top, right, top + 10, (alpha << 24) | GOLD);
        graphics.text(font, text, left + 3, top + 1, INK, false);
    }
}
