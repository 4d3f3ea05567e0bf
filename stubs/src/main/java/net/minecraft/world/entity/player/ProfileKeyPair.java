package net.minecraft.world.entity.player;

import java.security.PrivateKey;
import java.time.Instant;

/** Stand-in for the game's ProfileKeyPair: the account's chat-signing key pair. */
public record ProfileKeyPair(PrivateKey privateKey, ProfilePublicKey publicKey, Instant refreshedAfter) {
}
