package net.minecraft.client.gui.components.toasts;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the game's ToastManager: the toasts shown; each one is printed as it comes. */
public class ToastManager {
    private final Map<Object, String> shown = new LinkedHashMap<>();

    void show(Object id, String text) {
        String before = shown.put(id, text);
        if (!text.equals(before)) System.out.println("[toast] " + text);
    }
}
