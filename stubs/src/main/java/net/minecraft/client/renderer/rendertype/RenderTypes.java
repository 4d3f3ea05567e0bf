package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's RenderTypes: the entity render types, one per texture. */
public final class RenderTypes {
    private static final Map<String, RenderType> MADE = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    private static RenderType of(String name, Identifier texture) {
        return MADE.computeIfAbsent(name + "|" + texture, k -> new RenderType(name, texture));
    }

    public static RenderType entityCutout(Identifier texture) {
        return of("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return of("entity_translucent", texture);
    }
}
