package me.zalvivo.capesmod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import me.zalvivo.capesmod.sync.FlairRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the flair over player name tags: the tag is lifted clear of head wear and a lifted title,
 * our own tag is drawn by FlairRenderer instead of the game, and the title and badge follow it.
 */
@Mixin(AvatarRenderer.class)
public abstract class NameTagFlairMixin {
    @Inject(method = "submitNameTag(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"), cancellable = true)
    private void capesmod$lift(AvatarRenderState state, PoseStack pose, SubmitNodeCollector nodes,
                               CameraRenderState camera, CallbackInfo ci) {
        FlairRenderer.beginLift(state, pose);
        // Our own tag is drawn here, with the score line as its prefix, and the game's is skipped.
        if (FlairRenderer.ownDrawn(state)) {
            FlairRenderer.submitOwnName(state, state.scoreText, pose, nodes, camera);
            capesmod$flair(state, pose, nodes, camera, ci);
            ci.cancel();
        }
    }

    @Inject(method = "submitNameTag(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("RETURN"))
    private void capesmod$flair(AvatarRenderState state, PoseStack pose, SubmitNodeCollector nodes,
                                CameraRenderState camera, CallbackInfo ci) {
        FlairRenderer.submit(state, state.scoreText != null, pose, nodes, camera);
        FlairRenderer.endLift(pose);
    }
}
