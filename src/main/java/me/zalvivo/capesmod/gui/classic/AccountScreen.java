/*
 * Shows the player's cape account: their head and name, whether the cloud backup is linked, how
 * old the server copy is, and six rows of buttons for the web page, save, restore, import, forget
 * and the site account. refresh() works out which buttons are enabled from CloudBackup, SpAccount,
 * CapeSyncHttp and the local siteBusy and importing flags. It runs at init, on every tick and from
 * the callbacks of the slow requests. A file import reads the file off the render thread in
 * takeFile, then hands back to the client thread through Minecraft.execute before touching screen
 * state. Drawing shows either general notes or the site account panel, depending on SpAccount's
 * state.
 */
package me.zalvivo.capesmod.gui.classic;

import com.mojang.blaze3d.Blaze3D;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.Heads;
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

import org.jetbrains.annotations.Nullable;

/**
 * The player's cape account. One button opens the web account page; the saved
 * work can be backed up, brought back, brought in from a file, or taken off the
 * server for good.
 */
public class AccountScreen extends Screen {
  /**
   * Colours are ARGB with full alpha, so each one is drawn fully opaque.
   */
  private static final int TEXT_WHITE = 0xFFFFFFFF, TEXT_GRAY = 0xFFAAAAAA;
  private static final int TEXT_GREEN = 0xFF7FDD7F, TEXT_RED = 0xFFDD7F7F;
  private static final int TEXT_GOLD = 0xFFE0B84A;
  /**
   * Width of every button row and the wrap width of the status text; rows are centred by (width -
   * ROW_W) / 2.
   */
  private static final int ROW_W = 280;
  private static final int HEAD = 24;
  /**
   * 4194304 bytes is 4 × 1024 × 1024, or 4 MiB; takeFile skips any larger file and reports it as
   * not a backup.
   */
  private static final long BACKUP_FILE_MAX = 4194304L;
  private final Screen parent;
  /**
   * The one status line drawn at y 70; say() replaces it, and it starts empty.
   */
  private Component message = Component.empty();
  private int messageColor = TEXT_GRAY;
  /**
   * All set in init; refresh uses importButton, forgetButton, restoreButton and spButton without
   * checking for null, so it only works after init has built them.
   */
  private Button saveButton, restoreButton, importButton, forgetButton, siteButton, spButton;
  /** Waiting for the website to hand over the sign-in. */
  private boolean siteBusy;
  /** Reading a backup file off the disk. */
  private boolean importing;

