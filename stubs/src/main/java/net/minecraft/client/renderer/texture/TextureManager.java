package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's TextureManager: registered textures by Identifier. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    @Nullable
    public AbstractTexture getTexture(Identifier id) {
        // An id that was never registered gives null in this stub; the game's manager loads and
        // registers a texture for it.
        return byId.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }
}
