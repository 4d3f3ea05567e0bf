package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.util.Optional;
import java.util.UUID;

/** Stand-in for the game's ProfileResolver: a full profile by id, through the session service. */
public class ProfileResolver {
    private final MinecraftSessionService sessions;

    public ProfileResolver(MinecraftSessionService sessions) {
        this.sessions = sessions;
    }

    public Optional<GameProfile> fetchById(UUID id) {
        try {
            return Optional.ofNullable(sessions.fetchProfile(id));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
