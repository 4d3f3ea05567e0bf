package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** Stand-in for Fabric API's ScreenMouseEvents: may a click reach the screen. */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    /**
     * Only allow-click here; Fabric API also has before, after, release and scroll mouse events.
     */
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return screen.fabricAllowMouseClick();
    }

    public static Event<AllowMouseClick> newAllowMouseClick() {
        return new Event<>(listeners -> (screen, click) -> {
            for (AllowMouseClick l : listeners) {
                if (!l.allowMouseClick(screen, click)) return false;
            }
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }
}
