/*
 * Builds the account screen, where the player can save or restore a cloud backup, import a backup
 * JSON by picker or by dropping a file, forget the remote backup, open the site's backup page, and
 * reach SpAccountScreen when simple access is needed. Button states are recomputed by refresh on
 * init, on every tick and after each asynchronous callback. refresh reads CloudBackup,
 * CapeSyncHttp and SpAccount state together with the local siteBusy and importing flags. A chosen
 * file is read off the main thread in takeFile, and only its text is handed back through
 * Minecraft.execute to CloudBackup.importFile. Rendering draws the header, the player's head and
 * backup status, a message line set by say, and then either three note lines or the simple-access
 * status with its rules.
 */
package me.zalvivo.capesmod.gui;

import com.mojang.blaze3d.Blaze3D;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.CloudBackup;
import me.zalvivo.capesmod.sync.GalleryClient;
import me.zalvivo.capesmod.sync.MojangSession;
import me.zalvivo.capesmod.sync.SpAccount;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * «Il tuo account»: backup sul cloud, importazione da file e, quando serve, l'accesso semplice
 * scelto in {@link SpAccountScreen}.
 */
public class AccountScreen extends Screen {
    private static final int TEXT_WHITE = 0xFFFFFFFF;

    private static final int TEXT_GRAY = 0xFFAAAAAA;

    private static final int TEXT_GREEN = 0xFF7FDD7F;

    private static final int TEXT_RED = 0xFFDD7F7F;

    private static final int TEXT_GOLD = 0xFFE0B84A;

    /**
     * ROW_W is the width of every button and the wrap width for the simple-access text. HEAD is
     * the size of the drawn player head.
     */
    private static final int ROW_W = 280;
    private static final int HEAD = 24;
    /** Dimensione massima del file di backup da importare. */
    private static final long BACKUP_FILE_MAX = 4L << 20;

    private final Screen parent;
    private Button siteButton;
    private Button saveButton;
    private Button restoreButton;
    private Button importButton;
    private Button forgetButton;
    private Button spButton;
    /**
     * Holds the single feedback line drawn at y 70. It is replaced by say and starts empty.
     */
    private Component message = Component.empty();
    private int messageColor = TEXT_GRAY;
    /**
     * True while GalleryClient.webLogin is pending, so that refresh keeps the site button
     * disabled.
     */
    private boolean siteBusy;
    /**
     * True from the moment a file is picked or dropped until the import is rejected or imported
     * runs. It disables the import button and makes onFilesDrop ignore further drops.
     */
    private boolean importing;

