/*
 * Asks for one line of text and passes the trimmed value to a callback. The title comes from a
 * translation key or a ready Component, while the help, hint and confirm label keys are looked up
 * when the screen is built or drawn. Confirm, by button or Enter, stays disabled until the field
 * holds non-blank text; it reopens the parent and then calls the callback, whereas cancel or
 * closing reopens the parent without calling it.
 */
package me.zalvivo.capesmod.gui.classic;

import java.util.function.Consumer;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ChristmasGui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A titled screen with one text field and confirm/cancel buttons.
 */
public class TextPromptScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int BOX_W = 240;

    private final Screen parent;
    private final String hintKey;
    private final String helpKey;
    private final String confirmKey;
    /**
     * Most characters the field accepts.
     */
    private final int maxLength;
    private final Consumer<String> onConfirm;

    private EditBox box;
    private Button confirmButton;

    public TextPromptScreen(Screen parent, String titleKey, String helpKey, String hintKey,
                            String confirmKey, int maxLength, Consumer<String> onConfirm) {
        this(parent, Lang.text(titleKey), helpKey, hintKey, confirmKey, maxLength, onConfirm);
    }

    public TextPromptScreen(Screen parent, Component title, String helpKey, String hintKey,
                            String confirmKey, int maxLength, Consumer<String> onConfirm) {
        super(title);
        this.parent = parent;
        this.helpKey = helpKey;
        this.hintKey = hintKey;
        this.confirmKey = confirmKey;
        this.maxLength = maxLength;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        int x = this.width / 2 - BOX_W / 2;
        // The field sits 20 pixels above the vertical center and the buttons 28 pixels below the
        // field's top; the title and help sit 48 and 36 pixels above center.
        int y = this.height / 2 - 20;
        box = new EditBox(this.font, x, y, BOX_W, 20, Lang.text(hintKey));
        box.setMaxLength(maxLength);
        box.setHint(Lang.text(hintKey));
        // Whitespace-only input counts as empty and disables confirm.
        box.setResponder(s -> confirmButton.active = !s.trim().isEmpty());
        this.addRenderableWidget(box);
        this.setInitialFocus(box);

        confirmButton = this.addRenderableWidget(Button.builder(Lang.text(confirmKey), b -> confirm())
                .bounds(x, y + 28, BOX_W / 2 - 2, 20).build());
        // Starts disabled because the field starts empty and the responder fires only on edits.
        confirmButton.active = false;
        this.addRenderableWidget(Button.builder(Lang.text("capesmod.prompt.cancel"), b -> onClose())
                .bounds(x + BOX_W / 2 + 2, y + 28, BOX_W / 2 - 2, 20).build());
    }

    private void confirm() {
        String value = box.getValue().trim();
        if (value.isEmpty()) return;
        // The parent is shown first, so a screen the callback opens is not replaced by the parent
        // afterwards.
        this.minecraft.setScreenAndShow(parent);
        onConfirm.accept(value);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isEnter(event.key()) && confirmButton.active) {
            confirm();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Main or keypad Enter. */
    private static boolean isEnter(int key) {
        return key == 257 || key == 335;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(gg, this.width, this.height);
        ChristmasGui.title(gg, this.font, this.title, this.width / 2, this.height / 2 - 48, TEXT_WHITE);
        gg.centeredText(this.font, Lang.text(helpKey), this.width / 2, this.height / 2 - 36, TEXT_GRAY);
        // Widgets are drawn after the title and help text, on top of them.
        super.extractRenderState(gg, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(parent);
    }
}
