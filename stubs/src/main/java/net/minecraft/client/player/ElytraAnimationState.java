package net.minecraft.client.player;

/** Stand-in for the game's ElytraAnimationState: the folded elytra's angles (at rest, not flying). */
public class ElytraAnimationState {
    private final AbstractClientPlayer player;

    public ElytraAnimationState(AbstractClientPlayer player) {
        this.player = player;
    }

    public float getRotX(float partialTick) {
        return player.isFallFlying() ? 0.35f : 0.2617994f;
    }

    public float getRotY(float partialTick) {
        return 0f;
    }

    public float getRotZ(float partialTick) {
        return player.isFallFlying() ? -1.5707964f : -0.2617994f;
    }
}
