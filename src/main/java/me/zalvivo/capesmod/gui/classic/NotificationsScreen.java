/*
 * Shows what became of the capes submitted from this client, each with an icon, a status line and
 * a line giving the time, who decided and why. init first shows the entries already held by
 * Submissions, then adds the back button and asks for fresh results. tick repeats the request
 * every ASK_TICKS. A response reloads the list only when it reports open items. Each reload also
 * marks every entry as seen. Rows are drawn top down until the screen runs out, with no scrolling.
 */
package me.zalvivo.capesmod.gui.classic;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.sync.Submissions;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Lists what has been decided about the capes that were submitted. */
public class NotificationsScreen extends Screen {

  private static final int TEXT_WHITE = 0xFFFFFFFF;
  private static final int TEXT_GRAY = 0xFFAAAAAA;

  private static final int MARGIN = 20;
  private static final int ROW_H = 24;
  private static final int ICON = 18;

  private static final Identifier ACCEPTED =
      Identifier.withDefaultNamespace("textures/gui/sprites/pending_invite/accept.png");
  private static final Identifier REJECTED =
      Identifier.withDefaultNamespace("textures/gui/sprites/pending_invite/reject.png");

  /**
   * Day/month and 24-hour time in the computer's local zone; no year is shown.
   */
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());

  private final Screen parent;
  /**
   * Starts as an empty list, so a frame drawn before show has run takes the empty-state branch.
   */
  private List<Submissions.Entry> entries = List.of();
  /**
   * Ticks since the last request; ask resets it.
   */
  private int sinceAsked;

  /** Entering the tab asks; staying on it asks again every half minute. */
  private static final int ASK_TICKS = 20 * 30;

  public NotificationsScreen(Screen parent) {
    super(Lang.text("capesmod.notifications.title"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    // What is already known shows first, before asking again.
    show();
    addRenderableWidget(
        Button.builder(Component.literal("<"), b -> onClose()).bounds(MARGIN, 8, 20, 20).build());
    ask();
  }

  @Override
  public void tick() {
    super.tick();
    // At 20 ticks a second, 600 ticks come to about 30 seconds; the pre-increment fires on the
    // 600th tick after a reset.
    if (++sinceAsked >= ASK_TICKS) {
      ask();
    }
  }

  private void ask() {
    sinceAsked = 0;
    Submissions.check(
        open -> {
          // A count of zero leaves the current list as it is, so entries are not marked seen again
          // for nothing.
          if (open > 0) {
            show();
          }
        });
  }

  private void show() {
    entries = Submissions.all();
    // Having the tab open counts as reading it.
    Submissions.markAllSeen();
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTick) {
    ChristmasGui.backdrop(context, width, height);
    ChristmasGui.title(context, font, title, width / 2, 13, TEXT_WHITE);

    if (entries.isEmpty()) {
      context.centeredText(font, Lang.text("capesmod.notifications.empty"), width / 2, 60, TEXT_GRAY);
      super.extractRenderState(context, mouseX, mouseY, partialTick);
      return;
    }

    int x = MARGIN;
    int y = 40;
    for (Submissions.Entry entry : entries) {
      // The loop stops once a row's bottom would pass 12 pixels above the window's bottom; later
      // entries are not drawn.
      if (y + ROW_H > height - 12) {
        break;
      }
      int cx = x;
      // Pending entries get no icon, but the text below is still shifted by ROW_H so all rows line
      // up.
      if (!entry.pending()) {
        context.blit(
            RenderPipelines.GUI_TEXTURED,
            "approved".equals(entry.state()) ? ACCEPTED : REJECTED,
            cx,
            y,
            0.0F,
            0.0F,
            ICON,
            ICON,
            ICON,
            ICON);
      }
      cx += ROW_H;

      String what =
          switch (entry.state()) {
            case "approved" -> Lang.raw("capesmod.notifications.approved", entry.title());
            case "rejected" -> Lang.raw("capesmod.notifications.rejected", entry.title());
            case "blacklisted" -> Lang.raw("capesmod.notifications.blacklisted", entry.title());
            case "removed" -> Lang.raw("capesmod.notifications.removed", entry.title());
            // Any state not named above is worded as pending.
            default -> Lang.raw("capesmod.notifications.pending", entry.title());
          };
      context.text(font, Component.literal(what), cx, y + 1, TEXT_WHITE, false);

      // Epoch milliseconds: the time it was offered while pending, otherwise the time of the
      // decision.
      long when = entry.pending() ? entry.offeredAt() : entry.decidedAt();
      StringBuilder line = new StringBuilder(WHEN.format(Instant.ofEpochMilli(when)));
      // The decider and the reason are each appended only when present, separated by a spaced
      // dash.
      if (!entry.by().isEmpty()) {
        line.append("  -  ").append(Lang.raw("capesmod.card.by", entry.by()));
      }
      if (!entry.reason().isEmpty()) {
        line.append("  -  ").append(entry.reason());
      }
      context.text(font, Component.literal(line.toString()), cx, y + 12, TEXT_GRAY, false);

      y += ROW_H;
    }

    super.extractRenderState(context, mouseX, mouseY, partialTick);
  }

  @Override
  public void onClose() {
    minecraft.setScreenAndShow(parent);
  }
}
