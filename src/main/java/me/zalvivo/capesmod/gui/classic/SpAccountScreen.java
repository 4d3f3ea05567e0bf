/*
 * Shows a form that either registers a single-player account with a password typed twice or links
 * an existing account by name and password, chosen by the linking flag. init wraps the note texts
 * to 320 pixels, places the boxes below them with top(), and sets each box's responder to
 * update(), which enables or disables the confirm button. confirm() checks the password locally
 * when registering, then passes the values to SpAccount with a callback that either returns to the
 * parent or shows an error. extractRenderState draws the notes at the offsets top() adds up, so
 * the two must change together.
 */
package me.zalvivo.capesmod.gui.classic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.sync.SpAccount;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Registers or links a single-player account. */
public class SpAccountScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GOLD = 0xFFE0B84A;
    private static final int TEXT_RED = 0xFFDD7F7F;
    private static final int BOX_W = 240;
    private static final int PASSWORD_MIN = 8;
    private static final int PASSWORD_MAX = 128;

    private final Screen parent;
    /**
     * True for the link form (account box plus password), false for the register form (password
     * plus repeat box).
     */
    private final boolean linking;

    private EditBox accountBox;
    private EditBox passwordBox;
    private EditBox againBox;
    private Button confirmButton;
    /**
     * Status line under the buttons, holding a local validation error, the working note or the
     * error reported back by SpAccount.
     */
    private Component problem = Component.empty();
    /**
     * Set while an SpAccount call is pending; update() keeps confirm disabled meanwhile, so the
     * request cannot be sent twice.
     */
    private boolean working;
    private List<FormattedCharSequence> warning = List.of();
    private List<FormattedCharSequence> rule = List.of();
    private List<FormattedCharSequence> passwordRules = List.of();

    public SpAccountScreen(Screen parent, boolean linking) {
        super(Lang.text(linking ? "capesmod.sp.link.title" : "capesmod.sp.register.title"));
        this.parent = parent;
        this.linking = linking;
    }

    @Override
    protected void init() {
        var rules = new ArrayList<>(font.split(Lang.text("capesmod.sp.premium_rule"), 320));
        rules.addAll(font.split(Lang.text("capesmod.sp.name_rule"), 320));
        rule = rules;
        passwordRules = linking ? List.of() : font.split(Lang.text("capesmod.sp.password_rules"), 320);
        // The red warning appears only on the register form, and only when SpAccount.premiumName()
        // is true.
        warning = linking || !SpAccount.premiumName() ? List.of()
                : font.split(Lang.text("capesmod.sp.premium_name", this.minecraft.getUser().getName()), 320);

        int x = this.width / 2 - BOX_W / 2;
        int y = top();
        if (linking) {
            accountBox = new EditBox(this.font, x, y, BOX_W, 20, Lang.text("capesmod.sp.account"));
            accountBox.setMaxLength(16);
            accountBox.setHint(Lang.text("capesmod.sp.account"));
            // Prefilled with the current user name; confirm() trims the value before linking.
            accountBox.setValue(this.minecraft.getUser().getName());
            accountBox.setResponder(s -> update());
            this.addRenderableWidget(accountBox);
            y += 24;
        }
        passwordBox = hidden(x, y, "capesmod.sp.password");
        y += 24;
        if (!linking) {
            againBox = hidden(x, y, "capesmod.sp.again");
            y += 24;
        }
        this.setInitialFocus(passwordBox);
        confirmButton = this.addRenderableWidget(Button.builder(
                        Lang.text(linking ? "capesmod.sp.link" : "capesmod.sp.register"), b -> confirm())
                .bounds(x, y + 4, BOX_W / 2 - 2, 20)
                .build());
        this.addRenderableWidget(Button.builder(Lang.text("capesmod.prompt.cancel"), b -> onClose())
                .bounds(x + BOX_W / 2 + 2, y + 4, BOX_W / 2 - 2, 20)
                .build());
        update();
    }

    /** Where the first box sits, below the notes. */
    private int top() {
        // Each wrapped note line takes 10 pixels from y 52; the 12-pixel gap includes the 4 extra
        // pixels drawn before the password rules. Example: register form, no warning, 2 rule lines
        // and 3 password lines give 52 + 50 + 12 = 114.
        return 52 + (warning.size() + rule.size() + passwordRules.size()) * 10
                + (passwordRules.isEmpty() ? 8 : 12);
    }

    private EditBox hidden(int x, int y, String hint) {
        var box = new EditBox(this.font, x, y, BOX_W, 20, Lang.text(hint));
        box.setMaxLength(PASSWORD_MAX);
        box.setHint(Lang.text(hint));
        // Affects display only: every character is drawn as an asterisk while getValue() still
        // returns the typed text.
        box.addFormatter((text, i) -> FormattedCharSequence.forward("*".repeat(text.length()), Style.EMPTY));
        box.setResponder(s -> update());
        return this.addRenderableWidget(box);
    }

    private void update() {
        // Returns early when the confirm button has not been created yet.
        if (confirmButton == null) return;
        boolean ready = !(linking) || !accountBox.getValue().trim().isEmpty();
        // Only the minimum length is checked here; the full passwordOk test runs in confirm(), and
        // only for registering.
        confirmButton.active = !working && ready && passwordBox.getValue().length() >= PASSWORD_MIN;
    }

    /** Needs a fitting length, a letter, a digit, and no user name inside the password. */
    static boolean passwordOk(String password, String username) {
        if (password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX) return false;
        // Letters may be any Unicode letter but digits only ASCII 0-9. The name check needs a name
        // of 3 or more chars and ignores case: for user Steve, "MySteve12" fails and "abc12345"
        // passes.
        boolean letters = password.codePoints().anyMatch(Character::isLetter);
        boolean digits = password.chars().anyMatch(c -> c >= '0' && c <= '9');
        boolean named = username.length() >= 3
                && password.toLowerCase(Locale.ROOT).contains(username.toLowerCase(Locale.ROOT));
        return letters && digits && !named;
    }

    private void confirm() {
        String password = passwordBox.getValue();
        // Local failures set problem and return before working is set, so the form stays editable.
        if (!linking && !passwordOk(password, this.minecraft.getUser().getName())) {
            problem = Lang.text("capesmod.sp.error.bad_password");
            return;
        }
        if (!linking && !password.equals(againBox.getValue())) {
            problem = Lang.text("capesmod.sp.error.different");
            return;
        }
        working = true;
        problem = Lang.text("capesmod.sp.working");
        update();
        Consumer<String> done = error -> {
            working = false;
            if (error.isEmpty()) {
                // An empty error means success: show the parent and, if it is an AccountScreen,
                // tell it which mode finished.
                this.minecraft.setScreenAndShow(parent);
                if (parent instanceof AccountScreen account) account.spDone(linking);
                return;
            }
            // Spaces become underscores to build a key, so "name taken" looks up
            // capesmod.sp.error.name_taken; when Lang.raw returns the key unchanged, the generic
            // message with the raw error text is used.
            String key = "capesmod.sp.error." + error.replace(' ', '_');
            problem = Lang.raw(key).equals(key) ? Lang.text("capesmod.sp.error", error) : Lang.text(key);
            update();
        };
        if (linking) SpAccount.link(accountBox.getValue().trim(), password, done);
        else SpAccount.register(password, done);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Main or keypad Enter submits only while the button is active, so it follows the same
        // gate as a click.
        if ((event.key() == 257 || event.key() == 335) && confirmButton.active) {
            confirm();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(extractor, this.width, this.height);
        super.extractRenderState(extractor, mouseX, mouseY, partialTick);
        ChristmasGui.title(extractor, this.font, this.title, this.width / 2, 20, TEXT_WHITE);
        String help = linking ? "capesmod.sp.link.help" : "capesmod.sp.register.help";
        extractor.centeredText(this.font, Lang.text(help), this.width / 2, 34, TEXT_GRAY);
        int y = 52;
        for (var line : warning) {
            extractor.centeredText(this.font, line, this.width / 2, y, TEXT_RED);
            y += 10;
        }
        for (var line : rule) {
            extractor.centeredText(this.font, line, this.width / 2, y, TEXT_GOLD);
            y += 10;
        }
        // The same 4-pixel gap that top() counts in its 12.
        y += passwordRules.isEmpty() ? 0 : 4;
        for (var line : passwordRules) {
            extractor.centeredText(this.font, line, this.width / 2, y, TEXT_GRAY);
            y += 10;
        }
        // Both modes show two boxes above the buttons.
        int statusY = top() + 48 + 30;
        // 30 pixels below the second box row cover the buttons' 4-pixel offset, their 20-pixel
        // height and 6 pixels of space; the text is gray while working and red otherwise.
        extractor.centeredText(this.font, problem, this.width / 2, statusY,
                working ? TEXT_GRAY : TEXT_RED);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(parent);
    }
}
