package net.minecraft.world.item;

/** Stand-in for the game's Items: the items the mod names. */
public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item BARRIER = new Item("barrier");
    public static final Item CHEST = new Item("chest");
    public static final Item ELYTRA = new Item("elytra");
    public static final Item NAME_TAG = new Item("name_tag");

    private Items() {
    }
}
