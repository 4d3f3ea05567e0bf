package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerModelPart;

/** Stand-in for the game's SkinCustomizationScreen: a toggle for each skin part, then Done. */
public class SkinCustomizationScreen extends Screen {
    private final Screen lastScreen;

    public SkinCustomizationScreen(Screen lastScreen) {
        super(Component.translatable("options.skinCustomisation.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        int i = 0;
        for (PlayerModelPart part : PlayerModelPart.values()) {
            int x = width / 2 - 155 + (i % 2) * 160;
            int y = height / 6 + 24 * (i / 2);
            addRenderableWidget(Button.builder(label(part), b -> {
                // Flips the part on the local player and does nothing when there is none; the
                // game's screen stores each part in the client options.
                if (minecraft.player != null) minecraft.player.setModelPartShown(part, !shown(part));
                b.setMessage(label(part));
            }).bounds(x, y, 150, 20).build());
            i++;
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).bounds(width / 2 - 100, height / 6 + 24 * 5, 200, 20).build());
    }

    private boolean shown(PlayerModelPart part) {
        return minecraft.player == null || minecraft.player.isModelPartShown(part);
    }

    private Component label(PlayerModelPart part) {
        return Component.empty().append(part.getName()).append(": ").append(Component.translatable(shown(part) ? "options.on" : "options.off"));
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }
}
