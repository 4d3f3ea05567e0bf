package net.minecraft.world.entity.player;

import java.security.PublicKey;
import java.time.Instant;

/** Stand-in for the game's ProfilePublicKey: a chat-signing key with Mojang's signature over it. */
public record ProfilePublicKey(Data data) {
    public record Data(Instant expiresAt, PublicKey key, byte[] keySignature) {
    }
}
