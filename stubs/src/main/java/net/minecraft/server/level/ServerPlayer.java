package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for the game's ServerPlayer: a connected player on the server. */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, Level level, GameProfile profile, ServerGamePacketListenerImpl connection) {
        super(level, profile);
        this.server = server;
        this.connection = connection;
    }

    public MinecraftServer server() {
        return server;
    }
}
