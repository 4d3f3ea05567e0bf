package net.minecraft.client;

/** Stand-in for the game's KeyboardHandler: the clipboard (printed when set). */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
