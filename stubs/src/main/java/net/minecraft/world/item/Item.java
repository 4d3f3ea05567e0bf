package net.minecraft.world.item;

/** Stand-in for the game's Item: a kind of item, by id. */
public class Item {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
