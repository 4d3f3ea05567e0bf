package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the game's ServerGamePacketListenerImpl: the server's side of one player's connection. */
public class ServerGamePacketListenerImpl {
    public final Connection connection;
    private final Set<Identifier> accepted = new HashSet<>();
    private ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /**
     * Null until the client's hello frame is handled, unlike the game, where the listener is made
     * with its player.
     */
    public ServerPlayer getPlayer() {
        return player;
    }

    public void setPlayer(ServerPlayer player, Set<Identifier> channels) {
        this.player = player;
        accepted.addAll(channels);
    }

    public boolean accepts(Identifier channel) {
        return accepted.contains(channel);
    }

    /** Sends a payload, encoded by its channel's codec. */
    public void send(CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.clientboundPlay().encode(payload, new RegistryFriendlyByteBuf());
        FriendlyByteBuf frame = new FriendlyByteBuf();
        frame.writeUtf(payload.type().id().toString(), 256);
        frame.writeVarInt(bytes.length);
        for (byte b : bytes) frame.writeByte(b);
        connection.send(Connection.PAYLOAD, frame);
    }
}
