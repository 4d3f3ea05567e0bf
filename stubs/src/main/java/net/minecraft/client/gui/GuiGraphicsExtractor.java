package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector2ic;
import org.joml.Vector3f;

import standin.host.Drawn;

/**
 * Stand-in for the game's GuiGraphicsExtractor: takes a GUI frame's drawing calls. Nothing is
 * rasterised: text, textures, items and entities are recorded, at their positions after the
 * pose, for the host to print.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /**
     * Scissor areas are only stacked, never read: drawing outside them is still recorded, whereas
     * the game clips it.
     */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    @Nullable private Tooltip pending;

    private record Tooltip(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, int x, int y) {
    }

    public GuiGraphicsExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private void record(String kind, String what, int x, int y) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        Drawn.gui(kind, what, Math.round(at.x), Math.round(at.y));
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        if (!scissors.isEmpty()) scissors.pop();
    }

    /**
     * Corners are taken as given; the game swaps them so the smaller x and y come first, so a
     * reversed fill records its far corner here.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        // Backgrounds and frames: "look" only counts them.
        if ((color >>> 24) != 0) record("fill", String.format("%08x", color), x0, y0);
    }

    /**
     * The shadow flag is ignored, so text with and without a shadow is recorded alike.
     */
    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isEmpty() && (color >>> 24) != 0) record("text", text, x, y);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, FormattedCharSequence.plain(text), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, FormattedCharSequence.plain(text), x, y, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        if ((color >>> 24) != 0) record("blit", texture.toString(), x, y);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    /**
     * The colour is ignored, so a sprite is recorded even at zero alpha, where the game draws
     * nothing visible.
     */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        record("sprite", sprite.toString(), x, y);
    }

    public void item(ItemStack stack, int x, int y) {
        record("item", stack.toString(), x, y);
    }

    /** An entity drawn into the GUI: its state is submitted through its renderer and recorded. */
    public void entity(EntityRenderState state, int scale, Vector3f translation, Quaternionf rotation,
                       @Nullable Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) {
        // As in the game, the entity's box is in window units: the pose does not move it.
        Drawn.gui("entity", state.getClass().getSimpleName() + " scale=" + scale, x0, y0);
        Drawn.subject("preview");
        PoseStack stack = new PoseStack();
        stack.translate(translation.x, translation.y, translation.z);
        stack.mulPose(rotation);
        minecraft.getEntityRenderDispatcher().submit(state, new CameraRenderState(), stack, new SubmitNodeStorage());
        Drawn.subject("world");
    }

    /** A tooltip drawn after everything else in this frame. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
                                       int mouseX, int mouseY) {
        pending = new Tooltip(font, lines, positioner, mouseX, mouseY);
    }

    /** Draws what was deferred to the end of the frame: the tooltip. */
    public void extractDeferredElements(int mouseX, int mouseY, float partialTick) {
        Tooltip tip = pending;
        pending = null;
        if (tip == null) return;
        int width = 0;
        for (FormattedCharSequence line : tip.lines()) width = Math.max(width, tip.font().width(line));
        // Lines sit a flat 10 apart and no background is recorded; the game also leaves a gap
        // after the first line and draws the tooltip's frame.
        int height = tip.lines().size() * 10;
        Vector2ic at = tip.positioner().positionTooltip(guiWidth(), guiHeight(), tip.x(), tip.y(), width, height);
        int y = at.y();
        for (FormattedCharSequence line : tip.lines()) {
            record("tooltip", FormattedCharSequence.plain(line), at.x(), y);
            y += 10;
        }
    }
}
