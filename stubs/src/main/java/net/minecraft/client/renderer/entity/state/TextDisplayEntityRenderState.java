package net.minecraft.client.renderer.entity.state;

import java.util.List;

import net.minecraft.world.entity.Display;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's TextDisplayEntityRenderState: a text display's lines for one frame. */
public class TextDisplayEntityRenderState extends EntityRenderState {
    @Nullable public Display.TextDisplay.TextRenderState textRenderState;
    @Nullable public CachedInfo cachedInfo;

    /** The laid-out text: its lines and the widest line's width. */
    public record CachedInfo(List<String> lines, int width) {
    }
}
