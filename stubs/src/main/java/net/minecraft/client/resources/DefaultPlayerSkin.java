package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for the game's DefaultPlayerSkin: the built-in skins, picked by the UUID's hash. */
public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), NAMES.length * 2);
        boolean slim = index < NAMES.length;
        String name = NAMES[index % NAMES.length];
        Identifier texture = Identifier.withDefaultNamespace("textures/entity/player/" + (slim ? "slim/" : "wide/") + name + ".png");
        return new PlayerSkin(new ClientAsset.ResourceTexture(texture, texture), null, null,
                slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }
}
