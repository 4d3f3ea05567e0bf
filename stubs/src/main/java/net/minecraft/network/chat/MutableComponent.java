package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** Stand-in for the game's MutableComponent: literal or translated text with style and siblings. */
public class MutableComponent implements Component {
    sealed interface Contents permits Literal, Translatable {
        String text();
    }

    record Literal(String text) implements Contents {
    }

    /** Resolved through the game's language (assets/<ns>/lang/en_us.json on the class path). */
    record Translatable(String key, Object[] args) implements Contents {
        @Override
        public String text() {
            String pattern = Language.getInstance().getOrDefault(key);
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Component arguments become plain strings and lose their styles, which the game
                // keeps.
                shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
            }
            try {
                return args.length == 0 ? pattern : String.format(pattern, shown);
            } catch (RuntimeException malformed) {
                return pattern;
            }
        }
    }

    private final Contents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(Contents contents) {
        this.contents = contents;
    }

    @Override
    public String contents() {
        return contents.text();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(Style applied) {
        return setStyle(applied);
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        // Compares the rendered text and style, so a literal and a translation that give the same
        // text are equal; the game compares contents and siblings.
        return o instanceof MutableComponent m && m.getString().equals(getString()) && m.style.equals(style);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return "Component[" + getString() + "]";
    }
}
