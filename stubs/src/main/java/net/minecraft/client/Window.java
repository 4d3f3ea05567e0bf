package net.minecraft.client;

/** Stand-in for the game's Window: a 1280x720 window at GUI scale 2. */
public class Window {
    private final int width = 1280;
    private final int height = 720;
    private final int guiScale = 2;

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    /** The native window handle; the stand-in has none. */
    public long handle() {
        return 0L;
    }
}
