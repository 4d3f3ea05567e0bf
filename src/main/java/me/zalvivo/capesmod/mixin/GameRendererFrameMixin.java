/*
 * Runs after each GameRenderer extract pass. It restores Frame to its wide state for the current
 * screen, then clears Frame's remembered data when that screen is not framed. MouseFrameMixin
 * narrows Frame only while it dispatches input and widens it afterwards, so both paths leave Frame
 * wide.
 */
package me.zalvivo.capesmod.mixin;

import me.zalvivo.capesmod.gui.ui.Frame;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererFrameMixin {
    @Inject(method = "extract", at = @At("RETURN"), require = 0)
    private void capesmod$wide(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        Frame.wide(client.gui.screen());
        if (!Frame.framed(client.gui.screen())) {
            Frame.forget();
        }
    }
}
