package me.zalvivo.capesmod.cosmetic;

import org.jetbrains.annotations.Nullable;

/** The back cosmetic attached to a player's render state. */
public interface CosmeticHolder {

    /**
     * Null when no back cosmetic is set; the layer then draws nothing.
     */
    @Nullable CosmeticModel capesmod$back();

    void capesmod$setBack(@Nullable CosmeticModel model);
}
