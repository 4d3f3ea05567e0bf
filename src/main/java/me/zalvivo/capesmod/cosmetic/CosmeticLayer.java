/*
 * Render layer that reads the back cosmetic model stored on the player's render state through
 * CosmeticHolder. It submits that model with its own texture, the given light, no overlay and the
 * state's outline colour. Nothing is drawn when no model is stored, when the player is invisible,
 * or when an elytra is in the chest slot.
 */
package me.zalvivo.capesmod.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Items;

/** Draws a player's back cosmetic. */
public class CosmeticLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public CosmeticLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector submitNodeCollector, int light, AvatarRenderState state,
                       float limbSwing, float limbSwingAmount) {
        // The cast requires the render state to also implement CosmeticHolder; otherwise it throws
        // ClassCastException.
        CosmeticModel model = ((CosmeticHolder) state).capesmod$back();
        if (model == null) return;
        // hidden on invisible players and under an elytra
        if (state.isInvisible || state.chestEquipment.is(Items.ELYTRA)) return;
        submitNodeCollector.submitModel(model, state, matrices, model.renderType(model.texture),
                light, OverlayTexture.NO_OVERLAY, state.outlineColor);
    }

}
