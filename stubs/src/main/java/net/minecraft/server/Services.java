package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.server.players.ProfileResolver;

/** Stand-in for the game's Services: the session service and the profile resolver. */
public record Services(MinecraftSessionService sessionService, ProfileResolver profileResolver) {
}
