package net.minecraft.world.entity.player;

import java.util.Optional;

import net.minecraft.core.ClientAsset;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's PlayerSkin: body texture, cape, elytra and model of a player. */
public record PlayerSkin(ClientAsset.Texture body, @Nullable ClientAsset.Texture cape,
                         @Nullable ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
    public PlayerSkin with(Patch patch) {
        return new PlayerSkin(patch.body.map(t -> (ClientAsset.Texture) t).orElse(body),
                patch.cape.map(t -> (ClientAsset.Texture) t).orElse(cape),
                patch.elytra.map(t -> (ClientAsset.Texture) t).orElse(elytra),
                patch.model.orElse(model), secure);
    }

    /** What replaces parts of a skin; empty parts stay. */
    public record Patch(Optional<ClientAsset.ResourceTexture> body, Optional<ClientAsset.ResourceTexture> cape,
                        Optional<ClientAsset.ResourceTexture> elytra, Optional<PlayerModelType> model) {
    }
}
