package net.minecraft.client.input;

/** Stand-in for the game's KeyEvent: a key press (GLFW key code). */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == 256;
    }
}
