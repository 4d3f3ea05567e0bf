/*
 * Translates mouse input for framed screens into the screen's content coordinates. Each wrap
 * around a Screen mouse callback passes unframed screens through untouched. For framed screens it
 * asks capesmod$box for the content origin, subtracts that origin from the pointer position and
 * forwards the shifted values; every wrap except mouseMoved does this with Ui.active set to true.
 * Clicks first go to Frame.click, which can consume them before the screen sees them. The box
 * lookup narrows Frame, and RETURN injections on the three handler methods widen it again.
 */
package me.zalvivo.capesmod.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseFrameMixin {
    /**
     * Narrows Frame for the current screen and returns the content box for the GUI-scaled window
     * size, whose elements 0 and 1 serve as the x and y origin. For example, an origin of (40, 20)
     * turns a click at (100, 50) into (60, 30).
     */
    private static int[] capesmod$box() {
        Minecraft client = Minecraft.getInstance();
        Frame.narrow(client.gui.screen());
        return Frame.content(client.getWindow().getGuiScaledWidth(),
                client.getWindow().getGuiScaledHeight());
    }

    @WrapOperation(
            method = "onButton",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;mouseClicked(Lnet/minecraft/client/input/MouseButtonEvent;Z)Z"
            ),
            require = 0
    )
    private boolean capesmod$clicked(Screen screen,
                                      MouseButtonEvent event,
                                      boolean doubleClick,
                                      Operation<Boolean> vanilla) {
        if (!Frame.framed(screen)) {
            return vanilla.call(screen, event, doubleClick);
        }
        // Ui.active is cleared in finally, so an exception from Frame.click or the screen cannot
        // leave it set.
        Ui.active(true);
        try {
            // A consumed click returns true without reaching the screen, and capesmod$box is not
            // called, so Frame is not narrowed on this path.
            if (Frame.click(screen, event.x(), event.y())) {
                return true;
            }
            // A new event carries the shifted coordinates with the original button info, and the
            // double-click flag passes through unchanged.
            int[] box = capesmod$box();
            return vanilla.call(screen,
                    new MouseButtonEvent(event.x() - box[0], event.y() - box[1], event.buttonInfo()),
                    doubleClick);
        } finally {
            Ui.active(false);
        }
    }

    @WrapOperation(
            method = "onButton",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;mouseReleased(Lnet/minecraft/client/input/MouseButtonEvent;)Z"
            ),
            require = 0
    )
    private boolean capesmod$released(Screen screen,
                                       MouseButtonEvent event,
                                       Operation<Boolean> vanilla) {
        // Releases skip Frame.click, so a framed screen always receives them, shifted by the
        // content origin.
        if (!Frame.framed(screen)) {
            return vanilla.call(screen, event);
        }
        int[] box = capesmod$box();
        Ui.active(true);
        try {
            return vanilla.call(screen,
                    new MouseButtonEvent(event.x() - box[0], event.y() - box[1], event.buttonInfo()));
        } finally {
            Ui.active(false);
        }
    }

    @WrapOperation(
            method = "handleAccumulatedMovement",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;mouseDragged(Lnet/minecraft/client/input/MouseButtonEvent;DD)Z"
            ),
            require = 0
    )
    private boolean capesmod$dragged(Screen screen,
                                      MouseButtonEvent event,
                                      double deltaX,
                                      double deltaY,
                                      Operation<Boolean> vanilla) {
        if (!Frame.framed(screen)) {
            return vanilla.call(screen, event, deltaX, deltaY);
        }
        // Only the pointer position is shifted, and the drag deltas are forwarded unchanged
        // because they are relative movement.
        int[] box = capesmod$box();
        Ui.active(true);
        try {
            return vanilla.call(screen,
                    new MouseButtonEvent(event.x() - box[0], event.y() - box[1], event.buttonInfo()),
                    deltaX, deltaY);
        } finally {
            Ui.active(false);
        }
    }

    @WrapOperation(
            method = "onScroll",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;mouseScrolled(DDDD)Z"
            ),
            require = 0
    )
    private boolean capesmod$scrolled(Screen screen,
                                       double mouseX,
                                       double mouseY,
                                       double x,
                                       double y,
                                       Operation<Boolean> vanilla) {
        if (!Frame.framed(screen)) {
            return vanilla.call(screen, mouseX, mouseY, x, y);
        }
        int[] box = capesmod$box();
        Ui.active(true);
        try {
            // Scroll amounts x and y pass as they are, and only mouseX and mouseY move into
            // content coordinates.
            return vanilla.call(screen, mouseX - box[0], mouseY - box[1], x, y);
        } finally {
            Ui.active(false);
        }
    }

    @WrapOperation(
            method = "handleAccumulatedMovement",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;mouseMoved(DD)V"
            ),
            require = 0
    )
    private void capesmod$moved(Screen screen,
                                 double mouseX,
                                 double mouseY,
                                 Operation<Void> vanilla) {
        if (!Frame.framed(screen)) {
            vanilla.call(screen, mouseX, mouseY);
            return;
        }
        int[] box = capesmod$box();
        // Movement is forwarded without setting Ui.active, unlike the other four wraps.
        vanilla.call(screen, mouseX - box[0], mouseY - box[1]);
    }

    /**
     * Restores Frame's wide state once onButton returns, undoing any narrowing by capesmod$box.
     * The scroll and movement handlers below do the same.
     */
    @Inject(method = "onButton", at = @At("RETURN"), require = 0)
    private void capesmod$afterButton(CallbackInfo ci) {
        Frame.wide(Minecraft.getInstance().gui.screen());
    }

    @Inject(method = "onScroll", at = @At("RETURN"), require = 0)
    private void capesmod$afterScroll(CallbackInfo ci) {
        Frame.wide(Minecraft.getInstance().gui.screen());
    }

    @Inject(method = "handleAccumulatedMovement", at = @At("RETURN"), require = 0)
    private void capesmod$afterMove(CallbackInfo ci) {
        Frame.wide(Minecraft.getInstance().gui.screen());
    }
}
