package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's EditBox: a one-line text field that tells its responder each change. */
public class EditBox extends AbstractWidget {
    private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/text_field");
    private static final Identifier SPRITE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/text_field_highlighted");
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;
    private final List<TextFormatter> formatters = new ArrayList<>();

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value.substring(0, length));
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    /** Inserts typed text at the end (the stand-in's cursor always sits there). */
    public void insertText(String text) {
        String room = text.substring(0, Math.max(0, Math.min(text.length(), maxLength - value.length())));
        if (!room.isEmpty()) {
            // Appended unfiltered; the game first drops characters it disallows in chat, such as
            // control characters.
            value += room;
            onValueChange(value);
        }
    }

    @Override
    public boolean charTyped(String text) {
        // Any active box takes typing here; the game requires it to be focused and editable.
        if (!isActive()) return false;
        insertText(text);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        // Only Backspace is handled; the game also handles Delete, arrows, Home, End and clipboard
        // shortcuts.
        if (event.key() == 259 && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            onValueChange(value);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, isFocused() ? SPRITE_HIGHLIGHTED : SPRITE,
                getX(), getY(), getWidth(), getHeight());
        if (value.isEmpty()) {
            if (hint != null && !isFocused()) graphics.text(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF707070, true);
            return;
        }
        FormattedCharSequence shown = FormattedCharSequence.forward(value, Style.EMPTY);
        for (TextFormatter formatter : formatters) {
            FormattedCharSequence formatted = formatter.format(value, 0);
            if (formatted != null) shown = formatted;
        }
        // Drawn whole, without cursor or scrolling; the game clips the text to the box and draws a
        // cursor.
        graphics.text(font, shown, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
    }

    /** Turns the shown text into styled characters (a password field shows stars). */
    @FunctionalInterface
    public interface TextFormatter {
        @Nullable
        FormattedCharSequence format(String text, int firstCharacterIndex);
    }
}
