package me.zalvivo.capesmod.sync;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** Remembers who announced which cape and brokers the exchange between them. */
public final class CapeSyncServer {

    /**
     * One cape per connected player that announced; removed on disconnect.
     */
    private static final Map<UUID, SharedCape> announced = new ConcurrentHashMap<>();

    private CapeSyncServer() {
    }

    public static void init() {
        ServerPlayNetworking.registerGlobalReceiver(CapeSyncPayloads.Announce.TYPE, (payload, context) -> {
            var player = context.player();
            var self = player.getUUID();
            // Stored before the loops, which skip the announcer's own UUID.
            announced.put(self, payload.cape());

            // Both directions: the newcomer learns about everyone, and everyone
            // already on the server learns about the newcomer. A cape change is
            // simply another announce.
            for (var entry : announced.entrySet()) {
                if (!entry.getKey().equals(self)) {
                    sendTo(player, entry.getKey(), entry.getValue());
                }
            }
            // Sent to every online player, announced or not; sendTo skips those without the
            // channel.
            for (var other : context.server().getPlayerList().getPlayers()) {
                if (!other.getUUID().equals(self)) {
                    sendTo(other, self, payload.cape());
                }
            }
        });

        // Other clients get no message here; they keep the last cape until their own join,
        // disconnect or resync clears it.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                announced.remove(handler.getPlayer().getUUID()));
    }

    /** Sends only to clients that can receive the update payload. */
    private static void sendTo(ServerPlayer target, UUID about, SharedCape cape) {
        // Players without the mod never receive the payload.
        if (ServerPlayNetworking.canSend(target, CapeSyncPayloads.Update.TYPE)) {
            ServerPlayNetworking.send(target, new CapeSyncPayloads.Update(about, cape));
        }
    }
}
