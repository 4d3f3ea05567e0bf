package net.minecraft.client.gui.font.providers;

/** Stand-in for the game's FreeTypeUtil: holds the FreeType library, destroyed when the game ends. */
public final class FreeTypeUtil {
    private static boolean destroyed;

    private FreeTypeUtil() {
    }

    public static void destroy() {
        destroyed = true;
    }

    public static boolean destroyed() {
        return destroyed;
    }
}
