package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's ConfirmLinkScreen: asks before a link opens in the browser. */
public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;

    private ConfirmLinkScreen(Screen last, URI uri, boolean trusted) {
        super(open -> {
            if (open) Blaze3D.openUri(uri);
            Minecraft.getInstance().setScreenAndShow(last);
        }, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                Component.literal(uri.toString()), Component.translatable("chat.link.open"), CommonComponents.GUI_CANCEL);
        this.url = uri.toString();
    }

    public static void confirmLinkNow(Screen last, URI uri, boolean trusted) {
        Minecraft.getInstance().setScreenAndShow(new ConfirmLinkScreen(last, uri, trusted));
    }

    @Override
    protected void addButtons(int y) {
        super.addButtons(y);
        addRenderableWidget(Button.builder(Component.translatable("chat.copy"), b -> {
            minecraft.keyboardHandler.setClipboard(url);
            callback.accept(false);
        }).bounds(width / 2 - 50, y + 24, 100, 20).build());
    }
}
