package me.zalvivo.capesmod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.FlairHolder;
import me.zalvivo.capesmod.sync.FlairRenderer;
import me.zalvivo.capesmod.sync.NameHolders;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flair on a text display that stands in for a player's hidden name tag: the display carries its
 * owner's flair, lifted for a lifted title, with the title and badge drawn on its text.
 */
@Mixin(DisplayRenderer.TextDisplayRenderer.class)
public abstract class TextDisplayFlairMixin {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Display$TextDisplay;Lnet/minecraft/client/renderer/entity/state/TextDisplayEntityRenderState;F)V",
            at = @At("TAIL"))
    private void capesmod$owner(Display.TextDisplay display, TextDisplayEntityRenderState state, float partialTick, CallbackInfo ci) {
        String text = NameHolders.textOf(display);
        NameHolders.Owner owner = NameHolders.ownerOf(display, text);
        // No owner: no flair, so a reused state carries none from another display.
        if (owner == null) {
            ((FlairHolder) state).capesmod$setFlair(Flair.NONE, "", null);
            return;
        }
        ((FlairHolder) state).capesmod$setFlair(Flair.forPlayer(owner.id(), owner.name()), owner.name(),
                NameHolders.spotFor(display, text));
    }

    @Inject(method = "submitInner", at = @At("HEAD"))
    private void capesmod$lift(TextDisplayEntityRenderState state, PoseStack pose, SubmitNodeCollector nodes, int light,
                               float partialTick, CallbackInfo ci) {
        FlairRenderer.beginTextLift(state, pose, partialTick);
    }

    @Inject(method = "submitInner", at = @At("TAIL"))
    private void capesmod$flair(TextDisplayEntityRenderState state, PoseStack pose, SubmitNodeCollector nodes, int light,
                                float partialTick, CallbackInfo ci) {
        FlairRenderer.submitOnText(state, pose, nodes, light, partialTick);
    }
}
