/*
 * Generic single-line input screen: the caller supplies translation keys for the title, help, hint
 * and confirm label, plus a length limit and a callback. The confirm button is enabled only while
 * the trimmed text is non-empty. Confirming by button or key returns to the parent before passing
 * the trimmed value to the callback. Cancel and close return to the parent without calling the
 * callback.
 */
package me.zalvivo.capesmod.gui;

import java.util.function.Consumer;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class TextPromptScreen extends Screen {
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int BOX_W = 240;

    private final Screen parent;
    private final String hintKey;
    private final String helpKey;
    private final String confirmKey;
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
        // Centers a 240-pixel column: the box sits 20 pixels above the middle, and the two
        // 118-pixel buttons, 4 pixels apart, fill the same width 28 pixels below it.
        int left = width / 2 - 120;
        int top = height / 2 - 20;

        box = new EditBox(font, left, top, BOX_W, 20, Lang.text(hintKey));
        box.setMaxLength(maxLength);
        box.setHint(Lang.text(hintKey));
        // Refers to confirmButton, which is assigned below, so the box must not change value
        // before that assignment.
        box.setResponder(value -> confirmButton.active = !value.trim().isEmpty());
        addRenderableWidget(box);
        setInitialFocus(box);

        confirmButton = addRenderableWidget(Button.builder(Lang.text(confirmKey),
                b -> confirm()).bounds(left, top + 28, 118, 20).build());
        // Disabled at first because the box starts empty.
        confirmButton.active = false;

        addRenderableWidget(Button.builder(Lang.text("capesmod.prompt.cancel"),
                b -> onClose()).bounds(left + 122, top + 28, 118, 20).build());
    }

    private void confirm() {
        String value = box.getValue().trim();
        if (value.isEmpty()) return;
        // The parent is shown before the callback runs, so a screen the callback opens is not
        // replaced by the parent.
        minecraft.setScreenAndShow(parent);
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

    private static boolean isEnter(int key) {
        return key == 257 || key == 335;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(graphics, width, height);
        // Title and help are drawn 48 and 36 pixels above the middle, above the box.
        ChristmasGui.title(graphics, font, title, width / 2, height / 2 - 48, TEXT_WHITE);
        graphics.centeredText(font, Lang.text(helpKey), width / 2, height / 2 - 36, TEXT_GRAY);
        Frame.base(this, () -> super.extractRenderState(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
