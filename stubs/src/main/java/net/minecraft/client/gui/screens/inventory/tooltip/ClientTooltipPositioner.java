package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

/** Stand-in for the game's ClientTooltipPositioner: where a tooltip of a size goes on screen. */
public interface ClientTooltipPositioner {
    Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height);
}
