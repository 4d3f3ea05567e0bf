package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's EntityRenderState: what one frame draws of an entity. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public double distanceToCameraSq;
    public final List<Object> shadowPieces = new ArrayList<>();
    @Nullable public Component nameTag;
    @Nullable public Vec3 nameTagAttachment;
}
