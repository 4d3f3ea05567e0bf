package net.minecraft.commands;

/** Stand-in for the game's CommandBuildContext: what commands are built against (nothing here). */
public final class CommandBuildContext {
}
