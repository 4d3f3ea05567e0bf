package me.zalvivo.capesmod.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Draws a slider as part of the framed interface: the track becomes a dark rounded
 * bar with an accent fill up to the value, and the handle a rounded grab.
 */
@Mixin(AbstractSliderButton.class)
public abstract class SliderFrameMixin {
    @Shadow
    protected double value;

    @WrapOperation(
            method = "extractWidgetRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIIII)V"),
            require = 0
    )
    private void capesmod$dress(GuiGraphicsExtractor graphics, RenderPipeline pipeline,
                                Identifier sprite, int x, int y, int width, int height,
                                int color, Operation<Void> vanilla) {
        // When the framed look is drawn, the vanilla sprite is skipped entirely.
        if (capesmod$draw(graphics, x, y, width, height)) {
            return;
        }

        vanilla.call(graphics, pipeline, sprite, x, y, width, height, color);
    }

    private boolean capesmod$draw(GuiGraphicsExtractor graphics, int x, int y,
                                  int width, int height) {
        if (!Frame.framed(Minecraft.getInstance().gui.screen())) {
            return false;
        }

        AbstractSliderButton slider = (AbstractSliderButton) (Object) this;

        // A sprite spanning the slider's width, allowing one pixel less, is the track. Anything
        // narrower is the handle.
        if (width >= slider.getWidth() - 1) {
            // The track: a channel and the part filled up to the value.
            int corner = Math.min(5, height / 2);

            Ui.panel(graphics, x, y, width, height, corner,
                    0xFF121318,
                    slider.isHoveredOrFocused() ? 0x40FFFFFF : 0x22FFFFFF);

            // The fill runs from 4 to width - 4 pixels. Width 150 at value 0.5 gives round(71) + 4
            // = 75. At value 1 it is 146, ending 2 px inside the right edge.
            int grab = Math.max(4, (int) Math.round(value * (width - 8)) + 4);

            // Inset 2 px on each side, with the corner shrunk by the same 2 so it follows the
            // channel.
            Ui.round(graphics, x + 2, y + 2, grab, height - 4,
                    Math.max(0, corner - 2), Ui.alpha(Ui.ACCENT, 85));
        } else {
            // The handle: a rounded grab, brightening when hovered or focused.
            int grab = 6;

            // A 6 px grab centred on the vanilla handle's sprite, with fully rounded ends.
            Ui.round(graphics, x + width / 2 - grab / 2, y + 2, grab, height - 4, grab / 2,
                    slider.isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFE4E6EB);
        }

        return true;
    }
}
