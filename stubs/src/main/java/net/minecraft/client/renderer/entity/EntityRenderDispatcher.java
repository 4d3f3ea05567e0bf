package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;

/** Stand-in for the game's EntityRenderDispatcher: the renderer for each entity. */
public class EntityRenderDispatcher {
    private AvatarRenderer wide;
    private AvatarRenderer slim;
    private DisplayRenderer.TextDisplayRenderer textDisplay;

    /** Builds the renderers (the game does it when its resources load). */
    public void onResourceManagerReload() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this,
                Minecraft.getInstance().getItemModelResolver(), Minecraft.getInstance().font);
        wide = new AvatarRenderer(context, false);
        slim = new AvatarRenderer(context, true);
        textDisplay = new DisplayRenderer.TextDisplayRenderer(context);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T, ?>) (player.getSkin().model() == PlayerModelType.SLIM ? slim : wide);
        }
        if (entity instanceof net.minecraft.world.entity.Display.TextDisplay) return (EntityRenderer<? super T, ?>) textDisplay;
        // Only players and text displays have renderers here, and any other entity throws, where
        // the game has a renderer for every entity type.
        throw new IllegalArgumentException("no renderer for " + entity);
    }

    /** Submits a state through its renderer (players and text displays in the stand-in). */
    public void submit(EntityRenderState state, CameraRenderState camera, PoseStack pose, SubmitNodeCollector nodes) {
        // Render states of any other kind are skipped without error.
        if (state instanceof AvatarRenderState avatar) {
            (avatar.skin != null && avatar.skin.model() == PlayerModelType.SLIM ? slim : wide).submit(avatar, pose, nodes, camera);
        } else if (state instanceof net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState text) {
            textDisplay.submit(text, pose, nodes, camera);
        }
    }
}
