package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Stand-in for the game's LightCoordsUtil: packed block and sky light at a position. */
public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightCoordsUtil() {
    }

    /** The stand-in world has no light sources: everything is lit by the sky. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
