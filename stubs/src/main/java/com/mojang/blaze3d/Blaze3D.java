package com.mojang.blaze3d;

import java.net.URI;

/** Stand-in for the game's Blaze3D: opening a link hands it to the system, here printed. */
public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        System.out.println("[open] " + uri);
    }
}
