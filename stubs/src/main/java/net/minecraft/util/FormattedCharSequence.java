package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for the game's FormattedCharSequence: styled characters handed out one by one. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** The plain text of a sequence (the stand-in uses it to record what is drawn). */
    static String plain(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.accept((pos, style, cp) -> {
            out.appendCodePoint(cp);
            return true;
        });
        return out.toString();
    }

    @FunctionalInterface
    interface FormattedCharSink {
        boolean accept(int position, Style style, int codePoint);
    }
}
