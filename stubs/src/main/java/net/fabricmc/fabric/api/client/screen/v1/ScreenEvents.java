package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric API's ScreenEvents: after a screen's init, and before each of its frames. */
public final class ScreenEvents {
    /**
     * Only AFTER_INIT is here; Fabric API also has BEFORE_INIT, fired before a screen's init.
     */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, w, h) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, w, h);
    });

    private ScreenEvents() {
    }

    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return screen.fabricBeforeExtract();
    }

    /** The per-screen event's shape. */
    public static Event<BeforeExtract> newBeforeExtract() {
        return new Event<>(listeners -> (screen, graphics, mx, my, delta) -> {
            for (BeforeExtract l : listeners) l.beforeExtract(screen, graphics, mx, my, delta);
        });
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
