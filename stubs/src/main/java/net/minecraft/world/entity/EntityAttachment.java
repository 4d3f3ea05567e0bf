package net.minecraft.world.entity;

/** Stand-in for the game's EntityAttachment: named points on an entity. */
public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}
