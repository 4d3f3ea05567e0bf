package net.minecraft.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** Stand-in for the game's MouseHandler: hands clicks, drags, moves and scrolls to the open screen. */
public class MouseHandler {
    private final Minecraft minecraft;
    /**
     * Held in GUI units; the game holds window pixels and scales them for screens.
     */
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Moves the pointer to a GUI position (the stand-in's pointer lives in GUI units). */
    public void moveTo(double x, double y) {
        accumulatedDX += x - xpos;
        accumulatedDY += y - ypos;
        xpos = x;
        ypos = y;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** action 1 = press, 0 = release. */
    public void onButton(long window, MouseButtonInfo info, int action) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            // Only a right-button press reaches a key mapping here; the game updates the mapping
            // of any mouse button.
            if (action == 1 && info.button() == 1) KeyMapping.click(Options.MOUSE_RIGHT);
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, info);
        if (action == 1) {
            activeButton = info.button();
            if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) return;
            screen.mouseClicked(event, false);
        } else {
            activeButton = -1;
            screen.mouseReleased(event);
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseScrolled(xpos, ypos, xOffset, yOffset);
    }

    public void handleAccumulatedMovement() {
        Screen screen = minecraft.gui.screen();
        if (screen != null && (accumulatedDX != 0 || accumulatedDY != 0)) {
            screen.mouseMoved(xpos, ypos);
            if (activeButton != -1) {
                screen.mouseDragged(new MouseButtonEvent(xpos, ypos, new MouseButtonInfo(activeButton, 0)),
                        accumulatedDX, accumulatedDY);
            }
        }
        accumulatedDX = 0;
        accumulatedDY = 0;
    }
}
