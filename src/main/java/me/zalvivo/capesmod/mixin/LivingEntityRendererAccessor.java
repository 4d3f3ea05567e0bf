package me.zalvivo.capesmod.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link LivingEntityRenderer#addLayer} so the cosmetic layers can be
 * attached to the player renderers.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    /**
     * The string names the vanilla method. Renaming the Java method does not change the target.
     */
    @Invoker("addLayer")
    boolean capesmod$addLayer(RenderLayer<?, ?> layer);
}
