package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the game's LivingEntityRenderer: a model and the layers drawn over it. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        super(context);
        this.model = model;
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    /** The texture the model is drawn with. */
    public abstract net.minecraft.resources.Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYRot(partialTick);
        // Pitch is read without partial-tick interpolation here, unlike yaw just above; the game
        // interpolates both.
        state.xRot = entity.getXRot();
        state.walkAnimationPos = entity.walkDist;
        state.walkAnimationSpeed = entity.walkSpeed;
        state.isInWater = entity.isInWater();
        state.isFallFlying = entity.isFallFlying();
        state.isPassenger = entity.isPassenger();
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        pose.pushPose();
        // This stub never turns the pose by bodyRot and applies no per-entity scale; the game's
        // renderer rotates by the body yaw before it draws the model.
        pose.scale(-1, -1, 1);
        pose.translate(0, -1.501f, 0);
        model.setupAnim(state);
        if (!state.isInvisible) {
            nodes.submitModel(model, state, pose, model.renderType(getTextureLocation(state)), state.lightCoords, 0, state.outlineColor);
        }
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(pose, nodes, state.lightCoords, state, state.yRot, state.xRot);
        }
        pose.popPose();
        super.submit(state, pose, nodes, camera);
    }
}
