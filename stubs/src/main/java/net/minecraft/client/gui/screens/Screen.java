package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the game's Screen: a titled page of widgets. Init places them, each frame extracts
 * the background, the screen and the deferred elements, input goes to the children. Fabric API's
 * per-screen events live here, as Fabric keeps them on the screen.
 */
public abstract class Screen implements ContainerEventHandler {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    @Nullable private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;
    private final Event<ScreenEvents.BeforeExtract> beforeExtract = ScreenEvents.newBeforeExtract();
    private final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = ScreenMouseEvents.newAllowMouseClick();

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    /** Shows the screen at a size: the first time it builds its widgets, later it rebuilds them. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        if (!initialized) {
            clearWidgets();
            init();
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    public void tick() {
    }

    public void added() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onFilesDrop(List<Path> paths) {
    }

    /** One frame: background, the screen itself, then what was deferred (tooltips). */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractBackground(graphics, mouseX, mouseY, partialTick);
        beforeExtract.invoker().beforeExtract(this, graphics, mouseX, mouseY, partialTick);
        this.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.extractDeferredElements(mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Fills one flat translucent colour; the game's Screen draws the menu panorama or a
        // blurred, darkened world instead.
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Escape is handled here; the game's Screen also moves focus with Tab and the arrow
        // keys, which this stub does not.
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return ContainerEventHandler.super.keyPressed(event);
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected void removeWidget(GuiEventListener widget) {
        children.remove(widget);
        renderables.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** The widgets drawn, in order (what the host lists). */
    public List<AbstractWidget> renderables() {
        return renderables;
    }

    @Nullable
    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** Fabric API keeps its per-screen events on the screen. */
    public Event<ScreenEvents.BeforeExtract> fabricBeforeExtract() {
        return beforeExtract;
    }

    public Event<ScreenMouseEvents.AllowMouseClick> fabricAllowMouseClick() {
        return allowMouseClick;
    }

    /** Fabric API's view of the widgets: adding one adds it to the screen. */
    public List<AbstractWidget> fabricWidgets() {
        return new AbstractList<>() {
            @Override
            public AbstractWidget get(int index) {
                return renderables.get(index);
            }

            @Override
            public int size() {
                return renderables.size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                renderables.add(index, widget);
                children.add(widget);
            }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget widget = renderables.remove(index);
                children.remove(widget);
                return widget;
            }
        };
    }
}
