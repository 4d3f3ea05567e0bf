/*
 * Talks its own small framed protocol (hello, channel list, players, payloads, positions) in place
 * of the game's packets.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the game's ClientPacketListener: the client's side of the connection to a server.
 * It keeps the tab list, puts the other players into the level where the server says they stand,
 * and carries custom payloads through their channels' codecs.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final Set<Identifier> serverChannels = new HashSet<>();
    private boolean joined;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        LocalPlayer self = minecraft.player;
        FriendlyByteBuf hello = new FriendlyByteBuf();
        hello.writeUtf(self.getGameProfile().name(), 16);
        hello.writeUUID(self.getUUID());
        hello.writeVarInt(ClientPlayNetworking.channels().size());
        for (Identifier channel : ClientPlayNetworking.channels()) hello.writeUtf(channel.toString(), 256);
        connection.send(Connection.HELLO, hello);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public boolean accepts(Identifier channel) {
        return serverChannels.contains(channel);
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void send(CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.serverboundPlay().encode(payload, new RegistryFriendlyByteBuf());
        FriendlyByteBuf frame = new FriendlyByteBuf();
        frame.writeUtf(payload.type().id().toString(), 256);
        frame.writeVarInt(bytes.length);
        for (byte b : bytes) frame.writeByte(b);
        connection.send(Connection.PAYLOAD, frame);
    }

    /** Tells the server where the local player stands. */
    public void sendPosition(LocalPlayer player) {
        FriendlyByteBuf pos = new FriendlyByteBuf();
        pos.writeLong(Double.doubleToLongBits(player.getX()));
        pos.writeLong(Double.doubleToLongBits(player.getY()));
        pos.writeLong(Double.doubleToLongBits(player.getZ()));
        pos.writeLong(Double.doubleToLongBits(player.getYRot()));
        pos.writeLong(Double.doubleToLongBits(player.getXRot()));
        connection.send(Connection.POSITION, pos);
    }

    /** Handles what arrived since the last tick (on the client thread). */
    public void tick() {
        Connection.Frame frame;
        while ((frame = connection.poll()) != null) {
            FriendlyByteBuf in = frame.body();
            switch (frame.kind()) {
                case Connection.CHANNELS -> {
                    for (int n = in.readVarInt(); n > 0; n--) serverChannels.add(Identifier.parse(in.readUtf(256)));
                    if (!joined) {
                        joined = true;
                        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this::send, minecraft);
                    }
                }
                case Connection.PLAYERS -> players(in);
                case Connection.PAYLOAD -> {
                    Identifier channel = Identifier.parse(in.readUtf(256));
                    byte[] bytes = new byte[in.readVarInt()];
                    for (int i = 0; i < bytes.length; i++) bytes[i] = in.readByte();
                    CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(channel, new RegistryFriendlyByteBuf(bytes));
                    if (payload != null) ClientPlayNetworking.receive(payload);
                }
                case Connection.POSITION -> {
                    // Players are matched by UUID here, while the game's movement packets name
                    // entities by their numeric id.
                    UUID id = in.readUUID();
                    double[] v = new double[5];
                    for (int i = 0; i < 5; i++) v[i] = Double.longBitsToDouble(in.readLong());
                    for (AbstractClientPlayer p : minecraft.level.players()) {
                        if (p.getUUID().equals(id)) {
                            p.setPos(v[0], v[1], v[2]);
                            p.setYRot((float) v[3]);
                            p.setXRot((float) v[4]);
                            p.yBodyRot = (float) v[3];
                        }
                    }
                }
                default -> { }
            }
        }
    }

    private void players(FriendlyByteBuf in) {
        Map<UUID, String> now = new LinkedHashMap<>();
        for (int n = in.readVarInt(); n > 0; n--) {
            UUID id = in.readUUID();
            now.put(id, in.readUtf(16));
        }
        // One PLAYERS frame both trims the tab list and removes or adds player entities, whereas
        // the game sends tab-list updates and entity spawns as separate packets.
        players.keySet().removeIf(id -> !now.containsKey(id));
        for (AbstractClientPlayer p : minecraft.level.players()) {
            if (p != minecraft.player && !now.containsKey(p.getUUID())) minecraft.level.removeEntity(p);
        }
        for (Map.Entry<UUID, String> e : now.entrySet()) {
            GameProfile profile = new GameProfile(e.getKey(), e.getValue());
            players.computeIfAbsent(e.getKey(), id -> new PlayerInfo(profile));
            boolean present = minecraft.level.players().stream().anyMatch(p -> p.getUUID().equals(e.getKey()));
            if (!present) {
                AbstractClientPlayer other = new AbstractClientPlayer(minecraft.level, profile);
                // A newly seen player starts two blocks along x from the local player, not where
                // the server places it, and stays there until a POSITION frame moves it.
                other.setPos(minecraft.player.getX() + 2, minecraft.player.getY(), minecraft.player.getZ());
                minecraft.level.addEntity(other);
            }
        }
        sendPosition(minecraft.player);
    }

    public void disconnect() {
        connection.disconnect();
    }
}
