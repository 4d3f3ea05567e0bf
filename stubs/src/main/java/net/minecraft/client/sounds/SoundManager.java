package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** Stand-in for the game's SoundManager: there is no sound device; playing a sound does nothing audible. */
public class SoundManager {
    public void play(SimpleSoundInstance sound) {
    }
}
