package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the game's ItemStackRenderState: which item model to draw. */
public class ItemStackRenderState {
    private ItemStack item = ItemStack.EMPTY;

    public void clear() {
        item = ItemStack.EMPTY;
    }

    public boolean isEmpty() {
        return item.isEmpty();
    }

    void set(ItemStack stack) {
        this.item = stack;
    }

    /**
     * This stub ignores overlay and outlineColor and submits the stack itself; the game submits
     * each model layer with them.
     */
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, int overlay, int outlineColor) {
        if (!item.isEmpty()) nodes.submitItem(pose, item, light);
    }
}