  public AccountScreen(Screen parent) {
    super(Lang.text("capesmod.account.title"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    // With a window width of 480, bx is (480 - 280) / 2 = 100.
    int bx = (this.width - ROW_W) / 2;
    addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
        .bounds(20, 8, 20, 20).build());
    // Rows step 24 apart (20 tall plus a 4 gap), so the six rows run from 110 down to 250.
    int y = 110;
    siteButton = addRenderableWidget(Button.builder(Lang.text("capesmod.account.site"),
            b -> openSite()).bounds(bx, y, ROW_W, 20)
        .tooltip(Tooltip.create(Lang.text("capesmod.account.site.backup.tooltip")))
        .build());
    // Save and restore go through busy(), which holds the backup buttons before the request
    // starts; ready() then lets refresh enable them again.
    saveButton = addRenderableWidget(Button.builder(Lang.text("capesmod.account.save"),
            b -> busy(() -> CloudBackup.save(this::ready))).bounds(bx, y + 24, ROW_W, 20)
        .tooltip(Tooltip.create(Lang.text("capesmod.account.save.tooltip")))
        .build());
    restoreButton = addRenderableWidget(Button.builder(Lang.text("capesmod.account.restore"),
            b -> busy(() -> CloudBackup.restore(true, this::ready))).bounds(bx, y + 48, ROW_W, 20)
        .tooltip(Tooltip.create(Lang.text("capesmod.account.restore.tooltip"))).build());
    importButton = addRenderableWidget(Button.builder(Lang.text("capesmod.account.import"),
            b -> importFile()).bounds(bx, y + 72, ROW_W, 20)
        .tooltip(Tooltip.create(Lang.text("capesmod.account.import.tooltip"))).build());
    forgetButton = addRenderableWidget(Button.builder(Lang.text("capesmod.account.forget"),
            b -> askToForget()).bounds(bx, y + 96, ROW_W, 20)
        .tooltip(Tooltip.create(Lang.text("capesmod.account.forget.tooltip"))).build());
    // Starts with no label; refresh sets its label and whether it shows, from the SpAccount state.
    spButton = addRenderableWidget(Button.builder(Component.empty(), b -> openSp())
        .bounds(bx, y + 120, ROW_W, 20).build());
    // Run once now so the buttons match the current state before the site has answered.
    refresh();
    // Ask the site about the account and redraw the buttons once it answers.
    SpAccount.refresh(this::refresh);
  }

  /** True once the site has answered and the session is not a premium one. */
  private static boolean spSession() {
    var state = SpAccount.state();
    // UNKNOWN means no answer yet, and PREMIUM means the panel does not apply; every other state
    // counts as a site session.
    return state != SpAccount.State.UNKNOWN && state != SpAccount.State.PREMIUM;
  }

  private void openSp() {
    var state = SpAccount.state();
    // Only these two states open SpAccountScreen, the same two in which refresh makes the button
    // visible; the flag tells it whether the state is ELSEWHERE.
    if (state == SpAccount.State.NONE || state == SpAccount.State.ELSEWHERE) {
      minecraft.setScreenAndShow(new SpAccountScreen(this, state == SpAccount.State.ELSEWHERE));
    }
  }

  void spDone(boolean linked) {
    // A linked result picks the "linked" message, otherwise the "made" one, both filled in with
    // SpAccount.account().
    say(Lang.text(linked ? "capesmod.sp.linked" : "capesmod.sp.made", SpAccount.account()),
        TEXT_GREEN);
    refresh();
  }

  /** Open the page that holds all of this, signed in. */
  private void openSite() {
    // The site button is disabled and the old message cleared before the request, and the button
    // stays off until the callback clears siteBusy.
    siteBusy = true;
    say(Component.empty(), TEXT_GRAY);
    refresh();
    GalleryClient.webLogin(url -> {
      siteBusy = false;
      refresh();
      // A failure arrives as a URL starting "error:"; the rest is the reason shown in red, so
      // "error:timeout" shows "timeout".
      if (url.startsWith("error:")) {
        say(Lang.text("capesmod.account.site.failed", url.substring("error:".length())), TEXT_RED);
        return;
      }
      // Straight to the backup section.
      Blaze3D.openUri(java.net.URI.create(url + (url.contains("?") ? "&" : "?") + "to=backup"));
    });
  }

  /** Asks for a backup file to bring in. */
  private void importFile() {
    // importing keeps the import button off; takeFile clears it on cancel or failure, and
    // imported() clears it when the import finishes.
    importing = true;
    refresh();
    // takeFile treats a null choice as a cancel.
    FilePicker.open(Lang.raw("capesmod.account.import"), new String[] { "json" },
        Lang.raw("capesmod.dialog.backup"), this::takeFile);
  }

  /** A backup file was dropped onto the window. */
  @Override
  public void onFilesDrop(java.util.List<java.nio.file.Path> paths) {
    // Only the first .json path is taken, and nothing is taken while an import is running.
    for (var path : paths) {
      if (FilePicker.endsIn(path.toString(), "json") && !importing) {
        String file = path.toString();
        importing = true;
        refresh();
        FilePicker.offThread(() -> takeFile(file));
        return;
      }
    }
  }

  /** Reads the file — called off the render thread, see {@link FilePicker}. */
  private void takeFile(@Nullable String chosen) {
    // Stays null for a file that is oversize, unreadable or fails to read; importFile is then
    // never called and the player sees the not-a-backup message.
    String json = null;
    if (chosen != null) {
      try {
        var file = java.nio.file.Path.of(chosen);
        // Anything bigger than this is not read at all.
        if (java.nio.file.Files.size(file) <= BACKUP_FILE_MAX) {
          json = java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8);
        }
      } catch (java.io.IOException | RuntimeException e) {
        json = null;
      }
    }
    // Copied into final locals so the lambda below can capture them.
    String content = json;
    boolean read = chosen != null;
    // Screen state and the import call then run on the client's main thread, not the reading
    // thread.
    Minecraft.getInstance().execute(() -> {
      if (!read) {
        importing = false;
        refresh();
        return;
      }
      var started = content == null ? CloudBackup.Import.NOT_A_BACKUP
          : CloudBackup.importFile(content, this::imported);
      switch (started) {
        case NOT_A_BACKUP -> say(Lang.text("capesmod.account.import.bad"), TEXT_RED);
        case BUSY -> say(Lang.text("capesmod.account.import.busy"), TEXT_RED);
        case STARTED -> say(Lang.text("capesmod.account.import.working"), TEXT_GRAY);
        default -> { }
      }
      // Only STARTED leaves importing set, waiting for imported(); any other result frees the
      // import button at once.
      if (started != CloudBackup.Import.STARTED) importing = false;
      refresh();
    });
  }

