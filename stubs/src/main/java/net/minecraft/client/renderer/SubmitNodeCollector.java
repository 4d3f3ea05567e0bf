/*
 * Only a handful of the game's submit methods are declared, some with shorter parameter lists.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's SubmitNodeCollector: where renderers hand over what to draw. */
public interface SubmitNodeCollector {
    SubmitNodeCollector order(int order);

    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer geometry);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light,
                         int overlay, int outlineColor);

    void submitNameTag(PoseStack pose, Vec3 attachment, int offset, Component text, boolean seeThrough,
                       int light, double distanceSq, CameraRenderState camera);

    void submitItem(PoseStack pose, ItemStack item, int light);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
