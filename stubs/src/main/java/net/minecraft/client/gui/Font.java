package net.minecraft.client.gui;

import com.mojang.blaze3d.font.TrueTypeGlyphProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for the game's Font: measures and wraps text. Every glyph is 6 units wide (5 and a
 * gap), lines are 9 high; nothing is rasterised.
 */
public class Font implements AutoCloseable {
    public static final int GLYPH = 6;
    public final int lineHeight = 9;
    private final TrueTypeGlyphProvider provider = new TrueTypeGlyphProvider();

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH;
    }

    /**
     * Styles are ignored here; in the game bold glyphs add one unit each to the width.
     */
    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(FormattedCharSequence.plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / GLYPH);
        return text.codePointCount(0, text.length()) <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** Breaks text into lines no wider than maxWidth, at spaces where it can. */
    public List<FormattedText> splitIgnoringLanguage(FormattedText text, int maxWidth) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) out.add(FormattedText.of(line));
        return out;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Every line takes the top component's style; the game keeps the styles of nested and
        // sibling parts per character.
        Style style = text instanceof net.minecraft.network.chat.Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, style));
        return out;
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / GLYPH);
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (!line.isEmpty()) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                if (line.length() + (line.isEmpty() ? 0 : 1) + word.length() > perLine) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    @Override
    public void close() {
        provider.close();
    }

    /** How text in the world is drawn through walls. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
