package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for the game's Player: an account's avatar with abilities and shown skin parts. */
public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private int modelParts = 0x7F;
    protected boolean spectator;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return (modelParts & part.getMask()) != 0;
    }

    public void setModelPartShown(PlayerModelPart part, boolean shown) {
        modelParts = shown ? modelParts | part.getMask() : modelParts & ~part.getMask();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public Component getDisplayName() {
        return team == null ? getName() : team.getFormattedName(getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    /** A message for this player; on the client, it goes to the chat. */
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
        // What a click on a piece of the line would open, as its hover shows it in the game.
        message.visit((style, text) -> {
            if (style.getClickEvent() instanceof net.minecraft.network.chat.ClickEvent.OpenUrl(java.net.URI uri)) {
                System.out.println("[chat link] " + text + " -> " + uri);
            }
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
    }

    /** What a player may do (flying here). */
    public static class Abilities {
        public boolean flying;
    }
}
