package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for the game's LivingEntity: body rotation, equipment and walking. */
public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    /** How far and how fast the legs swing (the game's walk animation state). */
    public float walkDist;
    public float walkSpeed;
    protected boolean fallFlying;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        double moved = Math.hypot(getX() - xo, getZ() - zo);
        super.tick();
        walkSpeed = (float) Math.min(1.0, moved * 4.0);
        walkDist += walkSpeed;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }
}
