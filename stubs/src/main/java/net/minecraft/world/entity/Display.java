package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's Display entities: text shown in the world with a transformation. */
public abstract class Display extends Entity {
    @Nullable private RenderState renderState;

    protected Display(EntityType type, Level level) {
        super(type, level);
    }

    @Nullable
    public RenderState renderState() {
        return renderState;
    }

    /**
     * Here the render state is only what a caller sets, while the game builds it from the entity's
     * synced data as that data updates.
     */
    public void setRenderState(@Nullable RenderState renderState) {
        this.renderState = renderState;
    }

    /** A value that moves between two ticks. */
    @FunctionalInterface
    public interface GenericInterpolator<T> {
        T get(float progress);
    }

    @FunctionalInterface
    public interface IntInterpolator {
        int get(float progress);
    }

    public record RenderState(GenericInterpolator<Transformation> transformation) {
    }

    /** A display showing lines of text. */
    public static class TextDisplay extends Display {
        @Nullable private TextRenderState textRenderState;

        public TextDisplay(Level level) {
            super(EntityType.TEXT_DISPLAY, level);
        }

        @Nullable
        public TextRenderState textRenderState() {
            return textRenderState;
        }

        public void setTextRenderState(@Nullable TextRenderState state) {
            this.textRenderState = state;
        }

        public record TextRenderState(Component text, int lineWidth, IntInterpolator textOpacity, int backgroundColor) {
        }
    }
}
