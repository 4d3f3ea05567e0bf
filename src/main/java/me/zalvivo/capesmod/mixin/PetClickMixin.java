package me.zalvivo.capesmod.mixin;

import me.zalvivo.capesmod.pet.Pets;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the vanilla item use when the right-click was taken by a pet.
 */
@Mixin(Minecraft.class)
public abstract class PetClickMixin {
    /**
     * Checked at HEAD, so a click taken by a pet cancels the whole item use.
     */
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void capesmod$playWithPet(CallbackInfo ci) {
        if (Pets.clicked()) ci.cancel();
    }
}
