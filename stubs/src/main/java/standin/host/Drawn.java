package standin.host;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in host plumbing (not a game class): what the current frame drew, in place of pixels.
 * The GUI records text and textures with positions; the world records, per subject (a player's
 * name, or "world"), the geometry, text and items submitted. The client's "look" prints it.
 */
public final class Drawn {
    /** One thing drawn: its kind ("text", "blit", "fill", "entity", "geometry", "tag", ...). */
    public record Item(String subject, String kind, String what, int x, int y) {
    }

    private static final List<Item> gui = new ArrayList<>();
    private static final List<Item> world = new ArrayList<>();
    private static List<Item> lastGui = List.of();
    private static List<Item> lastWorld = List.of();
    private static String subject = "world";
    private static final java.util.Map<Object, int[]> placed = new java.util.IdentityHashMap<>();
    private static java.util.Map<Object, int[]> lastPlaced = java.util.Map.of();

    private Drawn() {
    }

    public static synchronized void gui(String kind, String what, int x, int y) {
        gui.add(new Item(subject, kind, what, x, y));
    }

    public static synchronized void world(String kind, String what) {
        world.add(new Item(subject, kind, what, 0, 0));
    }

    /** Whom the next world submissions belong to. */
    public static synchronized void subject(String name) {
        subject = name;
    }

    /** Where a widget was drawn this frame, in window GUI units (after the pose). */
    public static synchronized void placed(Object widget, int x, int y) {
        placed.put(widget, new int[] {x, y});
    }

    /** Ends a frame: its record becomes the one "look" shows. */
    public static synchronized void endFrame() {
        lastGui = List.copyOf(gui);
        lastWorld = List.copyOf(world);
        lastPlaced = new java.util.IdentityHashMap<>(placed);
        gui.clear();
        world.clear();
        placed.clear();
        subject = "world";
    }

    public static synchronized List<Item> lastGui() {
        return lastGui;
    }

    public static synchronized List<Item> lastWorld() {
        return lastWorld;
    }

    /** Where a widget was drawn in the last frame, or null when it was not. */
    public static synchronized int[] lastPlaced(Object widget) {
        return lastPlaced.get(widget);
    }
}
