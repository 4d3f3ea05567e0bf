package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.item.ItemModelResolver;

/** Stand-in for the game's EntityRendererProvider: makes a renderer from the shared context. */
@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built with. */
    record Context(EntityRenderDispatcher dispatcher, ItemModelResolver itemModelResolver, Font font) {
    }
}
