/*
 * Cancels the static destroy call at its head only when a client instance exists and has stopped
 * running. While the client runs, or with no instance, FreeType is destroyed as usual. With
 * require = 0, a missing target is skipped rather than failing.
 */
package me.zalvivo.capesmod.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.providers.FreeTypeUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops the FreeType library closing after the client has stopped.
 */
@Mixin(FreeTypeUtil.class)
public abstract class FreeTypeShutdownMixin {
    @Inject(method = "destroy", at = @At("HEAD"), cancellable = true, require = 0)
    private static void capesmod$keepWhileClosing(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client != null && !client.isRunning()) {
            ci.cancel();
        }
    }
}
