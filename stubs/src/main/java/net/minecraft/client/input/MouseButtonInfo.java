package net.minecraft.client.input;

/** Stand-in for the game's MouseButtonInfo: which button, with which modifier keys (bit 0 = shift). */
public record MouseButtonInfo(int button, int modifiers) {
}
