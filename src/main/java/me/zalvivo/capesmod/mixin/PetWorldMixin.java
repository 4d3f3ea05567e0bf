/*
 * Once the level renderer has submitted the world's entities, hands the pose, the camera position
 * and the frame's node collector, wrapped by Draws, to Pets so the following pets are queued in
 * the same frame.
 */
package me.zalvivo.capesmod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import me.zalvivo.capesmod.cosmetic.Draws;
import me.zalvivo.capesmod.pet.Pets;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the pets that follow players, with the world's entities. */
@Mixin(LevelRenderer.class)
public abstract class PetWorldMixin {
    /**
     * TAIL runs this after the rest of submitEntities, so the pets go in after the world's own
     * entities.
     */
    @Inject(method = "submitEntities", at = @At("TAIL"))
    private void capesmod$pets(PoseStack pose, LevelRenderState state, SubmitNodeCollector nodes, CallbackInfo ci) {
        // The camera position is read from this frame's render state, the same one the entities
        // were submitted with.
        Pets.draw(pose, state.cameraRenderState.pos, Draws.of(nodes));
    }
}
