/*
 * Keeps just the profile, skin lookup and tab name; the game's entry also holds game mode and
 * latency.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's PlayerInfo: a tab-list entry, with its profile and skin. */
public class PlayerInfo {
    private final GameProfile profile;
    private final Supplier<PlayerSkin> skin;
    @Nullable private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        this.skin = Minecraft.getInstance().getSkinManager().createLookup(profile, false);
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin.get();
    }

    @Nullable
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(@Nullable Component name) {
        this.tabListDisplayName = name;
    }
}
