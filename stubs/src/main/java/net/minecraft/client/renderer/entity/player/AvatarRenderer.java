package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.Items;

import standin.host.Drawn;

/**
 * Stand-in for the game's AvatarRenderer: draws a player's model, cape (or elytra) and layers.
 * The cape and the elytra are recorded with the texture the skin names (an animated cape with the
 * number of frames its texture was given so far).
 */
public class AvatarRenderer extends LivingEntityRenderer<Avatar, AvatarRenderState, PlayerModel> {
    public static final Identifier ELYTRA = Identifier.withDefaultNamespace("textures/entity/equipment/wings/elytra.png");

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(PlayerModel.createRoot(slim)));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        state.id = avatar.getId();
        state.isCrouching = avatar.isCrouching();
        // This stub reads isSwimming(); the game fills this from isVisuallySwimming(), which
        // follows the swimming pose.
        state.isVisuallySwimming = avatar.isSwimming();
        state.headEquipment = avatar.getItemBySlot(EquipmentSlot.HEAD);
        state.chestEquipment = avatar.getItemBySlot(EquipmentSlot.CHEST);
        if (avatar instanceof AbstractClientPlayer player) {
            state.skin = player.getSkin();
            state.showCape = player.isModelPartShown(PlayerModelPart.CAPE);
            state.showHat = player.isModelPartShown(PlayerModelPart.HAT);
            state.showJacket = player.isModelPartShown(PlayerModelPart.JACKET);
            state.showLeftSleeve = player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
            state.showRightSleeve = player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
            state.showLeftPants = player.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
            state.showRightPants = player.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
            state.elytraRotX = player.elytraAnimationState.getRotX(partialTick);
            state.elytraRotY = player.elytraAnimationState.getRotY(partialTick);
            state.elytraRotZ = player.elytraAnimationState.getRotZ(partialTick);
        }
    }

    /** The name tag, with the score line under it when there is one (the name then goes a line up). */
    @Override
    protected void submitNameTag(AvatarRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        if (state.nameTagAttachment == null) return;
        pose.pushPose();
        if (state.scoreText != null) {
            nodes.submitNameTag(pose, state.nameTagAttachment, 0, state.scoreText, !state.isDiscrete, state.lightCoords,
                    state.distanceToCameraSq, camera);
            pose.translate(0.0F, 0.25875F, 0.0F);
        }
        nodes.submitNameTag(pose, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete, state.lightCoords,
                state.distanceToCameraSq, camera);
        pose.popPose();
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        super.submit(state, pose, nodes, camera);
        if (state.isInvisible || state.skin == null) return;
        // The game's cape layer, or its wings layer under an elytra.
        if (state.chestEquipment.is(Items.ELYTRA)) {
            ClientAsset.Texture wings = state.skin.elytra() != null ? state.skin.elytra() : state.skin.cape();
            Drawn.world("elytra", (wings == null ? ELYTRA : wings.texturePath()).toString());
        } else if (state.showCape && state.skin.cape() != null) {
            Identifier cape = state.skin.cape().texturePath();
            nodes.submitCustomGeometry(pose, RenderTypes.entityCutout(cape), (p, v) -> {
                for (int i = 0; i < 4; i++) {
                    v.addVertex(p, i & 1, i >> 1, 0).setColor(-1).setUv(i & 1, i >> 1).setOverlay(0)
                            .setLight(state.lightCoords).setNormal(p, 0, 0, 1);
                }
            });
            // A texture uploaded again and again is an animation: how many frames it showed so far.
            int uploads = Minecraft.getInstance().getTextureManager().getTexture(cape) instanceof DynamicTexture moving
                    ? moving.uploads() : 0;
            Drawn.world("cape", cape + (uploads > 1 ? " uploads=" + uploads : ""));
        }
    }
}
