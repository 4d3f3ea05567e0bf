package net.minecraft.client;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's Gui: the open screen and the toasts. */
public class Gui {
    public final Hud hud = new Hud();
    @Nullable private Screen screen;
    private final ToastManager toasts = new ToastManager();

    @Nullable
    public Screen screen() {
        return screen;
    }

    void setScreen(@Nullable Screen screen) {
        this.screen = screen;
    }

    public ToastManager toastManager() {
        return toasts;
    }

    /** The in-game overlay; F1 hides it. */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