  private void imported() {
    importing = false;
    // The count is clamped, so a negative lastImported shows as 0.
    say(Lang.text("capesmod.account.import.done", Math.max(0, CloudBackup.lastImported())), TEXT_GREEN);
    refresh();
  }

  private void say(Component text, int color) {
    this.message = text;
    this.messageColor = color;
  }

  /** While a slow request is on its way, the backup buttons are held. */
  private void busy(Runnable run) {
    // Only save, restore and forget are held; the import and site buttons have their own flags.
    setButtons(false);
    run.run();
  }

  private void ready() {
    refresh();
  }

  private void refresh() {
    // Order matters: setButtons sets the base, then forget and restore are narrowed with "active
    // &&", so later lines can only turn them off. Forget needs a linked account and a server copy;
    // restore needs a server copy.
    boolean linked = CloudBackup.state() == CloudBackup.State.LINKED;
    setButtons(!CloudBackup.busy() && CapeSyncHttp.enabled());
    if (siteButton != null) siteButton.active = !siteBusy && CapeSyncHttp.enabled();
    importButton.active = !importing && !CloudBackup.busy() && CapeSyncHttp.enabled();
    forgetButton.active = forgetButton.active && linked && CloudBackup.remoteAt() > 0;

    var spState = SpAccount.state();
    spButton.visible = spState == SpAccount.State.NONE || spState == SpAccount.State.ELSEWHERE;
    spButton.active = CapeSyncHttp.enabled() && !SpAccount.asking();
    spButton.setMessage(Lang.text(spState == SpAccount.State.ELSEWHERE
        ? "capesmod.sp.button.link" : "capesmod.sp.button.register"));
    restoreButton.active = restoreButton.active && CloudBackup.remoteAt() > 0;
  }

  private void setButtons(boolean on) {
    saveButton.active = on;
    restoreButton.active = on;
    forgetButton.active = on;
  }

  private void askToForget() {
    // The confirm callback shows this screen again first, then starts forgetting only if the
    // player said yes.
    minecraft.setScreenAndShow(new ConfirmScreen(yes -> {
      minecraft.setScreenAndShow(this);
      if (yes) busy(() -> CloudBackup.forget(this::ready));
    }, Lang.text("capesmod.account.forget.title"), Lang.text("capesmod.account.forget.body")));
  }

