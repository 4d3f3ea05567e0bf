package net.minecraft.client.renderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import standin.host.Drawn;

/** Stand-in for the game's GameRenderer: one frame is the world, then the open screen, recorded. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final LevelRenderer levelRenderer;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.levelRenderer = new LevelRenderer(minecraft);
    }

    public void extract(DeltaTracker deltaTracker, boolean advanceGameTime) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        // Only the world and the open screen are extracted; the game's HUD, hand and overlays are
        // left out.
        if (minecraft.level != null && minecraft.player != null) levelRenderer.renderLevel(partialTick);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft);
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, (int) minecraft.mouseHandler.xpos(),
                    (int) minecraft.mouseHandler.ypos(), partialTick);
        }
        Drawn.endFrame();
    }
}
