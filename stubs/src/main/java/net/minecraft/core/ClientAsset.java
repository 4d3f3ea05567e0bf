package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's ClientAsset: a resource the client loads, such as a texture. */
public interface ClientAsset {
    Identifier id();

    /** A texture asset. */
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