  @Override
  public void tick() {
    super.tick();
    // Refreshing every tick keeps the buttons in step with state changes that come with no
    // callback, such as CloudBackup.busy() going false.
    refresh();
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    // The backdrop is drawn under the widgets and the title over them.
    ChristmasGui.backdrop(g, this.width, this.height);
    super.extractRenderState(g, mouseX, mouseY, partialTick);
    ChristmasGui.title(g, this.font, this.title, this.width / 2, 13, TEXT_WHITE);
    int x = (this.width - ROW_W) / 2;
    String player = minecraft.getUser().getName();
    // The player's own face beside their name.
    Heads.draw(g, MojangSession.profileId(), player, x, 40, HEAD);
    g.text(this.font, Component.literal(player), x + HEAD + 8, 44, TEXT_WHITE, false);

    var state = CloudBackup.state();
    var who = switch (state) {
      case LINKED -> Lang.text("capesmod.account.linked");
      case UNLINKED -> Lang.text("capesmod.account.unlinked");
      case ASKING -> Lang.text("capesmod.account.asking");
      case PROBLEM -> Lang.text("capesmod.account.problem", CloudBackup.problem());
      case OFF -> Lang.text("capesmod.account.off");
    };
    // Green when linked, gray while asking, red for every other state.
    g.text(this.font, who, x + HEAD + 8, 56,
        state == CloudBackup.State.LINKED ? TEXT_GREEN
            : state == CloudBackup.State.ASKING ? TEXT_GRAY : TEXT_RED, false);

    g.text(this.font, message, x, 70, messageColor, false);

    // A remoteAt of 0 means the server holds no backup; otherwise the line gives the cape count
    // and the age from since().
    String held = CloudBackup.remoteAt() == 0
        ? Lang.raw("capesmod.account.never")
        : Lang.raw("capesmod.account.held", CloudBackup.remoteCapes(), since(CloudBackup.remoteAt()));
    g.text(this.font, Component.literal(held), x, 84, TEXT_GRAY, false);

    // Premium or not yet known: the general notes instead of the site account panel.
    if (!spSession()) {
      // Three note lines at y 236, 247 and 258.
      for (int i = 0; i < 3; i++) {
        g.text(this.font, Lang.text("capesmod.account.note" + (i + 1)), x, 236 + i * 11,
            TEXT_GRAY, false);
      }
      return;
    }
    var spState = SpAccount.state();
    var sp = switch (spState) {
      case LINKED -> Lang.text("capesmod.sp.status.linked", SpAccount.account());
      // When the name is taken, the account holding it is named if SpAccount knows it.
      case TAKEN -> SpAccount.account().isEmpty()
          ? Lang.text("capesmod.sp.status.taken", player)
          : Lang.text("capesmod.sp.status.taken_account", player, SpAccount.account());
      case ELSEWHERE -> Lang.text("capesmod.sp.status.elsewhere", player);
      default -> Lang.text("capesmod.sp.status.none");
    };
    // Starts at 256, below the visible site-account button (which ends at 250); without the button
    // it moves up into that space at 232.
    int y = spButton.visible ? 256 : 232;
    // Each wrapped line moves down 10 pixels; the two rules below keep counting from the same y
    // with a 2-pixel gap.
    for (var line : this.font.split(sp, ROW_W)) {
      g.text(this.font, line, x, y,
          spState == SpAccount.State.TAKEN ? TEXT_RED
              : spState == SpAccount.State.LINKED ? TEXT_GREEN : TEXT_GRAY, false);
      y += 10;
    }
    // The premium and name rules, below the status.
    for (var line : this.font.split(Lang.text("capesmod.sp.premium_rule"), ROW_W)) {
      g.text(this.font, line, x, y + 2, TEXT_GOLD, false);
      y += 10;
    }
    for (var line : this.font.split(Lang.text("capesmod.sp.name_rule"), ROW_W)) {
      g.text(this.font, line, x, y + 2, TEXT_GRAY, false);
      y += 10;
    }
  }

  private String since(long epochMillis) {
    // A time in the future is clamped to "now". Division truncates: 150 minutes gives 2 hours, and
    // 3000 minutes gives 50 hours, which is 2 days.
    long minutes = Math.max(0, (System.currentTimeMillis() - epochMillis) / 60_000);
    if (minutes < 1) return Lang.raw("capesmod.account.now");
    if (minutes < 60) return Lang.raw("capesmod.account.minutes", minutes);
    long hours = minutes / 60;
    if (hours < 24) return Lang.raw("capesmod.account.hours", hours);
    return Lang.raw("capesmod.account.days", hours / 24);
  }

  @Override
  public void onClose() {
    minecraft.setScreenAndShow(parent);
  }
}
