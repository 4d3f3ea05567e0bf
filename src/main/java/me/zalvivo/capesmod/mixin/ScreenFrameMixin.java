package me.zalvivo.capesmod.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a framed screen inside the window frame: the content is laid out and drawn in the
 * frame's content area, and the frame draws its chrome around it.
 */
@Mixin(Screen.class)
public abstract class ScreenFrameMixin {
    private static int capesmod$fullWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    private static int capesmod$fullHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * True only while the decorated content pass in capesmod$inBox runs its paint step, and reset
     * in a finally there. It is static, so it is shared by every screen.
     */
    private static boolean capesmod$drawing;

    /**
     * The game dims the world under a screen before drawing it. Lay the screen out over the
     * whole window for that pass, so the dim covers the window rather than only the content.
     */
    @WrapOperation(
            method = "extractRenderStateWithTooltipAndSubtitles",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;extractBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"),
            require = 0
    )
    private void capesmod$background(Screen self, GuiGraphicsExtractor graphics,
                                     int mouseX, int mouseY, float partialTick,
                                     Operation<Void> backdrop) {
        // Unframed screens are handled inside capesmod$wholeBackground, which then runs the dim
        // unchanged.
        capesmod$wholeBackground(self, graphics, () ->
                backdrop.call(self, graphics, mouseX, mouseY, partialTick));
    }

    /**
     * Draw the content inside the frame: shift it into the content area and pass the mouse
     * position relative to that area.
     */
    @WrapOperation(
            method = "extractRenderStateWithTooltipAndSubtitles",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"),
            require = 0
    )
    private void capesmod$draw(Screen self, GuiGraphicsExtractor graphics, int mouseX,
                               int mouseY, float partialTick, Operation<Void> render) {
        // Unframed screens draw unchanged, with the original mouse position.
        if (!Frame.framed(self)) {
            render.call(self, graphics, mouseX, mouseY, partialTick);
            return;
        }

        // box[0] and box[1] are the content area's origin. With the origin at (40, 20) and the
        // mouse at (100, 50), the content sees (60, 30).
        int[] box = capesmod$box(graphics);

        // The frame and its decoration are drawn inside capesmod$inBox.
        capesmod$inBox(self, graphics, mouseX, mouseY, true, () ->
                render.call(self, graphics, mouseX - box[0], mouseY - box[1], partialTick));
    }

    /**
     * The tooltip pass is deferred to the end of the frame, so it needs the same shift as
     * the content.
     */
    @WrapOperation(
            method = "extractRenderStateWithTooltipAndSubtitles",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;extractDeferredElements(IIF)V"),
            require = 0
    )
    private void capesmod$deferred(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick, Operation<Void> flush) {
        // The wrapped call's receiver is the graphics, so the screen comes from the mixin's own
        // instance.
        Screen target = (Screen) (Object) this;
        if (!Frame.framed(target)) {
            flush.call(graphics, mouseX, mouseY, partialTick);
            return;
        }

        int[] box = capesmod$box(graphics);

        // Not decorated: the screen is not narrowed, no frame is drawn, and capesmod$drawing stays
        // false.
        capesmod$inBox(target, graphics, mouseX, mouseY, false, () ->
                flush.call(graphics, mouseX - box[0], mouseY - box[1], partialTick));
    }

    /**
     * Remove the "<" back button in the top-left corner. It is not only hidden but
     * deactivated, so it neither draws nor takes a click. Called after the interface rebuild,
     * where all of a screen's widgets exist.
     */
    private static void capesmod$noBackButton(Screen self) {
        if (!Frame.framed(self)) {
            return;
        }

        // The button is matched by its label and its place near the top-left. Any other widget, or
        // a "<" button further in, is left alone.
        for (Object child : self.children()) {
            if (child instanceof Button button
                    && button.getX() <= 30
                    && button.getY() <= 16
                    && "<".equals(button.getMessage().getString())) {
                // Both flags are cleared, so the button is neither drawn nor clicked.
                button.visible = false;
                button.active = false;
            }
        }
    }

