/*
 * Abstracts where a cosmetic's vertices, labels and items are submitted, so drawing code depends
 * only on this interface and its Geometry callback. of adapts a SubmitNodeCollector: plain
 * geometry goes in the collector's default order, late geometry in order LATE, and items are first
 * resolved into a fresh render state.
 */
package me.zalvivo.capesmod.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Where a cosmetic's geometry, labels and items get drawn.
 */
public interface Draws {

    /** The collector order used by {@link #drawLate}. */
    int LATE = 1;

    /**
     * Submitted in the collector's default order.
     */
    void draw(PoseStack pose, RenderType type, Geometry geometry);

    /**
     * Submitted in order group LATE instead of the default, for geometry that must be placed in a
     * separate group from draw.
     */
    void drawLate(PoseStack pose, RenderType type, Geometry geometry);

    /** A floating label. */
    void text(PoseStack pose, Component text, float x, float y, int light, int background);

    /** An item, resolved as if lying on the ground. */
    void item(PoseStack pose, ItemStack stack, int light);

    /**
     * Builds a new state on each call, resolved for the ground display context with no level or
     * entity and seed 0.
     */
    static ItemStackRenderState itemState(ItemStack stack) {
        ItemStackRenderState state = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver()
                .updateForTopItem(state, stack, ItemDisplayContext.GROUND, null, null, 0);
        return state;
    }

    @FunctionalInterface
    interface Geometry {
        /**
         * Receives the current pose and a consumer already bound to the render type, and writes
         * its vertices into it.
         */
        void emit(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** Draws through a {@link SubmitNodeCollector}. */
    static Draws of(SubmitNodeCollector nodes) {
        return new Draws() {
            @Override
            public void draw(PoseStack pose, RenderType type, Geometry geometry) {
                // The method reference adapts Geometry to the collector's own callback type.
                nodes.submitCustomGeometry(pose, type, geometry::emit);
            }

            @Override
            public void drawLate(PoseStack pose, RenderType type, Geometry geometry) {
                nodes.order(LATE).submitCustomGeometry(pose, type, geometry::emit);
            }

            @Override
            public void text(PoseStack pose, Component text, float x,
                    float y, int light, int background) {
                // NORMAL, not SEE_THROUGH: labels are hidden behind walls.
                nodes.submitText(pose, x, y, text.getVisualOrderText(),
                        false, Font.DisplayMode.NORMAL, light, -1, background, 0);
            }

            @Override
            public void item(PoseStack pose, ItemStack stack, int light) {
                // No damage overlay and outline colour 0.
                itemState(stack).submit(pose, nodes, light, OverlayTexture.NO_OVERLAY, 0);
            }
        };
    }
}
