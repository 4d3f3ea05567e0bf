/*
 * Replaces the background sprite of text fields with a rounded panel while the current screen is
 * framed. The wrap intercepts the blitSprite call inside the field's render extraction and hands
 * that call's position and size to capesmod$draw. When capesmod$draw returns false, the original
 * blit runs with its arguments unchanged, so unframed screens look as before. With require = 0, a
 * missing target leaves the vanilla drawing in place instead of failing.
 */
package me.zalvivo.capesmod.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EditBox.class)
public abstract class EditBoxFrameMixin {
    @WrapOperation(
            method = "extractWidgetRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"
            ),
            require = 0
    )
    private void capesmod$dress(GuiGraphicsExtractor graphics,
                                RenderPipeline pipeline,
                                Identifier sprite,
                                int x,
                                int y,
                                int width,
                                int height,
                                Operation<Void> vanilla) {
        if (!this.capesmod$draw(graphics, x, y, width, height)) {
            vanilla.call(graphics, pipeline, sprite, x, y, width, height);
        }
    }

    /**
     * Returns whether it drew, and false tells the caller to fall back to the vanilla sprite.
     */
    private boolean capesmod$draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!Frame.framed(Minecraft.getInstance().gui.screen())) {
            return false;
        }
        EditBox field = (EditBox) (Object) this;
        // ARGB edge colour: focused fields use Ui.ACCENT, and hovered fields get a brighter
        // translucent white than idle ones.
        int edge = field.isFocused() ? Ui.ACCENT :
                field.isHovered() ? 0x40FFFFFF : 0x22FFFFFF;
        // The corner radius is capped at 5 and at half the height, so a field 8 pixels tall gets
        // radius 4. The fill is opaque near-black.
        Ui.panel(graphics, x, y, width, height, Math.min(5, height / 2),
                0xFF0E0F13, edge);
        return true;
    }
}
