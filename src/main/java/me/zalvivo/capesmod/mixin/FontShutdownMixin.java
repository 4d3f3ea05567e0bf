/*
 * Cancels close at its head only when a client instance exists and reports it is no longer
 * running. While the client runs, or when there is no instance, the provider closes normally. With
 * require = 0, a missing method leaves the injection unapplied.
 */
package me.zalvivo.capesmod.mixin;

import com.mojang.blaze3d.font.TrueTypeGlyphProvider;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops glyph providers closing after the client has stopped.
 */
@Mixin(TrueTypeGlyphProvider.class)
public abstract class FontShutdownMixin {
    @Inject(method = "close", at = @At("HEAD"), cancellable = true, require = 0)
    private void capesmod$keepWhileClosing(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client != null && !client.isRunning()) {
            ci.cancel();
        }
    }
}
