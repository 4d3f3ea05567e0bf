package me.zalvivo.capesmod.sync;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;

import me.zalvivo.capesmod.CapesLog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.jetbrains.annotations.Nullable;

/** The signed-in Mojang session: its profile id, and a session join that proves it to a third party. */
public final class MojangSession {

    private static final SecureRandom RANDOM = new SecureRandom();

    private MojangSession() {
    }

    /** The signed-in profile's UUID as 32 lower-case hex digits, or "" when there is none. */
    public static String profileId() {
        Minecraft minecraft = Minecraft.getInstance();
        User user = minecraft == null ? null : minecraft.getUser();
        UUID id = user == null ? null : user.getProfileId();
        // UUID.toString is lower-case; only the dashes go.
        return id == null ? "" : id.toString().replace("-", "");
    }

    /**
     * Joins the session server under a fresh server id, as the game does before entering a
     * server, so whoever is handed the id can check it with hasJoined. Null when it cannot.
     */
    @Nullable
    public static String handshake() {
        Minecraft minecraft = Minecraft.getInstance();
        User user = minecraft == null ? null : minecraft.getUser();
        if (user == null || user.getProfileId() == null) return null;
        String serverId = new BigInteger(128, RANDOM).toString(16);
        try {
            minecraft.services().sessionService().joinServer(user.getProfileId(), user.getAccessToken(), serverId);
            return serverId;
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            CapesLog.warn("The session server refused the join: {}", e.toString());
            return null;
        }
    }
}
