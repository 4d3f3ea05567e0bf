package net.minecraft.world.entity.player;

/** Stand-in for the game's PlayerModelType: wide (classic) or slim arms. */
public enum PlayerModelType {
    SLIM("slim"), WIDE("default");

    private final String id;

    PlayerModelType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
