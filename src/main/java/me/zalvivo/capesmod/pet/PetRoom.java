package me.zalvivo.capesmod.pet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.zalvivo.capesmod.sync.NameHolders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * The players near the same pets: a game started here is told to the room, and the games and
 * rests the room heard of reach the pets this client shows.
 */
public final class PetRoom {

    /** How often the room is asked while pets are around: every half second. */
    private static final int POLL_TICKS = 10;
    private static int ticks;

    private PetRoom() {}

    /** Every tick with a level; the room is only asked while some pet follows a player here. */
    public static void tick(boolean anyPetsFollowed) {
        if (!anyPetsFollowed || ++ticks % POLL_TICKS != 0) return;
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        List<String> owners = new ArrayList<>();
        for (AbstractClientPlayer player : level.players()) owners.add(NameHolders.nameOf(player));
        PetRelay.poll(owners, PetRoom::heard);
    }

    /** A game this client started with {@code ownerName}'s pet, with the seed it drew. */
    public static void tell(String ownerName, String game, String fromName, int seed) {
        JsonObject told = new JsonObject();
        told.addProperty("owner", ownerName);
        told.addProperty("game", game);
        told.addProperty("from", fromName);
        told.addProperty("seed", seed);
        PetRelay.send(told);
    }

    /** What the room heard: games others started, and how long pets still rest. */
    private static void heard(JsonObject reply) {
        if (reply.has("games")) {
            for (JsonElement e : reply.getAsJsonArray("games")) {
                JsonObject game = e.getAsJsonObject();
                Pets.played(game.get("owner").getAsString(), game.get("game").getAsString(), game.get("seed").getAsInt());
            }
        }
        if (reply.has("rests")) {
            for (JsonElement e : reply.getAsJsonArray("rests")) {
                JsonObject rest = e.getAsJsonObject();
                Pets.rested(rest.get("owner").getAsString(), rest.get("millis").getAsLong());
            }
        }
    }
}
