package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's EntityAttachments: where attachments sit relative to the feet. */
public final class EntityAttachments {
    private final float height;

    EntityAttachments(float height) {
        this.height = height;
    }

    @Nullable
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        if (index != 0) return null;
        return switch (attachment) {
            case NAME_TAG, PASSENGER -> new Vec3(0, height, 0);
            default -> Vec3.ZERO;
        };
    }
}
