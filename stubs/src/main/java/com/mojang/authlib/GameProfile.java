package com.mojang.authlib;

import java.util.Map;
import java.util.UUID;

/** Stand-in for authlib's GameProfile: an account's id and name, with its signed properties when fetched. */
public record GameProfile(UUID id, String name, Map<String, Property> properties) {
    public GameProfile(UUID id, String name) {
        this(id, name, Map.of());
    }

    /** A signed profile property, such as "textures". */
    public record Property(String name, String value, String signature) {
    }
}