    /** The content area for a frame's extract. */
    private static int[] capesmod$box(GuiGraphicsExtractor graphics) {
        // The area comes from the gui size of the graphics. All passes of one frame therefore get
        // the same box while that size holds.
        return Frame.content(graphics.guiWidth(), graphics.guiHeight());
    }

    /**
     * Run {@code scene} with the screen sized to the whole window, then restore its size.
     */
    private static void capesmod$wholeBackground(Screen target, GuiGraphicsExtractor graphics,
                                                 Runnable scene) {
        if (!Frame.framed(target)) {
            scene.run();
            return;
        }

        // The saved size is put back in the finally, so a failing background pass still leaves the
        // screen at its prior size.
        int wasWidth = target.width;
        int wasHeight = target.height;

        target.width = graphics.guiWidth();
        target.height = graphics.guiHeight();

        try {
            scene.run();
        } finally {
            target.width = wasWidth;
            target.height = wasHeight;
        }
    }

    /**
     * Rebuild an interface at the size it actually draws at, so the widgets are placed and
     * hit where the content area puts them.
     */
    @WrapOperation(
            method = "*",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;init()V"),
            require = 0
    )
    private void capesmod$layOut(Screen self, Operation<Void> build) {
        // method = "*" wraps every Screen method that calls init(), so each rebuild path is laid
        // out at the content size.
        if (!Frame.framed(self)) {
            build.call(self);
            return;
        }

        int wasWidth = self.width;
        int wasHeight = self.height;
        // The previous value is saved and put back, not cleared, so a rebuild started during a
        // pass leaves that pass's state intact.
        boolean wasActive = Ui.active();

        // Must come before build.call, so init() places widgets against the content size.
        Frame.narrow(self);
        Ui.active(true);

        try {
            build.call(self);
            // Runs after init() and while still narrowed, when all widgets exist.
            capesmod$noBackButton(self);
        } finally {
            Ui.active(wasActive);
            // The size is restored to what it was before narrowing, even when init() throws.
            self.width = wasWidth;
            self.height = wasHeight;
        }
    }

    /**
     * During the framed content pass, let the base screen render with the window width,
     * then put the content size back.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), require = 0)
    private void capesmod$wideForOthers(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                        float partialTick, CallbackInfo callback) {
        // A subclass that calls super reaches this HEAD mid-draw. The base method then runs at
        // Frame.wide size, and the RETURN hook narrows again for the rest of the subclass draw.
        if (capesmod$drawing) {
            Frame.wide((Screen) (Object) this);
        }
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"), require = 0)
    private void capesmod$narrowAgain(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                      float partialTick, CallbackInfo callback) {
        if (capesmod$drawing) {
            Frame.narrow((Screen) (Object) this);
        }
    }

    /**
     * Draw one layer of the screen shifted into the content area. {@code decorated} lays the
     * screen out at the content size, draws the frame and its decoration, and puts the window
     * width back afterwards.
     */
    private static void capesmod$inBox(Screen target, GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                       boolean decorated, Runnable paint) {
        // Computed from the gui size before any narrowing, matching the offset the callers
        // subtracted from the mouse.
        int[] box = capesmod$box(graphics);

        // Only the decorated pass changes the screen's size.
        if (decorated) {
            // Narrowed before Frame.draw and the paint, so both see the content size. Undone by
            // Frame.wide in the outer finally.
            Frame.narrow(target);
        }
        // Set false in the finally below. TooltipFrameMixin places tooltips by pointer only inside
        // these passes.
        Ui.active(true);

        try {
            if (decorated) {
                Frame.draw(graphics, target, mouseX, mouseY);
            }

            // Push and pop are paired in a finally, so the shift never leaks into later drawing,
            // even on a throw.
            graphics.pose().pushMatrix();
            // Shift into the content area, raised by the frame's enter offset.
            graphics.pose().translate(box[0], box[1] + Frame.enter(target));
            capesmod$drawing = decorated;
            try {
                paint.run();
            } finally {
                capesmod$drawing = false;
                graphics.pose().popMatrix();
            }
            // Drawn after the pop, so the decoration is in window coordinates and lies over the
            // content.
            if (decorated) {
                Frame.decorate(graphics);
            }
        } finally {
            Ui.active(false);
            if (decorated) {
                Frame.wide(target);
            }
        }
    }
}
