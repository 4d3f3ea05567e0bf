package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's SoundEvents: the sounds the mod plays. */
public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(Identifier.withDefaultNamespace("ui.button.click"));

    private SoundEvents() {
    }
}
