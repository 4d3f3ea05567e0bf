package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;

/** Stand-in for the game's EntityRenderer: extracts a render state, then submits it. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRendererProvider.Context context;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.context = context;
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        state.isDiscrete = entity.isDiscrete();
        // Outline colour is fixed at 0 here and lightCoords is never set, so it keeps the state's
        // default; the game sets the outline from a glowing entity's team colour and the light
        // from the entity's block and sky light.
        state.outlineColor = 0;
        Entity camera = Minecraft.getInstance().getCameraEntity();
        state.distanceToCameraSq = camera == null ? 0 : camera.distanceToSqr(entity);
        if (shouldShowName(entity, state.distanceToCameraSq)) {
            state.nameTag = entity.getDisplayName();
            state.nameTagAttachment = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot(partialTick));
        } else {
            state.nameTag = null;
            state.nameTagAttachment = null;
        }
    }

    /** Whether the entity's name floats over it (the local player's never does). */
    protected boolean shouldShowName(T entity, double distanceSq) {
        return entity != Minecraft.getInstance().player && !entity.isInvisible() && distanceSq < 64 * 64;
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        if (state.nameTag != null) submitNameTag(state, pose, nodes, camera);
    }

    protected void submitNameTag(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        if (state.nameTagAttachment == null) return;
        nodes.submitNameTag(pose, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete, state.lightCoords,
                state.distanceToCameraSq, camera);
    }
}
