package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's DynamicTexture: a texture made from pixels in memory; upload counts. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    @Nullable private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        upload();
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    /** The uploaded texture; null once closed. */
    @Nullable
    public Object getTexture() {
        return pixels == null ? null : this;
    }

    /**
     * Here an upload only counts calls while pixels are held; the game copies the pixels to a GPU
     * texture.
     */
    public void upload() {
        if (pixels != null) uploads++;
    }

    public int uploads() {
        return uploads;
    }

    public String label() {
        return label.get();
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
