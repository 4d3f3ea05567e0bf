package me.zalvivo.capesmod.gui;

import java.util.ArrayList;
import java.util.List;

import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.CapeSyncHttp;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/**
 * The release notes, one heading per release. Only releases at or below the
 * running build that have notes are shown.
 */
public class ChangelogScreen extends Screen {
    /**
     * Newest first. Each release's notes live under the
     * {@code capesmod.changelog.<version>} key; releases without notes are skipped.
     */
    private static final List<String> RELEASES = List.of(
            "2.0.0", "1.1.5", "1.1.4", "1.1.3", "1.1.2", "1.1.1", "1.1.0", "1.0.9.4",
            "1.0.9.3", "1.0.9.2", "1.0.9.1", "1.0.9");

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GOLD = 0xFFFFAA00;

    private static final int MARGIN = 20;
    private static final int TOP = 40;
    private static final int LINE_H = 11;
    /** Extra space between the points inside a release. */
    private static final int POINT_GAP = 5;
    private static final int SECTION_GAP = 14;
    /** Bullet glyph + the hanging indent under it. */
    private static final int INDENT = 10;
    /** Notes read best at a comfortable measure, however wide the screen is. */
    private static final int MAX_W = 360;

    /**
     * x is the indent and y is the offset from the top of the content. bullet is set only on a
     * point's first wrapped row.
     */
    private record Line(String text, int x, int y, int color, boolean bullet) {}

    private final Screen parent;
    private final List<Line> lines = new ArrayList<>();
    private int contentH;
    private int scroll;
    private boolean dragging;

    public ChangelogScreen(Screen parent) {
        super(Lang.text("capesmod.changelog.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
                .bounds(MARGIN, 8, 20, 20).build());
        layout();
    }

    private int textW() {
        return Math.min(MAX_W, width - MARGIN * 2);
    }

    /**
     * The releases to show: those at or below the running version that have
     * notes, in the order they are listed.
     */
    private static List<String> shown() {
        List<String> releases = new ArrayList<>();
        for (String release : RELEASES) {
            // A release newer than the running build is never shown.
            if (CapeSyncHttp.compareBuilds(release, CapesModClient.VERSION) <= 0
                    && !notes(release).isEmpty()) {
                releases.add(release);
            }
        }
        return releases;
    }

    /** A release's stored body, trimmed — or "" when it has no translation. */
    private static String notes(String release) {
        String key = "capesmod.changelog." + release;
        String body = Lang.raw(key);
        // Lang.raw gives back the key itself when no translation exists, and that case counts as
        // no notes.
        return body.equals(key) ? "" : body.strip();
    }

    /**
     * The whole log, wrapped to the measure — once, here, instead of on every
     * frame. Each non-blank line is a point, spaced apart from the one before;
     * a line starting with "- " becomes a bullet.
     */
    private void layout() {
        lines.clear();
        List<String> releases = shown();
        int y = 0;
        if (releases.isEmpty()) {
            // Nothing to show for this build.
            lines.add(new Line(Lang.raw("capesmod.changelog.none"), 0, 0, TEXT_GRAY, false));
            // The message takes up one line, so contentH covers it.
            y = LINE_H;
        }
        for (String release : releases) {
            // A section gap goes before every heading except the first.
            if (y > 0) y += SECTION_GAP;
            lines.add(new Line(Lang.raw("capesmod.changelog.version", release), 0, y, TEXT_GOLD, false));
            // The heading advances SECTION_GAP (14) rather than LINE_H, leaving room beneath it.
            y += SECTION_GAP;
            boolean first = true;
            for (String raw : notes(release).split("\n")) {
                String body = raw.strip();
                if (body.isEmpty()) continue;
                boolean bullet = body.startsWith("- ");
                if (bullet) body = body.substring(2).strip();
                // Space between points, but not before the first.
                if (!first) y += POINT_GAP;
                first = false;
                int indent = bullet ? INDENT : 0;
                List<FormattedText> rows = font.splitIgnoringLanguage(
                        Component.literal(body), textW() - indent);
                for (int j = 0; j < rows.size(); j++) {
                    lines.add(new Line(rows.get(j).getString(), indent, y,
                            bullet ? TEXT_WHITE : TEXT_GRAY, bullet && j == 0));
                    y += LINE_H;
                }
            }
        }
        contentH = y;
        // A relayout after a resize can shrink the content, so the scroll is pulled back into
        // range.
        scroll = Math.min(scroll, maxScroll());
    }

    private int viewH() {
        return height - TOP - 12;
    }

    private int maxScroll() {
        return Math.max(0, contentH - viewH());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Two lines per notch of the wheel.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(sy * LINE_H * 2)));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(graphics, width, height);

        ChristmasGui.title(graphics, font, title, width / 2, 13, TEXT_WHITE);

        int x0 = (width - textW()) / 2;
        int bottom = TOP + viewH();
        for (Line line : lines) {
            int y = TOP - scroll + line.y();
            // A line that is even partly outside the view is skipped whole.
            if (y < TOP || y + LINE_H > bottom) continue; // clipped, not drawn off-panel
            // A small square marks a bullet's first line.
            if (line.bullet()) {
                graphics.fill(x0 + 2, y + 3, x0 + 5, y + 6, TEXT_GOLD);
            }
            graphics.text(font, Component.literal(line.text()),
                    x0 + line.x(), y, line.color(), false);
        }

        if (maxScroll() > 0) {
            int bx = barX();
            // The thumb is sized by the share of content visible, at least 12 px. For example, a
            // 428 px view over 856 px of content gives a 214 px thumb. maxScroll() > 0 means
            // contentH > 0, so the division is sound.
            int thumbH = Math.max(12, viewH() * viewH() / contentH);
            // The division is sound because this block runs only when maxScroll() > 0.
            int thumbY = TOP + (viewH() - thumbH) * scroll / maxScroll();
            Ui.round(graphics, bx, TOP, 4, viewH(), 2, 0x22ffffff);
            Ui.round(graphics, bx, thumbY, 4, thumbH, 2, dragging ? Ui.ACCENT_BRIGHT : 0xBBffffff);
        }

        Frame.base(this, () -> super.extractRenderState(graphics, mouseX, mouseY, partialTick));
    }

    /**
     * The bar hangs off the text's right edge, not the screen's, so on a wide
     * window it sits next to the lines.
     */
    private int barX() {
        return (width - textW()) / 2 + textW() + 6;
    }

    private boolean onBar(double mx, double my) {
        // The grab zone extends 4 px to each side of the 4 px bar.
        return maxScroll() > 0
                && mx >= barX() - 4 && mx <= barX() + 8
                && my >= TOP && my <= TOP + viewH();
    }

    private void scrollTo(double my) {
        int thumbH = Math.max(12, viewH() * viewH() / contentH);
        // The thumb is centred on the cursor, and the result is clamped to 0..1 before scaling.
        // max(1, ...) avoids dividing by zero when the thumb fills the track.
        double where = (my - TOP - thumbH / 2.0) / Math.max(1, viewH() - thumbH);
        scroll = (int) Math.round(Math.max(0, Math.min(1, where)) * maxScroll());
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        if (onBar(event.x(), event.y())) {
            dragging = true;
            scrollTo(event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double deltaX, double deltaY) {
        if (dragging) {
            scrollTo(event.y());
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        // Any release ends a drag, wherever it happens.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
