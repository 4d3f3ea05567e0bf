package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's SystemToast: a titled message; one per id, replaced when re-added. */
public final class SystemToast {
    private SystemToast() {
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        manager.show(id, title.getString() + (message == null ? "" : " | " + message.getString()));
    }

    /** Identifies a toast so a new one replaces the old. */
    public static class SystemToastId {
        public SystemToastId() {
        }
    }
}
