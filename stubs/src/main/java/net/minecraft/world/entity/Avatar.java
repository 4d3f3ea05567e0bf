package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for the game's Avatar: a player-shaped entity. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType type, Level level) {
        super(type, level);
    }
}
