package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** Stand-in for the game's Component: a piece of chat or screen text. */
public interface Component extends FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /** This component's own text, without its siblings. */
    String contents();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    default <T> java.util.Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        // A non-empty style replaces the parent's whole here, where the game merges it onto the
        // parent.
        Style style = getStyle().isEmpty() ? parent : getStyle();
        java.util.Optional<T> found = consumer.accept(style, contents());
        if (found.isPresent()) return found;
        for (Component sibling : getSiblings()) {
            found = sibling.visit(consumer, style);
            if (found.isPresent()) return found;
        }
        return java.util.Optional.empty();
    }

    default FormattedCharSequence getVisualOrderText() {
        // Flattens everything into the root's style; the game keeps each sibling's own style.
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new MutableComponent.Literal(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new MutableComponent.Translatable(key, args));
    }
}
