package com.mojang.blaze3d.platform;

/** Stand-in for the game's InputConstants: key codes (the GLFW values). */
public final class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_K = 75;

    private InputConstants() {
    }
}
