package net.minecraft.client;

/** Stand-in for the game's DeltaTracker: how far the current frame is between two ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
