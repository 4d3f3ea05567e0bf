package net.minecraft.client.renderer.texture;

/** Stand-in for the game's AbstractTexture: something the texture manager holds and frees. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
