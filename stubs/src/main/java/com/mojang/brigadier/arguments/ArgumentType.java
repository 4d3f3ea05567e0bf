package com.mojang.brigadier.arguments;

/** Stand-in for brigadier's ArgumentType: reads an argument from the words typed. */
public interface ArgumentType<T> {
    /** Parses the argument from the words left; returns the value and consumes what it read. */
    T parse(java.util.Deque<String> words);
}
