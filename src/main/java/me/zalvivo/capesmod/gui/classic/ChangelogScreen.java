/*
 * Builds a scrolling list of release notes for every listed version up to the installed one. The
 * list is rebuilt in init through layout. layout turns each version's language entry into wrapped
 * Line rows with y offsets measured from the top of the content. It also records the total height
 * and pulls scroll back into range. mouseScrolled moves scroll between zero and maxScroll.
 * extractRenderState draws only the rows that fit inside the view band, plus a scroll bar when the
 * content is taller than that band.
 */
package me.zalvivo.capesmod.gui.classic;

import java.util.ArrayList;
import java.util.List;

import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.sync.CapeSyncHttp;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/** A scrolling history of the releases up to and including this install. */
public class ChangelogScreen extends Screen {

  // Newest first; each one is shown only when it has notes in the language file.
  private static final List<String> RELEASES =
      List.of(
          "2.0.0",
          "1.1.5",
          "1.1.4",
          "1.1.3",
          "1.1.2",
          "1.1.1",
          "1.1.0",
          "1.0.9.4",
          "1.0.9.3",
          "1.0.9.2",
          "1.0.9.1",
          "1.0.9");

  /**
   * Colours are ARGB with full alpha; gold is also used for the point markers and the version
   * headings.
   */
  private static final int TEXT_WHITE = 0xFFFFFFFF;
  private static final int TEXT_GRAY = 0xFFAAAAAA;
  private static final int TEXT_GOLD = 0xFFFFAA00;

  private static final int MARGIN = 20;
  private static final int TOP = 40;
  private static final int LINE_H = 11;
  private static final int POINT_GAP = 5;
  private static final int SECTION_GAP = 14;
  private static final int INDENT = 10;
  /**
   * textW takes the smaller of this cap and the window width minus both margins, so a 300-pixel
   * window wraps at 260.
   */
  private static final int MAX_W = 360;

  private final Screen parent;

  /**
   * One already wrapped row; x is the indent from the text column and y is measured from the top
   * of the content, not the screen. marker is true only on the first row of a "- " point, which
   * gets a small gold square.
   */
  private record Line(String text, int x, int y, int color, boolean marker) {}

  private final List<Line> lines = new ArrayList<>();
  private int contentH;
  /**
   * Pixels scrolled past the top of the content, kept between 0 and maxScroll.
   */
  private int scroll;

  public ChangelogScreen(Screen parent) {
    super(Lang.text("capesmod.changelog.title"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    addRenderableWidget(
        Button.builder(Component.literal("<"), b -> onClose()).bounds(MARGIN, 8, 20, 20).build());
    // The layout depends on the font and the window width, so it is built here, where both are
    // known, and not in the constructor.
    layout();
  }

  private int textW() {
    return Math.min(MAX_W, width - MARGIN * 2);
  }

  /** The ones this install has lived through — newest first, exactly as they were written. */
  private static List<String> shown() {
    List<String> out = new ArrayList<>();
    for (String version : RELEASES) {
      // A version is kept when compareBuilds does not rank it above the installed version and its
      // notes are not blank.
      if (CapeSyncHttp.compareBuilds(version, CapesModClient.VERSION) <= 0
          && !notes(version).isEmpty()) {
        out.add(version);
      }
    }
    return out;
  }

  private static String notes(String version) {
    String key = "capesmod.changelog." + version;
    String raw = Lang.raw(key);
    // The translation layer hands back the key itself when there is no such line.
    return raw.equals(key) ? "" : raw.strip();
  }

  private void layout() {
    lines.clear();
    List<String> versions = shown();
    int y = 0;

    if (versions.isEmpty()) {
      // With nothing to show, a single gray line stands in for the list so the screen is not
      // blank.
      lines.add(new Line(Lang.raw("capesmod.changelog.none"), 0, 0, TEXT_GRAY, false));
      y += LINE_H;
    }

    for (String version : versions) {
      if (y > 0) {
        // Every heading after the first is pushed SECTION_GAP below the previous notes. With two
        // one-row sections, the headings sit at 0 and 14+11+14=39.
        y += SECTION_GAP;
      }
      lines.add(new Line(Lang.raw("capesmod.changelog.version", version), 0, y, TEXT_GOLD, false));
      y += SECTION_GAP;

      // Blank lines are skipped; "- " lines become indented points with a marker.
      boolean first = true;
      for (String block : notes(version).split("\n")) {
        block = block.strip();
        if (block.isEmpty()) {
          continue;
        }
        boolean point = block.startsWith("- ");
        if (point) {
          block = block.substring(2).strip();
        }
        if (!first) {
          y += POINT_GAP;
        }
        first = false;

        int indent = point ? INDENT : 0;
        // The wrap width shrinks by the indent, so indented points still end at the same right
        // edge as plain text.
        List<FormattedText> wrapped = font.splitIgnoringLanguage(Component.literal(block), textW() - indent);
        for (int i = 0; i < wrapped.size(); i++) {
          lines.add(
              new Line(
                  wrapped.get(i).getString(),
                  indent,
                  y,
                  point ? TEXT_WHITE : TEXT_GRAY,
                  point && i == 0));
          y += LINE_H;
        }
      }
    }

    // Measured, not printed — when the whole thing fits, there is nothing to scroll to.
    contentH = y;
    // After a resize the content can be shorter than before, so an old scroll offset could point
    // past the end.
    scroll = Math.min(scroll, maxScroll());
  }

  private int viewH() {
    // The view runs from TOP down to 12 pixels above the bottom, so a 240-high window gives 188.
    return height - TOP - 12;
  }

  private int maxScroll() {
    return Math.max(0, contentH - viewH());
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double sx, double sy) {
    // A positive sy lowers scroll, moving the content back toward the top. One notch of 1.0 moves
    // 22 pixels, and the result is clamped to the range.
    scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(sy * LINE_H * 2)));
    return true;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTick) {
    ChristmasGui.backdrop(context, width, height);
    ChristmasGui.title(context, font, title, width / 2, 13, TEXT_WHITE);

    int x0 = (width - textW()) / 2;
    int top = TOP;
    int bottom = TOP + viewH();

    for (Line line : lines) {
      int y = TOP - scroll + line.y();
      // Rows that would cross either edge of the view are skipped whole rather than clipped.
      if (y < top || y + LINE_H > bottom) {
        continue;
      }
      if (line.marker()) {
        context.fill(x0 + 2, y + 3, x0 + 5, y + 6, TEXT_GOLD);
      }
      context.text(font, Component.literal(line.text()), x0 + line.x(), y, line.color(), false);
    }

    // The bar exists only when there is something to find by scrolling.
    if (maxScroll() > 0) {
      int bx = x0 + textW() + 6;
      // The thumb's length is the visible share of the track, with a minimum of 12. A 188 view
      // over 376 of content gives 94.
      int thumbH = Math.max(12, viewH() * viewH() / contentH);
      // The thumb slides over the track length left after the thumb, in proportion to scroll. With
      // a 94 thumb and scroll at half of maxScroll, it starts 47 below TOP.
      int thumbY = TOP + (viewH() - thumbH) * scroll / maxScroll();
      context.fill(bx, TOP, bx + 2, bottom, 0x33FFFFFF);
      context.fill(bx, thumbY, bx + 2, thumbY + thumbH, 0xAAFFFFFF);
    }

    super.extractRenderState(context, mouseX, mouseY, partialTick);
  }

  @Override
  public void onClose() {
    minecraft.setScreenAndShow(parent);
  }
}
