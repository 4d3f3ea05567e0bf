package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Stand-in for the game's LevelRenderState: the camera and the entities extracted for one frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    /** Whose entity each state is (for the drawing record). */
    public final List<String> entityNames = new ArrayList<>();
}
