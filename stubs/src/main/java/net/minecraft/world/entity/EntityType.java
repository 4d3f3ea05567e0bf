package net.minecraft.world.entity;

/** Stand-in for the game's EntityType: the kind of an entity. */
public record EntityType(String id) {
    public static final EntityType PLAYER = new EntityType("player");
    public static final EntityType TEXT_DISPLAY = new EntityType("text_display");

    public String toShortString() {
        return id;
    }
}
