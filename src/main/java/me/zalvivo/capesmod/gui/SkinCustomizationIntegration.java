/*
 * Adds a small button to the skin customization screen that opens the capes manager built by
 * Frame.main(). register() hooks screen initialization once. For each matching screen it adds a
 * hidden button, then on every frame it looks up the cape toggle by its label and either places
 * the button beside it or hides it. Clicks over the visible button are caught by a mouse hook
 * rather than left to the screen.
 */
package me.zalvivo.capesmod.gui;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.SkinCustomizationScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.jetbrains.annotations.Nullable;

public final class SkinCustomizationIntegration {
    private static final int BUTTON_SIZE = 20;
    private static final int GAP = 8;

    private SkinCustomizationIntegration() {}

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Runs after each screen's init; every other screen type is ignored.
            if (!(screen instanceof SkinCustomizationScreen)) return;

            Button button = Button.builder(Component.literal("✎"),
                    b -> openCapesScreen(client)).bounds(0, 0, BUTTON_SIZE, BUTTON_SIZE)
                    .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.open_manager"))).build();
            // Starts hidden so it never shows before the first frame has located the cape toggle.
            button.visible = false;
            Screens.getWidgets(screen).add(button);

            // Keep the button just left of the cape toggle, hidden while the toggle is absent
            ScreenEvents.beforeExtract(screen).register((s, g, mx, my, dt) -> {
                AbstractWidget capeToggle = findCapeToggle(s);
                if (capeToggle != null && capeToggle.visible) {
                    button.visible = true;
                    // Example: a toggle at x=200 puts the button at 200-8-20=172, which leaves an
                    // 8-pixel gap, with the tops aligned.
                    button.setPosition(capeToggle.getX() - GAP - BUTTON_SIZE, capeToggle.getY());
                } else {
                    button.visible = false;
                }
            });
            ScreenMouseEvents.allowMouseClick(screen).register((s, click) -> {
                // Returning false stops the screen from processing this click further once the
                // manager has been opened.
                if (button.visible && button.isMouseOver(click.x(), click.y())) {
                    openCapesScreen(Minecraft.getInstance());
                    return false;
                }
                return true;
            });
        });
    }

    private static void openCapesScreen(Minecraft client) {
        client.setScreenAndShow(Frame.main());
    }

    @Nullable
    private static AbstractWidget findCapeToggle(Screen screen) {
        // Matches by the localized cape part name, so the lookup follows the game language rather
        // than a fixed string.
        String prefix = PlayerModelPart.CAPE.getName().getString();
        for (GuiEventListener child : screen.children()) {
            AbstractWidget found = search(child, prefix);
            if (found != null) return found;
        }
        return null;
    }

    @Nullable
    private static AbstractWidget search(GuiEventListener element, String prefix) {
        // Depth-first: a widget whose label starts with the prefix is returned before its own
        // children, nested containers are searched in order, and the first match wins.
        if (element instanceof AbstractWidget w && w.getMessage().getString().startsWith(prefix)) return w;
        if (element instanceof ContainerEventHandler container) {
            for (GuiEventListener child : container.children()) {
                AbstractWidget found = search(child, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
