package me.zalvivo.capesmod.gui.classic;

import java.util.ArrayList;
import java.util.List;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.Icons;
import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.GalleryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Picks the badge the player wears, from a paged grid of marks.
 */
public class BadgeScreen extends Screen {
  private static final int TEXT_WHITE = 0xFFFFFFFF, TEXT_GRAY = 0xFFAAAAAA;

  /**
   * Each cell takes 26 pixels: a 24-pixel cell plus a 2-pixel gap.
   */
  private static final int CELL = 24, GAP = 2, GRID_TOP = 56;
  /** Margin for the paging buttons top-right, and the grid inset. */
  private static final int MARGIN = 20;
  private final Screen parent;
  /** Badge ids on offer; "" clears whatever is worn. */
  private final List<String> badges = new ArrayList<>();
  private final List<Button> cells = new ArrayList<>();
  private int columns = 1, rows = 1, page;

  /**
   * Null until wearable() first runs. After that it is never worked out again while the class is
   * loaded.
   */
  private static List<String> available;

  /**
   * Only the hearts whose texture this Minecraft has, asked of
   * {@link Flair#heartTexture}; worked out once and kept.
   */
  private static List<String> wearable() {
    if (available == null) {
      var works = new ArrayList<String>();
      var gone = new ArrayList<String>();
      for (String heart : Flair.HEARTS) {
        if (Minecraft.getInstance().getResourceManager()
            .getResource(Flair.heartTexture(heart)).isPresent()) {
          works.add(heart);
        } else {
          gone.add(heart);
        }
      }
      // Name the hearts left out, once.
      if (!gone.isEmpty()) CapesLog.info("Hearts this version does not have, left out of the picker: {}", gone);
      // An unmodifiable copy, so callers cannot change the cached list.
      available = List.copyOf(works);
    }
    return available;
  }

  public BadgeScreen(Screen parent) {
    super(Lang.text("capesmod.badge.title"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    fill();
    // The roster may not be in yet; fill again once it arrives.
    if (!GalleryClient.loaded()) {
      GalleryClient.refresh(false, () -> {
        // The roster can arrive after this screen has closed. Only refill if it is still the one
        // on show.
        if (minecraft != null && minecraft.gui.screen() == this) {
          fill();
          rebuild();
        }
      });
    }
    addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
        .bounds(MARGIN, 8, 20, 20).build());
    addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1))
        .bounds(this.width - MARGIN - 18 - 26, 8, 20, 20).build());
    addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1))
        .bounds(this.width - MARGIN - 20, 8, 20, 20).build());
    // Fit to whatever the window will afford, but never below one heart wide.
    columns = Math.max(1, (this.width - MARGIN * 2 + GAP) / (CELL + GAP));
    // The 30 at the bottom is kept free. A 240-high window gives (154 + 2) / 26 = 6 rows.
    rows = Math.max(1, (this.height - GRID_TOP - 30 + GAP) / (CELL + GAP));
    // A resize can shrink the pages, so the current page is pulled back into range.
    page = Mth.clamp(page, 0, pages() - 1);
    rebuild();
  }

  private void fill() {
    badges.clear();
    // The empty entry clears the badge; always first.
    badges.add("");
    // The crown is offered only to the gallery's owner.
    if (GalleryClient.owns(minecraft.getUser().getName())) badges.add("crown");
    // Then the player's own tags, then the hearts this jar can draw.
    badges.addAll(Flair.ownTags());
    badges.addAll(wearable());
  }

  private int perPage() {
    return columns * rows;
  }

  private int pages() {
    // This is ceiling division: 80 badges at 78 per page make 2 pages. There is always at least
    // one page.
    return Math.max(1, (badges.size() + perPage() - 1) / perPage());
  }

  private void turn(int delta) {
    page = Mth.clamp(page + delta, 0, pages() - 1);
    rebuild();
  }

  private void rebuild() {
    // Old cells are removed first, or each rebuild would pile new buttons on top of the old ones.
    for (Button cell : cells) removeWidget(cell);
    cells.clear();
    // The width counts no gap after the last column; left centres the grid on that width.
    int graphWidth = columns * (CELL + GAP) - GAP;
    int left = (this.width - graphWidth) / 2;
    int first = page * perPage();
    for (int i = first; i < Math.min(badges.size(), first + perPage()); i++) {
      int index = i - first;
      int x = left + (index % columns) * (CELL + GAP);
      int y = GRID_TOP + (index / columns) * (CELL + GAP);
      String badge = badges.get(i);
      var cell = Button.builder(Component.literal(badge.isEmpty() ? "-" : ""), b -> {
        CapesConfig.setBadge(badge);
        rebuild();
      }).bounds(x, y, CELL, CELL).build();
      cells.add(addRenderableWidget(cell));
    }
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    ChristmasGui.backdrop(g, this.width, this.height);
    super.extractRenderState(g, mouseX, mouseY, partialTick);
    ChristmasGui.title(g, this.font, this.title, this.width / 2, 13, TEXT_WHITE);
    g.centeredText(this.font, Lang.text("capesmod.badge.help"), this.width / 2, 30, TEXT_GRAY);
    // The label is right-aligned to end at width-68, 4 pixels left of the back arrow.
    g.text(this.font, Lang.text("capesmod.page", page + 1, pages()),
        this.width - MARGIN - 48 - this.font.width(Lang.raw("capesmod.page", page + 1, pages())), 14, TEXT_GRAY, false);

    String worn = CapesConfig.getBadge();
    int first = page * perPage();
    for (int i = 0; i < cells.size(); i++) {
      Button cell = cells.get(i);
      // Cell i shows badge first+i, the same mapping rebuild() used. So badges must not change
      // without a rebuild() after it.
      String id = badges.get(first + i);
      // The empty entry shows its "-" label; every other cell draws its icon.
      if (!id.isEmpty()) Icons.badge(g, id, cell.getX() + 7, cell.getY() + 7);
      // Worn: a line around the cell.
      if (id.equals(worn)) outline(g, cell);
    }
  }

  private void outline(GuiGraphicsExtractor g, Button cell) {
    // The outline is 1 pixel outside the cell (26 square), drawn as four 1-pixel strips: top,
    // bottom, left, right.
    int x = cell.getX() - 1, y = cell.getY() - 1, size = CELL + 2, c = 0xFFFFD700;
    g.fill(x, y, x + size, y + 1, c);
    g.fill(x, y + size - 1, x + size, y + size, c);
    g.fill(x, y, x + 1, y + size, c);
    g.fill(x + size - 1, y, x + size, y + size, c);
  }

  @Override
  public void onClose() {
    Minecraft.getInstance().setScreenAndShow(parent);
  }
}
