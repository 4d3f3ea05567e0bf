package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

import standin.host.Drawn;

/** Stand-in for the game's LevelRenderer: extracts the level's players, then submits them. */
public class LevelRenderer {
    private final Minecraft minecraft;
    private final LevelRenderState levelRenderState = new LevelRenderState();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderLevel(float partialTick) {
        LevelRenderState state = levelRenderState;
        state.entityRenderStates.clear();
        state.entityNames.clear();
        state.cameraRenderState.pos = minecraft.cameraPosition();
        if (minecraft.player != null) {
            state.cameraRenderState.orientation.set(new Quaternionf().rotationYXZ(
                    (float) Math.toRadians(-minecraft.player.getYRot()), (float) Math.toRadians(minecraft.player.getXRot()), 0));
        }
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        // Every entity is extracted with no frustum or distance culling, and no blocks, sky or
        // particles are drawn, unlike the game.
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == minecraft.getCameraEntity() && minecraft.options.getCameraType().isFirstPerson()) continue;
            state.entityRenderStates.add(dispatcher.getRenderer(entity).createRenderState(entity, partialTick));
            state.entityNames.add(entity instanceof AbstractClientPlayer player ? player.getGameProfile().name()
                    : entity.getType().toShortString() + " " + entity.getId());
        }
        submitEntities(new PoseStack(), state, new SubmitNodeStorage());
    }

    private void submitEntities(PoseStack poseStack, LevelRenderState state, SubmitNodeCollector collector) {
        for (int i = 0; i < state.entityRenderStates.size(); i++) {
            Drawn.subject(state.entityNames.get(i));
            var entity = state.entityRenderStates.get(i);
            poseStack.pushPose();
            poseStack.translate(entity.x - state.cameraRenderState.pos.x, entity.y - state.cameraRenderState.pos.y,
                    entity.z - state.cameraRenderState.pos.z);
            minecraft.getEntityRenderDispatcher().submit(entity, state.cameraRenderState, poseStack, collector);
            poseStack.popPose();
        }
        Drawn.subject("world");
    }
}
