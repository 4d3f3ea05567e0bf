package net.minecraft.client;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's Options: the camera setting and the use key (right mouse button). */
public class Options {
    /** The right mouse button's code among the key mappings. */
    public static final int MOUSE_RIGHT = -2;
    public final KeyMapping keyUse = new KeyMapping("key.use", MOUSE_RIGHT,
            KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay")));
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }
}
