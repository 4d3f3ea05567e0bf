package net.minecraft.network.chat;

import java.net.URI;

/** Stand-in for the game's ClickEvent: what clicking a piece of chat does. */
public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
