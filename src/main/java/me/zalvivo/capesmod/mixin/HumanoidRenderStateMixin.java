/*
 * Keeps a single nullable back cosmetic model on each humanoid render state behind CosmeticHolder,
 * where null means no back cosmetic. PlayerRendererMixin sets it to null on every extraction, so a
 * model from an earlier frame does not carry over.
 */
package me.zalvivo.capesmod.mixin;

import me.zalvivo.capesmod.cosmetic.CosmeticHolder;
import me.zalvivo.capesmod.cosmetic.CosmeticModel;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries a back {@link CosmeticModel} on the humanoid render state.
 */
@Mixin(HumanoidRenderState.class)
public abstract class HumanoidRenderStateMixin implements CosmeticHolder {
    @Nullable
    @Unique
    private CosmeticModel capesmod$back;

    @Nullable
    @Override
    public CosmeticModel capesmod$back() {
        return capesmod$back;
    }

    @Override
    public void capesmod$setBack(@Nullable CosmeticModel model) {
        capesmod$back = model;
    }
}
