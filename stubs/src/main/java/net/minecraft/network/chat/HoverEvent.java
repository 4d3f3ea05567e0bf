package net.minecraft.network.chat;

/** Stand-in for the game's HoverEvent: what hovering a piece of chat shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
