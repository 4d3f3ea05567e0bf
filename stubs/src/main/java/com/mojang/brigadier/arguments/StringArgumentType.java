/*
 * Accepts one word of letters, digits, _, -, . or +, and throws otherwise.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

import java.util.Deque;

/** Stand-in for brigadier's StringArgumentType: one word. */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(Deque<String> words) {
        String word = words.poll();
        if (word == null || !word.matches("[0-9A-Za-z_\\-.+]+")) throw new IllegalArgumentException("Expected a word");
        return word;
    }
}
