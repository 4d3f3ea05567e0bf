package net.minecraft.world.item;

/** Stand-in for the game's ItemDisplayContext: how an item is shown. */
public enum ItemDisplayContext {
    NONE, GUI, GROUND, FIXED, HEAD
}
