package me.zalvivo.capesmod.pet;

import com.mojang.blaze3d.vertex.PoseStack;

import me.zalvivo.capesmod.cosmetic.Draws;
import me.zalvivo.capesmod.gui.EntityPreviewUtil;
import me.zalvivo.capesmod.sync.FlairHolder;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the player's pet, using the pet kind carried in the synced flair: on
 * top of the head in the world, beside the player's feet on a preview card.
 */
public class PetLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** Sideways offset from the player. */
    private static final float SIDE = 0.42F;

    /** Offset along the player's depth; -Z is the model's forward. */
    private static final float FRONT = 0.38F;

    public PetLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack stack, SubmitNodeCollector collector,
                       int packedLight, AvatarRenderState state,
                       float animationPosition, float partialTick) {
        draw(stack, Draws.of(collector), packedLight, state, EntityPreviewUtil.isCard(state) ? null : getParentModel().head);
    }

    /** Draws the pet on the given head, or beside the feet without one. */
    private static void draw(PoseStack stack, Draws draws, int packedLight, EntityRenderState state, @Nullable ModelPart head) {
        // The render state must implement FlairHolder, or this cast throws. An unknown or absent
        // pet kind draws nothing.
        Pets.Kind kind = Pets.Kind.of(((FlairHolder) state).capesmod$pet());

        if (kind == null) {
            return;
        }

        PetModel model = PetModels.get(kind.id());

        // A missing or not-yet-ready model skips the pet for this frame only. It is checked again
        // on the next frame.
        if (model == null || !model.ready()) {
            return;
        }

        // The synced halo clock in seconds drives the idle animation.
        float time = ((FlairHolder) state).capesmod$haloClock() / 20.0F;

        // Paired with popPose below, so the offsets do not affect later layers.
        stack.pushPose();
        if (head == null) {
            stack.translate(SIDE, 1.501F, -FRONT);
        } else {
            // The head's pivot and turn, then up to its top: 8 pixels, and Y points down.
            head.translateAndRotate(stack);
            stack.translate(0F, -0.5F, 0F);
        }
        // Size 16 draws at scale 1, and size 8 at scale 0.5.
        float scale = model.size() / 16.0F;
        // Negate X and Y, as entity models do, so the model stands upright.
        stack.scale(-scale, -scale, scale);
        model.draw(stack, draws, model.pose("idle", time), packedLight);
        stack.popPose();
    }
}
