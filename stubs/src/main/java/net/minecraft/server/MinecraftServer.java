package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's server: accepts clients on loopback, keeps the player list, tells each
 * client who else is there and where they stand, fires the connection events and carries custom
 * payloads both ways through their channels' codecs. No world simulation.
 */
public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerSocket socket;
    private final Level level = new Level() { };
    private final List<ServerGamePacketListenerImpl> connections = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public MinecraftServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return socket.getLocalPort();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isRunning() {
        return running;
    }

    /** Accepts clients on a thread of its own and ticks 20 times a second until stopped. */
    public void run() {
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket client = socket.accept();
                    connections.add(new ServerGamePacketListenerImpl(new Connection(client)));
                } catch (IOException closed) {
                    return;
                }
            }
        }, "Server Connections");
        acceptor.setDaemon(true);
        acceptor.start();
        // Sleeps a fixed 50 ms after each tick, so the rate falls below 20 a second as ticks take
        // longer; the game's loop keeps to its schedule.
        while (running) {
            tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void stop() {
        // Client connections stay open; the game disconnects every player when it stops.
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void tick() {
        for (ServerGamePacketListenerImpl handler : connections) {
            Connection.Frame frame;
            while ((frame = handler.connection.poll()) != null) handle(handler, frame);
            if (!handler.connection.isConnected()) {
                connections.remove(handler);
                if (handler.getPlayer() != null) {
                    ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
                    playerList.getPlayers().remove(handler.getPlayer());
                    System.out.println("[server] " + handler.getPlayer().getGameProfile().name() + " left");
                    sendPlayers();
                }
            }
        }
    }

    private void handle(ServerGamePacketListenerImpl handler, Connection.Frame frame) {
        FriendlyByteBuf in = frame.body();
        switch (frame.kind()) {
            case Connection.HELLO -> {
                // The name and UUID are taken as the client sends them, with none of the game's
                // login or session checks.
                String name = in.readUtf(16);
                UUID id = in.readUUID();
                Set<Identifier> channels = new HashSet<>();
                for (int n = in.readVarInt(); n > 0; n--) channels.add(Identifier.parse(in.readUtf(256)));
                ServerPlayer player = new ServerPlayer(this, level, new GameProfile(id, name), handler);
                // No INIT or JOIN event fires for the new player, unlike Fabric; this class raises
                // only DISCONNECT, from tick.
                handler.setPlayer(player, channels);
                playerList.getPlayers().add(player);
                FriendlyByteBuf ours = new FriendlyByteBuf();
                ours.writeVarInt(ServerPlayNetworking.channels().size());
                for (Identifier channel : ServerPlayNetworking.channels()) ours.writeUtf(channel.toString(), 256);
                handler.connection.send(Connection.CHANNELS, ours);
                System.out.println("[server] " + name + " joined");
                sendPlayers();
            }
            case Connection.PAYLOAD -> {
                Identifier channel = Identifier.parse(in.readUtf(256));
                byte[] bytes = new byte[in.readVarInt()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = in.readByte();
                CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(channel, new RegistryFriendlyByteBuf(bytes));
                if (payload != null && handler.getPlayer() != null) ServerPlayNetworking.receive(payload, handler.getPlayer());
            }
            case Connection.POSITION -> {
                if (handler.getPlayer() == null) return;
                FriendlyByteBuf relay = new FriendlyByteBuf();
                relay.writeUUID(handler.getPlayer().getUUID());
                for (int i = 0; i < 5; i++) relay.writeLong(in.readLong());
                for (ServerGamePacketListenerImpl other : connections) {
                    if (other != handler && other.getPlayer() != null) other.connection.send(Connection.POSITION, copy(relay));
                }
            }
            default -> { }
        }
    }

    private static FriendlyByteBuf copy(FriendlyByteBuf buf) {
        return new FriendlyByteBuf(buf.toByteArray());
    }

    /** Everyone on the server, sent to each client. */
    private void sendPlayers() {
        FriendlyByteBuf list = new FriendlyByteBuf();
        list.writeVarInt(playerList.getPlayers().size());
        for (ServerPlayer p : playerList.getPlayers()) {
            list.writeUUID(p.getUUID());
            list.writeUtf(p.getGameProfile().name(), 16);
        }
        for (ServerGamePacketListenerImpl handler : connections) {
            if (handler.getPlayer() != null) handler.connection.send(Connection.PLAYERS, copy(list));
        }
    }
}
