package me.zalvivo.capesmod.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;

/**
 * The meshes HeadWearLayer draws: plain boxes in the head's frame. Sizes are in pixels, 16 to a
 * block, with Y pointing down and -Z toward the face; the head itself runs from (-4, -8, -4) to
 * (4, 0, 4). Each box unfolds on its texture the way the game's own cubes do, starting at its u, v.
 */
final class HeadMesh {

    private static final Set<Direction> ALL_FACES = EnumSet.allOf(Direction.class);

    /** witch_hat, 64 x 32: a wide brim and four narrowing tiers, the tip leaning back. */
    static final HeadMesh[] WITCH_HAT = {new HeadMesh(64, 32,
            box(0, 0, -6, -9, -6, 12, 1, 12, false),
            box(0, 13, -4, -11, -4, 8, 2, 8, false),
            box(32, 13, -3, -13, -3, 6, 2, 6, false),
            box(0, 23, -2, -15, -2, 4, 2, 4, false),
            box(16, 23, -1, -17, 0, 2, 2, 2, false))};

    /** santa_hat, 64 x 32: the fur rim, two tiers flopping back and the pompom. */
    static final HeadMesh[] SANTA_HAT = {new HeadMesh(64, 32,
            box(0, 0, -4.5f, -9, -4.5f, 9, 2, 9, false),
            box(0, 11, -4, -11, -4, 8, 2, 8, false),
            box(32, 11, -3, -13, -2, 6, 2, 6, false),
            box(36, 0, -1, -14, 3, 2, 2, 2, false))};

    /**
     * kitten_phones_blue and kitten_phones_pink, 32 x 16. [0] is the body: the band over the
     * crown, its two drops and the ear cups. [1] is the glowing part: the kitten ears on the band.
     */
    static final HeadMesh[] KITTEN_PHONES = {
            new HeadMesh(32, 16,
                    box(0, 0, -5, -9, -1, 10, 1, 2, false),
                    box(24, 0, -5, -8, -0.5f, 1, 2, 1, false),
                    box(24, 0, 4, -8, -0.5f, 1, 2, 1, true),
                    box(0, 3, -6, -6, -2, 2, 4, 4, false),
                    box(0, 3, 4, -6, -2, 2, 4, 4, true)),
            new HeadMesh(32, 16,
                    box(12, 3, -4, -11, -0.5f, 2, 2, 1, false),
                    box(12, 3, 2, -11, -0.5f, 2, 2, 1, true))};

    /** kitten_ears, 8 x 8: a base and a tip on each side, the right one mirrored. */
    static final HeadMesh[] KITTEN_EARS = {new HeadMesh(8, 8,
            box(0, 0, -4, -10, -1, 3, 2, 1, false),
            box(0, 3, -3, -11, -1, 1, 1, 1, false),
            box(0, 0, 1, -10, -1, 3, 2, 1, true),
            box(0, 3, 2, -11, -1, 1, 1, 1, true))};

    /** ears_white and ears_dark, 16 x 8: two small ears on the crown. */
    static final HeadMesh EARS = new HeadMesh(16, 8,
            box(0, 0, -4, -11, -1, 3, 3, 1, false),
            box(0, 0, 1, -11, -1, 3, 3, 1, true));

    /** ears_bunny, 8 x 8: two tall ears. */
    static final HeadMesh BUNNY = new HeadMesh(8, 8,
            box(0, 0, -3, -15, -0.5f, 2, 7, 1, false),
            box(0, 0, 1, -15, -0.5f, 2, 7, 1, true));

    /** The bandana textures, 64 x 16: a band round the forehead and the knot at the back. */
    static final HeadMesh BANDANA = new HeadMesh(64, 16,
            box(0, 0, -4.5f, -7, -4.5f, 9, 3, 9, false),
            box(36, 0, -1, -6, 4.5f, 2, 2, 1, false));

    /** rose_vine, 64 x 16: a thin band for the roses to sit on. */
    static final HeadMesh ROSE_VINE = new HeadMesh(64, 16,
            box(0, 0, -4.5f, -7, -4.5f, 9, 1, 9, false));

    /** rose_back, 8 x 4: the back petals of the three roses over the brow. */
    static final HeadMesh ROSE_BACKS = new HeadMesh(8, 4,
            box(0, 0, -3.5f, -7.5f, -5.5f, 2, 2, 1, false),
            box(0, 0, -1, -7.5f, -5.5f, 2, 2, 1, false),
            box(0, 0, 1.5f, -7.5f, -5.5f, 2, 2, 1, false));

