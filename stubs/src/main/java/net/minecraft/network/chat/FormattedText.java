package net.minecraft.network.chat;

import java.util.Optional;

/** Stand-in for the game's FormattedText: text that can be read as a plain string or piece by piece. */
public interface FormattedText {
    String getString();

    /** Hands each styled piece to the consumer until it returns a value. */
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, getString());
    }

    static FormattedText of(String text) {
        return () -> text;
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
