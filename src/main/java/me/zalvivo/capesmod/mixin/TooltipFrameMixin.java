/*
 * Wraps every tooltip placement call in the graphics extractor. While the UI flag is on and the
 * current screen is framed, it swaps in the default pointer-following positioner and bounds it by
 * the content area's size rather than the window's; otherwise the call goes through unchanged.
 */
package me.zalvivo.capesmod.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;

import org.joml.Vector2ic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Places a tooltip from where the pointer is rather than from where the element
 * it names is, while a framed screen is being drawn.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class TooltipFrameMixin {
    /**
     * The wildcard method and require = 0 let this apply to any caller of positionTooltip in the
     * class, and nothing fails if none is found.
     */
    @WrapOperation(
            method = "*",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/inventory/tooltip/ClientTooltipPositioner;positionTooltip(IIIIII)Lorg/joml/Vector2ic;"),
            require = 0
    )
    private Vector2ic capesmod$byPointer(ClientTooltipPositioner positioner, int screenWidth,
                                         int screenHeight, int mouseX, int mouseY,
                                         int width, int height, Operation<Vector2ic> vanilla) {
        Minecraft minecraft = Minecraft.getInstance();

        // The UI flag is switched on around the framed layout and drawing passes, so tooltips
        // placed outside them keep their own positioner.
        if (!Ui.active() || !Frame.framed(minecraft.gui.screen())) {
            return vanilla.call(positioner, screenWidth, screenHeight, mouseX, mouseY, width, height);
        }

        // Entries 2 and 3 are used as the content area's width and height.
        int[] content = Frame.content(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());

        // Follow the pointer, bounded by the content area's size.
        return vanilla.call(DefaultTooltipPositioner.INSTANCE, content[2], content[3],
                mouseX, mouseY, width, height);
    }
}