    /** rose_front, 8 x 4: the hearts of the roses, in front of their back petals. */
    static final HeadMesh ROSE_FRONTS = new HeadMesh(8, 4,
            box(0, 0, -3, -7, -6.5f, 1, 1, 1, false),
            box(0, 0, -0.5f, -7, -6.5f, 1, 1, 1, false),
            box(0, 0, 2, -7, -6.5f, 1, 1, 1, false));

    /** rose_leaf, 8 x 4: a leaf at each end of the row of roses. */
    static final HeadMesh ROSE_LEAVES = new HeadMesh(8, 4,
            box(0, 0, -5, -7, -5.5f, 1.5f, 1, 1, false),
            box(0, 0, 3.5f, -7, -5.5f, 1.5f, 1, 1, true));

    /** bandana_trim_gold, 64 x 16: a rim along the bandana's upper and lower edges. */
    static final HeadMesh GOLD_TRIM = new HeadMesh(64, 16,
            box(0, 0, -5, -7.5f, -5, 10, 1, 10, false),
            box(0, 0, -5, -4.5f, -5, 10, 1, 10, false));

    /** bandana_glow_gold, 64 x 16: a shell round the whole bandana. */
    static final HeadMesh GOLD_GLOW = new HeadMesh(64, 16,
            box(0, 0, -5.5f, -8, -5.5f, 11, 5, 11, false));

    /** bandana_heart, 32 x 8: the plate on the front of the bandana. */
    static final HeadMesh HEART_BACK = new HeadMesh(32, 8,
            box(0, 0, -2, -7.5f, -5.5f, 4, 4, 1, false));

    /**
     * Where the front heart's centre sits, in pixels with Y up and Z toward the face (the layer
     * turns both back), just in front of the plate.
     */
    static final float[] HEART_FRONT_AT = {0, 5.5f, 6};

    /** bandana_heart, 32 x 8: the front heart, centred on its anchor so it beats in place. */
    static final HeadMesh HEART_FRONT = new HeadMesh(32, 8,
            box(10, 0, -1.5f, -1.5f, -0.5f, 3, 3, 1, false));

    /** bandana_glow_heart, 16 x 8: the glow round the front heart, on the same anchor. */
    static final HeadMesh HEART_GLOW = new HeadMesh(16, 8,
            box(0, 0, -2.5f, -2.5f, -1, 5, 5, 2, false));

    /** One box before it knows its texture's size. */
    private record Box(int u, int v, float x, float y, float z, float w, float h, float d, boolean mirror) {
    }

    private final List<ModelPart.Cube> cubes;

    private HeadMesh(int textureWidth, int textureHeight, Box... boxes) {
        this.cubes = Arrays.stream(boxes)
                .map(b -> new ModelPart.Cube(b.u, b.v, b.x, b.y, b.z, b.w, b.h, b.d, 0, 0, 0, b.mirror,
                        textureWidth, textureHeight, ALL_FACES))
                .toList();
    }

    private static Box box(int u, int v, float x, float y, float z, float w, float h, float d, boolean mirror) {
        return new Box(u, v, x, y, z, w, h, d, mirror);
    }

    /**
     * The beat of the heart: one a second, a strong pulse and a weaker one a quarter second
     * later, 0 between them and 1 at the top of the strong one.
     */
    static float heartbeat(float seconds) {
        float t = seconds - (float) Math.floor(seconds);
        return Math.max(pulse(t, 0f), 0.6f * pulse(t, 0.25f));
    }

    /** A sine hump 0.15 s long starting at {@code from}; 0 outside it. */
    private static float pulse(float t, float from) {
        float x = (t - from) / 0.15f;
        return x < 0 || x > 1 ? 0 : (float) Math.sin(Math.PI * x);
    }

    /** Emits the mesh. A tint of 0 leaves the texture as it is; otherwise it is 0xRRGGBB. */
    void emit(PoseStack.Pose pose, VertexConsumer buffer, int tint, int light) {
        emit(pose, buffer, tint, light, 255);
    }

    /** The same, with {@code rim} as the alpha: 255 is fully there, lower fades the mesh. */
    void emit(PoseStack.Pose pose, VertexConsumer buffer, int tint, int light, int rim) {
        int rgb = tint == 0 ? 0xFFFFFF : tint & 0xFFFFFF;
        draw(pose, buffer, light, (rim & 0xFF) << 24 | rgb);
    }

    /** The glowing part: never tinted, at the light given (callers pass full brightness). */
    void emitGlowing(PoseStack.Pose pose, VertexConsumer buffer, int light) {
        draw(pose, buffer, light, 0xFFFFFFFF);
    }

    private void draw(PoseStack.Pose pose, VertexConsumer buffer, int light, int color) {
        // Each cube turns its pixels into block units itself.
        for (ModelPart.Cube cube : cubes) cube.compile(pose, buffer, light, OverlayTexture.NO_OVERLAY, color);
    }
}
