/*
 * Form screen that either links an existing account (account name plus one password) or registers
 * one (password typed twice), chosen by the linking flag. init() wraps the rule and warning texts
 * to 320 pixels before placing any box, because top() derives the field position from their line
 * count and extractRenderState draws the same lines above the fields. Each box change calls
 * update() to toggle the confirm button. confirm() validates locally, then hands the input to
 * SpAccount and reports progress or errors through problem until the callback runs.
 */
package me.zalvivo.capesmod.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.sync.SpAccount;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class SpAccountScreen extends Screen {
    private static final int TEXT_WHITE = 0xFFFFFFFF, TEXT_GRAY = 0xFFAAAAAA, TEXT_GOLD = 0xFFE0B84A, TEXT_RED = 0xFFDD7F7F;
    private static final int BOX_W = 240;
    private static final int PASSWORD_MIN = 8, PASSWORD_MAX = 128;

    private final Screen parent;
    private final boolean linking;
    private EditBox accountBox, passwordBox, againBox;
    private Button confirmButton;
    /**
     * Message shown under the fields: progress in gray while working, errors in red.
     */
    private Component problem = Component.empty();
    /**
     * True while a SpAccount request is pending; it keeps the confirm button disabled.
     */
    private boolean working;
    private List<FormattedCharSequence> warning = List.of(), rule = List.of(), passwordRules = List.of();

    public SpAccountScreen(Screen parent, boolean linking) {
        super(Lang.text(linking ? "capesmod.sp.link.title" : "capesmod.sp.register.title"));
        this.parent = parent;
        this.linking = linking;
    }

    @Override
    protected void init() {
        List<FormattedCharSequence> lines = new ArrayList<>(font.split(Lang.text("capesmod.sp.premium_rule"), 320));
        lines.addAll(font.split(Lang.text("capesmod.sp.name_rule"), 320));
        rule = lines;
        passwordRules = linking ? List.of() : font.split(Lang.text("capesmod.sp.password_rules"), 320);
        // The warning appears only when registering and SpAccount reports a premium name; it
        // embeds the current user's name.
        warning = !linking && SpAccount.premiumName()
                ? font.split(Lang.text("capesmod.sp.premium_name", minecraft.getUser().getName()), 320) : List.of();

        int left = width / 2 - 120;
        int y = top();
        if (linking) {
            accountBox = new EditBox(font, left, y, BOX_W, 20, Lang.text("capesmod.sp.account"));
            accountBox.setMaxLength(16);
            accountBox.setHint(Lang.text("capesmod.sp.account"));
            // Prefilled with the current user name; setResponder comes after setValue, so this
            // prefill does not trigger update().
            accountBox.setValue(minecraft.getUser().getName());
            accountBox.setResponder(s -> update());
            addRenderableWidget(accountBox);
            y += 24;
        }
        passwordBox = hidden(left, y, "capesmod.sp.password");
        y += 24;
        if (!linking) {
            againBox = hidden(left, y, "capesmod.sp.again");
            y += 24;
        }
        setInitialFocus(passwordBox);

        confirmButton = addRenderableWidget(Button.builder(Lang.text(linking ? "capesmod.sp.link" : "capesmod.sp.register"),
                b -> confirm()).bounds(left, y + 4, 118, 20).build());
        addRenderableWidget(Button.builder(Lang.text("capesmod.prompt.cancel"),
                b -> onClose()).bounds(left + 122, y + 4, 118, 20).build());
        update();
    }

    private int top() {
        int lines = warning.size() + rule.size() + passwordRules.size();
        // Example: registering with one warning line, two rule lines and two password-rule lines
        // gives 52 + 5*10 + 12 = 114; the extra 12 covers the 4-pixel gap drawn before the
        // password rules.
        return 52 + lines * 10 + (passwordRules.isEmpty() ? 8 : 12);
    }

    private EditBox hidden(int left, int y, String key) {
        EditBox box = new EditBox(font, left, y, BOX_W, 20, Lang.text(key));
        box.setMaxLength(PASSWORD_MAX);
        box.setHint(Lang.text(key));
        // Shows the typed text as asterisks
        box.addFormatter((text, firstChar) -> FormattedCharSequence.forward("*".repeat(text.length()), Style.EMPTY));
        box.setResponder(s -> update());
        return addRenderableWidget(box);
    }

    private void update() {
        // Does nothing until init has created the confirm button.
        if (confirmButton == null) return;
        boolean account = !linking || !accountBox.getValue().trim().isEmpty();
        // Only the minimum length is checked here; the full rules in passwordOk run when a
        // registration is confirmed.
        confirmButton.active = !working && account && passwordBox.getValue().length() >= PASSWORD_MIN;
    }

    static boolean passwordOk(String password, String account) {
        // Accepts 8 to 128 characters with at least one letter of any script and one ASCII digit.
        // When the account name has three or more characters, the password must not contain it,
        // ignoring case. Example: for account Steve, xSteve99 fails and abcdefg1 passes.
        if (password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX) return false;
        boolean letter = password.codePoints().anyMatch(Character::isLetter);
        boolean digit = password.chars().anyMatch(c -> c >= '0' && c <= '9');
        boolean contains = account.length() >= 3 && password.toLowerCase(Locale.ROOT)
                .contains(account.toLowerCase(Locale.ROOT));
        return letter && digit && !contains;
    }

    private void confirm() {
        String password = passwordBox.getValue();
        if (!linking && !passwordOk(password, minecraft.getUser().getName())) {
            problem = Lang.text("capesmod.sp.error.bad_password");
            return;
        }
        if (!linking && !password.equals(againBox.getValue())) {
            problem = Lang.text("capesmod.sp.error.different");
            return;
        }
        // Set before the request so the button is disabled and repeated presses cannot send a
        // second request.
        working = true;
        problem = Lang.text("capesmod.sp.working");
        update();
        Consumer<String> done = error -> {
            working = false;
            if (error.isEmpty()) {
                minecraft.setScreenAndShow(parent);
                // Returns to the parent first, then tells an AccountScreen parent which flow
                // finished.
                if (parent instanceof AccountScreen account) account.spDone(linking);
            } else {
                // Example: error "name taken" becomes key capesmod.sp.error.name_taken; when
                // Lang.raw gives back the key itself, the generic error text with the raw error is
                // shown instead.
                String key = "capesmod.sp.error." + error.replace(' ', '_');
                Component message = Lang.raw(key).equals(key) ? Lang.text("capesmod.sp.error", error) : Lang.text(key);
                problem = message;
                update();
            }
        };
        if (linking) SpAccount.link(accountBox.getValue().trim(), password, done);
        else SpAccount.register(password, done);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The same two key codes TextPromptScreen treats as Enter confirm here, but only while the
        // button is enabled, so the checks in update() also gate the keyboard.
        if ((event.key() == 257 || event.key() == 335) && confirmButton.active) {
            confirm();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(graphics, width, height);
        Frame.base(this, () -> super.extractRenderState(graphics, mouseX, mouseY, partialTick));
        ChristmasGui.title(graphics, font, title, width / 2, 20, TEXT_WHITE);
        graphics.centeredText(font, Lang.text(linking ? "capesmod.sp.link.help" : "capesmod.sp.register.help"),
                width / 2, 34, TEXT_GRAY);
        int y = 52;
        for (FormattedCharSequence line : warning) {
            graphics.centeredText(font, line, width / 2, y, TEXT_RED);
            y += 10;
        }
        for (FormattedCharSequence line : rule) {
            graphics.centeredText(font, line, width / 2, y, TEXT_GOLD);
            y += 10;
        }
        y += passwordRules.isEmpty() ? 0 : 4;
        for (FormattedCharSequence line : passwordRules) {
            graphics.centeredText(font, line, width / 2, y, TEXT_GRAY);
            y += 10;
        }
        // Both modes show two boxes above the buttons.
        int fieldY = top() + 48;
        // Places the message 30 pixels below top()+48, reusing the same layout math as init.
        graphics.centeredText(font, problem, width / 2, fieldY + 30, working ? TEXT_GRAY : TEXT_RED);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