    public AccountScreen(Screen parent) {
        super(Lang.text("capesmod.account.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // These coordinates must match the x and y recomputed in extractRenderState, because the
        // status text is placed relative to the same rows.
        int x = (this.width - ROW_W) / 2;
        int y = 110;
        this.addRenderableWidget(Button.builder(Component.literal("<"), b -> this.onClose())
                .bounds(20, 8, 20, 20).build());
        siteButton = this.addRenderableWidget(Button.builder(Lang.text("capesmod.account.site"),
                        b -> openSite())
                .bounds(x, y, ROW_W, 20)
                .tooltip(Tooltip.create(Lang.text("capesmod.account.site.backup.tooltip")))
                .build());
        // busy disables save, restore and forget before the request starts. The callback ready
        // re-enables them through refresh.
        saveButton = this.addRenderableWidget(Button.builder(
                        Lang.text("capesmod.account.save"),
                        b -> busy(() -> CloudBackup.save(this::ready)))
                .bounds(x, y + 24, ROW_W, 20)
                .tooltip(Tooltip.create(Lang.text("capesmod.account.save.tooltip")))
                .build());
        restoreButton = this.addRenderableWidget(Button.builder(
                        Lang.text("capesmod.account.restore"),
                        b -> busy(() -> CloudBackup.restore(true, this::ready)))
                .bounds(x, y + 48, ROW_W, 20)
                .tooltip(Tooltip.create(Lang.text("capesmod.account.restore.tooltip")))
                .build());
        importButton = this.addRenderableWidget(Button.builder(
                        Lang.text("capesmod.account.import"), b -> importFile())
                .bounds(x, y + 72, ROW_W, 20)
                .tooltip(Tooltip.create(Lang.text("capesmod.account.import.tooltip")))
                .build());
        forgetButton = this.addRenderableWidget(Button.builder(
                        Lang.text("capesmod.account.forget"), b -> askToForget())
                .bounds(x, y + 96, ROW_W, 20)
                .tooltip(Tooltip.create(Lang.text("capesmod.account.forget.tooltip")))
                .build());
        // The label stays empty here because refresh sets it on each call, choosing between link
        // and register.
        spButton = this.addRenderableWidget(Button.builder(
                        Component.empty(), b -> openSp())
                .bounds(x, y + 120, ROW_W, 20)
                .build());
        // The first refresh sets button states immediately. SpAccount.refresh is given refresh as
        // its callback so the screen updates once the simple-access state is known.
        refresh();
        SpAccount.refresh(this::refresh);
    }

    /**
     * Vero quando lo stato dell'accesso semplice è noto e l'account non è premium.
     */
    private static boolean spSession() {
        // Only UNKNOWN and PREMIUM count as no simple-access session. Every other state makes
        // extractRenderState draw the simple-access block instead of the notes.
        return switch (SpAccount.state()) {
            case UNKNOWN, PREMIUM -> false;
            default -> true;
        };
    }

    private void openSp() {
        SpAccount.State state = SpAccount.state();
        // Only these two states open the setup screen. The boolean tells SpAccountScreen that an
        // account exists elsewhere and should be linked rather than created.
        if (state == SpAccount.State.NONE || state == SpAccount.State.ELSEWHERE) {
            this.minecraft.setScreenAndShow(
                    new SpAccountScreen(this, state == SpAccount.State.ELSEWHERE));
        }
    }

    void spDone(boolean linked) {
        // linked picks the "linked" message; otherwise the "made" message is used. Both show the
        // account name from SpAccount.
        say(Lang.text(linked ? "capesmod.sp.linked" : "capesmod.sp.made", SpAccount.account()),
                TEXT_GREEN);
        refresh();
    }

    private void openSite() {
        siteBusy = true;
        // Clearing the old message and refreshing disables the site button until the callback
        // clears siteBusy.
        say(Component.empty(), TEXT_GRAY);
        refresh();
        GalleryClient.webLogin(url -> {
            siteBusy = false;
            refresh();
            // The callback receives either a URL or a reason prefixed with "error:". For example,
            // "error:timeout" shows "timeout" in red.
            if (url.startsWith("error:")) {
                say(Lang.text("capesmod.account.site.failed",
                        url.substring("error:".length())), TEXT_RED);
                return;
            }
            /* Dalla pagina dell'account si va dritti al backup. */
            Blaze3D.openUri(URI.create(
                    url + (url.contains("?") ? "&" : "?") + "to=backup"));
        });
    }

    /** Importa un backup da un file JSON scelto nel dialogo. */
    private void importFile() {
        // The flag is set before the dialog opens, so the import button is disabled while the
        // picker is showing. takeFile treats a null path as a cancelled dialog.
        importing = true;
        refresh();
        FilePicker.open(Lang.raw("capesmod.account.import"), new String[]{"json"},
                Lang.raw("capesmod.dialog.backup"), this::takeFile);
    }

    /** Accetta anche un file JSON trascinato sulla finestra. */
    @Override
    public void onFilesDrop(List<Path> files) {
        for (Path path : files) {
            // Only the first JSON path is taken, and only if no import is already running. The
            // other dropped files are ignored.
            if (FilePicker.endsIn(path.toString(), "json") && !importing) {
                String chosen = path.toString();
                importing = true;
                refresh();
                // This runs takeFile off the main thread, the same way the picker delivers its
                // result, so a large read does not block the game.
                FilePicker.offThread(() -> takeFile(chosen));
                return;
            }
        }
    }

    private void takeFile(@Nullable String chosen) {
        /* Il file si legge qui, fuori dal thread principale; al gioco si consegna solo la
         * stringa. */
        String content = null;
        if (chosen != null) {
            try {
                Path file = Path.of(chosen);
                // Files larger than BACKUP_FILE_MAX (4 << 20 = 4,194,304 bytes) are not read.
                // Their content stays null and they are reported as not a backup.
                if (Files.size(file) <= BACKUP_FILE_MAX) {
                    content = Files.readString(file, StandardCharsets.UTF_8);
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable path or a failed read is handled like an oversized file.
                content = null;
            }
        }
        String text = content;
        // opened separates a cancelled dialog, which only clears the flag with no message, from a
        // chosen but unusable file, which shows the "bad" message.
        boolean opened = chosen != null;
        /* Da qui si torna sul thread del gioco. */
        Minecraft.getInstance().execute(() -> {
            if (!opened) {
                importing = false;
                refresh();
                return;
            }
            // Null content short-circuits to NOT_A_BACKUP without calling importFile.
            CloudBackup.Import state = text == null
                    ? CloudBackup.Import.NOT_A_BACKUP
                    : CloudBackup.importFile(text, this::imported);
            switch (state) {
                case STARTED -> say(Lang.text("capesmod.account.import.working"), TEXT_GRAY);
                case NOT_A_BACKUP -> say(Lang.text("capesmod.account.import.bad"), TEXT_RED);
                case BUSY -> say(Lang.text("capesmod.account.import.busy"), TEXT_RED);
            }
            // After STARTED, importing stays true until the imported callback clears it. Any other
            // result ends the import here.
            if (state != CloudBackup.Import.STARTED) {
                importing = false;
            }
            refresh();
        });
    }

    private void imported() {
        importing = false;
        // A negative count from lastImported is shown as 0.
        say(Lang.text("capesmod.account.import.done",
                Math.max(0, CloudBackup.lastImported())), TEXT_GREEN);
        refresh();
    }

    private void say(Component text, int color) {
        this.message = text;
        this.messageColor = color;
    }

    private void busy(Runnable work) {
        setButtons(false);
        work.run();
    }

    private void ready() {
        refresh();
    }

    private void refresh() {
        boolean linked = CloudBackup.state() == CloudBackup.State.LINKED;
        // Save, restore and forget start out enabled only when no backup operation is running and
        // HTTP sync is on. The lines below can only narrow forget and restore further.
        setButtons(!CloudBackup.busy() && CapeSyncHttp.enabled());
        if (siteButton != null) {
            siteButton.active = !siteBusy && CapeSyncHttp.enabled();
        }
        importButton.active = !importing && !CloudBackup.busy()
                && CapeSyncHttp.enabled();
        // This must run after setButtons because it reads the value just set. Forget also needs a
        // linked backup and a remote backup time above 0.
        forgetButton.active = forgetButton.active && linked && CloudBackup.remoteAt() > 0;
        /* Si nasconde, non si disattiva, quando l'accesso semplice non serve. */
        SpAccount.State sp = SpAccount.state();
        boolean needsAccess = sp == SpAccount.State.NONE
                || sp == SpAccount.State.ELSEWHERE;
        // Visibility uses the same two states that openSp accepts, so the button is hidden rather
        // than left clickable with no effect.
        spButton.visible = needsAccess;
        // The button stays disabled while SpAccount is still asking.
        spButton.active = CapeSyncHttp.enabled() && !SpAccount.asking();
        spButton.setMessage(Lang.text(sp == SpAccount.State.ELSEWHERE
                ? "capesmod.sp.button.link" : "capesmod.sp.button.register"));
        // Restore needs an existing remote backup, that is, a remoteAt above 0.
        restoreButton.active = restoreButton.active && CloudBackup.remoteAt() > 0;
    }

    private void setButtons(boolean enabled) {
        saveButton.active = enabled;
        restoreButton.active = enabled;
        forgetButton.active = enabled;
    }

    private void askToForget() {
        // The confirm screen returns to this screen for either answer. The backup is forgotten
        // only on yes.
        this.minecraft.setScreenAndShow(new ConfirmScreen(yes -> {
            this.minecraft.setScreenAndShow(this);
            if (yes) {
                busy(() -> CloudBackup.forget(this::ready));
            }
        }, Lang.text("capesmod.account.forget.title"),
                Lang.text("capesmod.account.forget.body")));
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshing on every tick picks up state changes made by background requests that have no
        // callback into this screen.
        refresh();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ChristmasGui.backdrop(g, this.width, this.height);
        Ui.header(g, "backup", this.title, Lang.text("capesmod.ui.home.backup.text"));

        int x = (this.width - ROW_W) / 2;
        int y = 110;
        // This panel sits behind the head, name, status, message and backup rows, which span y 40
        // to 84.
        Ui.panel(g, x - 10, 34, ROW_W + 20, 64, 8, 0xFF16171D, 0x14FFFFFF);

        Frame.base(this, () -> super.extractRenderState(g, mouseX, mouseY, delta));

        String name = this.minecraft.getUser().getName();
        Heads.draw(g, MojangSession.profileId(), name, x, 40, HEAD);
        int textX = x + HEAD + 8;
        g.text(this.font, Component.literal(name), textX, 44, TEXT_WHITE, false);
        CloudBackup.State backup = CloudBackup.state();
        Component status = switch (backup) {
            case LINKED -> Lang.text("capesmod.account.linked");
            case ASKING -> Lang.text("capesmod.account.asking");
            case UNLINKED -> Lang.text("capesmod.account.unlinked");
            case PROBLEM -> Lang.text("capesmod.account.problem", CloudBackup.problem());
            case OFF -> Lang.text("capesmod.account.off");
        };
        // Green means linked, gray means asking, and every other state is drawn in red.
        g.text(this.font, status, textX, 56,
                backup == CloudBackup.State.LINKED ? TEXT_GREEN
                        : backup == CloudBackup.State.ASKING ? TEXT_GRAY : TEXT_RED, false);
        g.text(this.font, this.message, x, 70, this.messageColor, false);

        // A remoteAt of 0 means no remote backup exists. Otherwise the line shows the cape count
        // and how long ago the backup was made.
        String held = CloudBackup.remoteAt() == 0
                ? Lang.raw("capesmod.account.never")
                : Lang.raw("capesmod.account.held", CloudBackup.remoteCapes(),
                                since(CloudBackup.remoteAt()));
        g.text(this.font, Component.literal(held), x, 84, TEXT_GRAY, false);

        if (!spSession()) {
            /* Senza accesso semplice, tre righe di nota. */
            for (int i = 0; i < 3; i++) {
                // Note lines are drawn at y 236, 247 and 258, below the last button row.
                g.text(this.font, Lang.text("capesmod.account.note" + (i + 1)),
                        x, 236 + i * 11, TEXT_GRAY, false);
            }
        } else {
            SpAccount.State sp = SpAccount.state();
            Component spLine = switch (sp) {
                case LINKED -> Lang.text("capesmod.sp.status.linked",
                        SpAccount.account());
                // A TAKEN name with no known account uses the shorter message that has no account
                // field.
                case TAKEN -> SpAccount.account().isEmpty()
                        ? Lang.text("capesmod.sp.status.taken", name)
                        : Lang.text("capesmod.sp.status.taken_account",
                        name, SpAccount.account());
                case ELSEWHERE -> Lang.text("capesmod.sp.status.elsewhere", name);
                default -> Lang.text("capesmod.sp.status.none");
            };
            /* Il testo parte sotto il pulsante, se c'è, e scende di una riga per ogni riga
             * spezzata. */
            int bottom = spButton.visible ? y + 146 : y + 122;
            for (FormattedCharSequence line : this.font.split(spLine, ROW_W)) {
                g.text(this.font, line, x, bottom,
                        sp == SpAccount.State.TAKEN ? TEXT_RED
                                : sp == SpAccount.State.LINKED ? TEXT_GREEN : TEXT_GRAY, false);
                bottom += 10;
            }
            // The rule lines follow the status lines from the running bottom value, offset by 2
            // pixels, so wrapped lines never overlap.
            for (FormattedCharSequence line : this.font.split(
                    Lang.text("capesmod.sp.premium_rule"), ROW_W)) {
                g.text(this.font, line, x, bottom + 2, TEXT_GOLD, false);
                bottom += 10;
            }
            for (FormattedCharSequence line : this.font.split(
                    Lang.text("capesmod.sp.name_rule"), ROW_W)) {
                g.text(this.font, line, x, bottom + 2, TEXT_GRAY, false);
                bottom += 10;
            }
        }
    }

    private String since(long at) {
        /* Arrotondato per difetto: minuti, poi ore, poi giorni. */
        long minutes = Math.max(0, (System.currentTimeMillis() - at) / 60000L);
        // A negative age (backup time in the future) is clamped to 0 minutes and shown as "now".
        if (minutes < 1) {
            return Lang.raw("capesmod.account.now");
        }
        if (minutes < 60) {
            return Lang.raw("capesmod.account.minutes", minutes);
        }
        // Each unit is rounded down. For example, 90 minutes shows as 1 hour, and 3000 minutes
        // shows as 3000 / 1440 = 2 days.
        if (minutes < 1440) {
            return Lang.raw("capesmod.account.hours", minutes / 60);
        }
        return Lang.raw("capesmod.account.days", minutes / 1440);
    }

    @Override
    public void onClose() {
        // The "<" button uses this too, so both ways out lead back to the parent screen.
        this.minecraft.setScreenAndShow(this.parent);
    }
}
