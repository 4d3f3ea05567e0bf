package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for brigadier's Command: what a command node runs. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
