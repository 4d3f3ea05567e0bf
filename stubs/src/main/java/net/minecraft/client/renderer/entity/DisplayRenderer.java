package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Display;

/** Stand-in for the game's DisplayRenderer: displays face the camera and draw their content. */
public abstract class DisplayRenderer<T extends Display, S extends EntityRenderState> extends EntityRenderer<T, S> {
    protected DisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected boolean shouldShowName(T entity, double distanceSq) {
        return false;
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        pose.pushPose();
        // Always turns fully to the camera, whereas the game follows the display's billboard
        // setting (fixed, vertical, horizontal or center) and its transformation.
        pose.mulPose(camera.orientation);
        pose.scale(0.025F, -0.025F, 0.025F);
        submitInner(state, pose, nodes, state.lightCoords, 1.0F);
        pose.popPose();
    }

    protected abstract void submitInner(S state, PoseStack pose, SubmitNodeCollector nodes, int light, float partialTick);

    /** A text display: its lines, laid out once per frame. */
    public static class TextDisplayRenderer extends DisplayRenderer<Display.TextDisplay, TextDisplayEntityRenderState> {
        private final Font font;

        public TextDisplayRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.font = context.font();
        }

        @Override
        public TextDisplayEntityRenderState createRenderState() {
            return new TextDisplayEntityRenderState();
        }

        @Override
        public void extractRenderState(Display.TextDisplay display, TextDisplayEntityRenderState state, float partialTick) {
            super.extractRenderState(display, state, partialTick);
            state.textRenderState = display.textRenderState();
            if (state.textRenderState == null) {
                state.cachedInfo = null;
                return;
            }
            List<String> lines = new ArrayList<>();
            int width = 0;
            for (FormattedCharSequence line : font.split(state.textRenderState.text(), state.textRenderState.lineWidth())) {
                // Lines are kept as plain strings, so each is later drawn white with an empty
                // style and no shadow; the game keeps the formatted lines and the display's own
                // flags.
                lines.add(FormattedCharSequence.plain(line));
                width = Math.max(width, font.width(line));
            }
            state.cachedInfo = new TextDisplayEntityRenderState.CachedInfo(lines, width);
        }

        @Override
        protected void submitInner(TextDisplayEntityRenderState state, PoseStack pose, SubmitNodeCollector nodes, int light, float partialTick) {
            if (state.cachedInfo == null) return;
            int y = 0;
            for (String line : state.cachedInfo.lines()) {
                nodes.submitText(pose, -font.width(line) / 2.0F, y, FormattedCharSequence.forward(line, net.minecraft.network.chat.Style.EMPTY),
                        false, Font.DisplayMode.NORMAL, light, 0xFFFFFFFF, state.textRenderState.backgroundColor(), 0);
                y += font.lineHeight + 1;
            }
        }
    }
}
