package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's FontDescription: which font a style draws with. */
public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    record Resource(Identifier id) implements FontDescription {
    }
}
