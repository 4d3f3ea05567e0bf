package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import standin.host.Drawn;

/**
 * Stand-in for the game's SubmitNodeStorage: takes the submissions of a frame and, instead of
 * drawing them, records each one (render type and texture, vertex count, text with its colour and
 * style, items).
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final int order;

    public SubmitNodeStorage() {
        this(0);
    }

    private SubmitNodeStorage(int order) {
        this.order = order;
    }

    @Override
    public SubmitNodeCollector order(int order) {
        // The order is kept only as a label on recorded geometry; nothing is sorted or batched by
        // it as in the game.
        return new SubmitNodeStorage(order);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer geometry) {
        Counter counter = new Counter();
        // The callback draws into a counter that keeps only the vertex count, so positions,
        // colours and UVs are dropped.
        geometry.render(pose.last(), counter);
        // Where it was drawn, from the camera (the pose's origin), so a player can aim at it.
        org.joml.Vector3f at = pose.last().pose().transformPosition(new org.joml.Vector3f());
        Drawn.world("geometry", type + " vertices=" + counter.vertices + (order != 0 ? " order=" + order : "")
                + String.format(java.util.Locale.ROOT, " at %.2f,%.2f,%.2f", at.x, at.y, at.z));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        // The text, with the look of its first letter when it has one: [#rrggbb bold italic].
        Style[] first = new Style[1];
        text.accept((position, style, codePoint) -> {
            first[0] = style;
            return false;
        });
        List<String> look = new ArrayList<>();
        if (first[0] != null && first[0].getColor() != null) look.add(String.format(Locale.ROOT, "#%06x", first[0].getColor().getValue() & 0xFFFFFF));
        if (first[0] != null && first[0].isBold()) look.add("bold");
        if (first[0] != null && first[0].isItalic()) look.add("italic");
        Drawn.world("text", FormattedCharSequence.plain(text) + (look.isEmpty() ? "" : " [" + String.join(" ", look) + "]"));
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light,
                                int overlay, int outlineColor) {
        Counter counter = new Counter();
        model.renderToBuffer(pose, counter, light, overlay);
        Drawn.world("model", type + " vertices=" + counter.vertices);
    }

    @Override
    public void submitNameTag(PoseStack pose, Vec3 attachment, int offset, Component text, boolean seeThrough,
                              int light, double distanceSq, CameraRenderState camera) {
        // Only the tag's text is recorded; position, distance and the see-through flag are
        // ignored.
        Drawn.world("nametag", text.getString());
    }

    @Override
    public void submitItem(PoseStack pose, ItemStack item, int light) {
        // Only the stack's string is recorded; no item model is rendered.
        Drawn.world("item", item.toString());
    }

    /** Counts the vertices a geometry callback emits. */
    private static final class Counter implements VertexConsumer {
        int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
