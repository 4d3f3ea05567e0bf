package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for the game's ClientLevel: the client's copy of the world and who is in it. */
public class ClientLevel extends Level {
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof AbstractClientPlayer p) out.add(p);
        }
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    public void tickEntities() {
        for (Entity e : List.copyOf(entities)) e.tick();
    }
}
