package me.zalvivo.capesmod.sync;

import net.minecraft.client.Minecraft;

/**
 * Decides when the preview of the player's own cape is drawn.
 */
public final class SelfPreview {

    private SelfPreview() {}

    /** Whether the preview belongs on screen : in the world, on your own camera outside first person, visible, with the hud drawn. */
    public static boolean wanted() {
        Minecraft mc = Minecraft.getInstance();
        boolean hud = !mc.gui.hud.isHidden();
        return mc.player != null
                && mc.level != null
                && !mc.options.getCameraType().isFirstPerson()
                && mc.getCameraEntity() == mc.player
                && !mc.player.isInvisible()
                && hud;
    }
}
