package me.zalvivo.capesmod.gui.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import me.zalvivo.capesmod.Lang;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * one page switcher for every screen, an arrow on each side and numbered
 * links inside a reach of the current page
 */
public final class Pager {

    /**
     * each button is 18 px square with 7 px between buttons
     */
    public static final int SIZE = 18;
    private static final int GAP = 7;

    /**
     * build clears and refills this same list, so a list returned earlier changes with each build
     */
    private final List<Button> buttons = new ArrayList<>();
    private Button back;
    private Button next;

    /**
     * the buttons to add for a page, centered on centerX, the back arrow
     * active when there is a page behind and the next arrow when there is one ahead
     */
    public List<Button> build(int page, int total, int centerX, int y, IntConsumer select) {
        buttons.clear();
        // with a single page there are no buttons, and the null arrows make drawArrows draw
        // nothing
        if (total <= 1) {
            back = null;
            next = null;
            return buttons;
        }
        // at most 5 numbered links, the current page centered where it can be. page index 7 of 10
        // shows 6 to 10, and 5 links plus the two arrows are 7 * 18 + 6 * 7 = 168 px wide
        int from = Math.max(0, Math.min(page - 2, total - 5));
        int to = Math.min(total, from + 5);
        int count = to - from + 2;
        int width = count * SIZE + (count - 1) * GAP;
        int x = centerX - width / 2;
        // the target is clamped, and the arrow is inactive on the first page
        back = Button.builder(Component.empty(), b -> select.accept(Math.max(0, page - 1)))
                .bounds(x, y, SIZE, SIZE).tooltip(Tooltip.create(Lang.text("capesmod.ui.page.back"))).build();
        back.active = page > 0;
        buttons.add(back);
        x += SIZE + GAP;
        for (int p = from; p < to; p++) {
            final int target = p;
            Button b = Button.builder(Component.literal(String.valueOf(p + 1)),
                    btn -> select.accept(target)).bounds(x, y, SIZE, SIZE).build();
            Ui.select(b, p == page);
            buttons.add(b);
            x += SIZE + GAP;
        }
        next = Button.builder(Component.empty(),
                b -> select.accept(Math.min(total - 1, page + 1)))
                .bounds(x, y, SIZE, SIZE).tooltip(Tooltip.create(Lang.text("capesmod.ui.page.next"))).build();
        // inactive on the last page
        next.active = page < total - 1;
        buttons.add(next);
        return buttons;
    }

    public List<Button> buttons() {
        return buttons;
    }

    /** arrows drawn over the empty arrow buttons */
    public void drawArrows(GuiGraphicsExtractor graphics) {
        if (back != null && back.visible) {
            Ui.icon(graphics, "left", back.getX() + 5, back.getY() + 5, 8,
                    back.active ? Ui.INK : Ui.MUTE);
        }
        if (next != null && next.visible) {
            Ui.icon(graphics, "right", next.getX() + 5, next.getY() + 5, 8,
                    next.active ? Ui.INK : Ui.MUTE);
        }
    }
}
