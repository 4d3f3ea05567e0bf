/*
 * Turns a JSON pet description into bones, cubes and keyframed animations, then poses and draws it
 * each frame. parse decodes the PNG textures, turns absolute bone and cube origins into offsets
 * from their parent pivot, and bakes every face into per-texture float arrays with a computed
 * normal. register must run before draw does anything, since it fills the texture ids that ready
 * checks. pose, or addTo plus addLayers, fills a Pose from animations sampled at a time. draw then
 * walks the bone tree under a PoseStack, collects posed cube copies per texture and emits them in
 * one batch per texture.
 */
package me.zalvivo.capesmod.pet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zalvivo.capesmod.cape.CapeManager;
import me.zalvivo.capesmod.cape.CapeRenderTypes;
import me.zalvivo.capesmod.cosmetic.Draws;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A pet model, parsed once and shared by every player that wears it. */
public final class PetModel {

    /** Floats per baked quad: four corners of x y z u v, then the face normal. */
    private static final int STRIDE = 23;

    /**
     * Key the model was loaded under; register puts it, with dots turned to underscores, into each
     * texture's name.
     */
    final String id;
    /**
     * Indexed by the texture number each quad names; every cube keeps one baked array per entry
     * here.
     */
    private final byte[][] pictures;       // one PNG per texture
    /**
     * Null until then, which is what ready tests; its length matches pictures.
     */
    private Identifier[] textures;         // set by register()
    /**
     * Kept in file order; a bone's parent may sit later in the array, because parent offsets are
     * only resolved once all bones exist.
     */
    private final Bone[] bones;
    /**
     * Child indices per bone, built in the constructor from each bone's parent so walk can recurse
     * down the tree.
     */
    private final int[][] children;
    /**
     * Bones with a negative parent; draw starts one walk from each.
     */
    private final int[] roots;
    private final Map<String, Anim> anims;
    /**
     * Special bone indices: while asleep the head shows closed's cubes, closed is never drawn on
     * its own, blush draws only on request, and item records where a held item goes. blush and
     * item default to -1, which matches no bone and so turns that feature off.
     */
    private final int head, closed, blush, item;
    /**
     * When set, draw ignores the light it is given and uses one fixed packed value instead.
     */
    private final boolean bright;
    /**
     * Defaults to 0.9 when the file has no s entry; only read through size().
     */
    private final float size;
    private final String[] layers;         // always-on animations added after the main one

    private static final class Bone {
        int parent;
        float px, py, pz;      // offset from the parent pivot
        float rx, ry, rz;      // rest turn in degrees
        /**
         * Absolute pivot from the file; px py pz and every cube offset are derived from it.
         */
        float ox, oy, oz;
        Cube[] cubes;
    }

    private static final class Cube {
        float x, y, z, rx, ry, rz; // offset from the bone's pivot, and turn in degrees
        float[][] byTexture;        // baked quads, split by the texture they show
    }

    static final class Anim {
        /**
         * Span that timeIn wraps or clamps to; zero or less pins sampling at time 0.
         */
        float length;
        boolean loop;
        /**
         * One slot per bone, null where the animation leaves that channel alone.
         */
        Channel[] rot, pos, scale;
        boolean override;     // keeps the layers off the bones it moves

        /** Whether this animation moves the given bone at all. */
        boolean moves(int bone) {
            return rot[bone] != null || pos[bone] != null || scale[bone] != null;
        }
    }

    private static final class Channel {
        /**
         * Key times; sample expects them in ascending order for both its clamping and its search.
         */
        float[] t;
        float[] x, y, z;
        /**
         * Per key: 2 holds the key, 1 asks for a Catmull-Rom curve, anything else is linear.
         */
        byte[] interp;
    }

    private PetModel(String id, byte[][] pictures, Bone[] bones, Map<String, Anim> anims,
            int head, int closed, int blush, int item, boolean bright, float size, String[] layers) {
        this.id = id;
        this.pictures = pictures;
        this.bones = bones;
        this.anims = anims;
        this.head = head;
        this.closed = closed;
        this.blush = blush;
        this.item = item;
        this.bright = bright;
        this.size = size;
        this.layers = layers;
        // A parent index at or past the bone count makes kids.get throw, so a broken tree fails
        // while parsing.
        List<List<Integer>> kids = new ArrayList<>();
        List<Integer> rootList = new ArrayList<>();
        for (int i = 0; i < bones.length; i++) kids.add(new ArrayList<>());
        for (int i = 0; i < bones.length; i++) {
            if (bones[i].parent >= 0) kids.get(bones[i].parent).add(i);
            else rootList.add(i);
        }
        this.children = kids.stream().map(k -> k.stream().mapToInt(Integer::intValue).toArray())
                .toArray(int[][]::new);
        this.roots = rootList.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Reads the whole model from UTF-8 JSON; a missing required key or a wrong type throws, which
     * publish catches and logs.
     */
    static PetModel parse(String id, byte[] bytes) {
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        // Each tex entry is a Base64 PNG; its position is the texture number that quads refer to.
        JsonArray texArr = root.getAsJsonArray("tex");
        byte[][] pictures = new byte[texArr.size()][];
        for (int i = 0; i < texArr.size(); i++)
            pictures[i] = Base64.getDecoder().decode(texArr.get(i).getAsString());

        JsonArray boneArr = root.getAsJsonArray("bones");
        Bone[] bones = new Bone[boneArr.size()];
        for (int i = 0; i < bones.length; i++) {
            JsonObject b = boneArr.get(i).getAsJsonObject();
            Bone bone = new Bone();
            // Any negative parent marks a root.
            bone.parent = b.get("p").getAsInt();
            float[] o = floats(b.getAsJsonArray("o"));
            float[] r = floats(b.getAsJsonArray("r"));
            bone.ox = o[0]; bone.oy = o[1]; bone.oz = o[2];
            bone.rx = r[0]; bone.ry = r[1]; bone.rz = r[2];
            JsonArray cubeArr = b.getAsJsonArray("c");
            bone.cubes = new Cube[cubeArr.size()];
            for (int c = 0; c < cubeArr.size(); c++)
                bone.cubes[c] = cube(cubeArr.get(c).getAsJsonObject(), bone, pictures.length);
            bones[i] = bone;
        }
        // A second pass, since a parent may come after its child; a parent origin (0,12,0) and
        // child origin (0,20,2) give the child an offset of (0,8,2).
        for (Bone bone : bones) {
            Bone p = bone.parent >= 0 ? bones[bone.parent] : null;
            bone.px = bone.ox - (p == null ? 0 : p.ox);
            bone.py = bone.oy - (p == null ? 0 : p.oy);
            bone.pz = bone.oz - (p == null ? 0 : p.oz);
        }

        Map<String, Anim> anims = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("anims").entrySet()) {
            JsonObject a = e.getValue().getAsJsonObject();
            Anim anim = new Anim();
            anim.length = a.get("l").getAsFloat();
            // Only the value 1 counts as true here, as it does for o and bright.
            anim.loop = a.get("loop").getAsInt() == 1;
            anim.override = a.has("o") && a.get("o").getAsInt() == 1;
            // Channel arrays are indexed by bone, so moves and sample can look up any bone
            // directly.
            anim.rot = new Channel[bones.length];
            anim.pos = new Channel[bones.length];
            anim.scale = new Channel[bones.length];
            for (Map.Entry<String, JsonElement> be : a.getAsJsonObject("b").entrySet()) {
                // Bone keys are numeric strings; out-of-range ones are dropped, while a non-number
                // throws.
                int b = Integer.parseInt(be.getKey());
                if (b < 0 || b >= bones.length) continue;
                JsonObject ch = be.getValue().getAsJsonObject();
                // channel returns null for a missing or empty key array, so a bone may animate
                // only some of rotation, position and scale.
                anim.rot[b] = channel(ch.getAsJsonArray("r"));
                anim.pos[b] = channel(ch.getAsJsonArray("p"));
                anim.scale[b] = channel(ch.getAsJsonArray("s"));
            }
            anims.put(e.getKey(), anim);
        }

        String[] layers = new String[0];
        if (root.has("layers")) {
            JsonArray larr = root.getAsJsonArray("layers");
            layers = new String[larr.size()];
            for (int i = 0; i < layers.length; i++) layers[i] = larr.get(i).getAsString();
        }

        return new PetModel(id, pictures, bones, anims,
                root.get("head").getAsInt(), root.get("closed").getAsInt(),
                root.has("blush") ? root.get("blush").getAsInt() : -1,
                root.has("item") ? root.get("item").getAsInt() : -1,
                root.has("bright") && root.get("bright").getAsInt() == 1,
                root.has("s") ? root.get("s").getAsFloat() : 0.9f,
                layers);
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    /**
     * Makes a cube's offset relative to its bone's pivot and bakes its faces. Each q entry is a
     * texture index followed by 20 floats, four corners of x y z u v; entries with an unknown
     * texture or zero area are dropped.
     */
    private static Cube cube(JsonObject o, Bone bone, int textures) {
        Cube cube = new Cube();
        float[] at = floats(o.getAsJsonArray("o"));
        float[] rot = floats(o.getAsJsonArray("r"));
        cube.x = at[0] - bone.ox; cube.y = at[1] - bone.oy; cube.z = at[2] - bone.oz;
        cube.rx = rot[0]; cube.ry = rot[1]; cube.rz = rot[2];

        List<List<float[]>> byTex = new ArrayList<>();
        for (int t = 0; t < textures; t++) byTex.add(new ArrayList<>());
        for (JsonElement element : o.getAsJsonArray("q")) {
            JsonArray q = element.getAsJsonArray();
            int tex = q.get(0).getAsInt();
            if (tex < 0 || tex >= textures) continue;
            float[] v = new float[20];
            for (int i = 0; i < 20; i++) v[i] = q.get(1 + i).getAsFloat();
            // Which way the face faces, from its corner order.
            Vector3f p0 = new Vector3f(v[0], v[1], v[2]);
            // Cross of the edges from corner 0 to corner 1 and to corner 3: corners (0,0,0),
            // (1,0,0), any, (0,1,0) cross to (0,0,1), which is then negated to (0,0,-1).
            Vector3f normal = new Vector3f(v[5], v[6], v[7]).sub(p0)
                    .cross(new Vector3f(v[15], v[16], v[17]).sub(p0));
            if (normal.lengthSquared() < 1.0e-10f) continue; // degenerate, no side to face
            normal.normalize().negate();
            float[] quad = new float[STRIDE];
            System.arraycopy(v, 0, quad, 0, 20);
            quad[20] = normal.x; quad[21] = normal.y; quad[22] = normal.z;
            byTex.get(tex).add(quad);
        }
        // Every texture gets an array, empty when the cube has no faces in it, so walk can test
        // the length instead of null.
        cube.byTexture = new float[textures][];
        for (int t = 0; t < textures; t++) {
            List<float[]> qs = byTex.get(t);
            float[] flat = new float[qs.size() * STRIDE];
            for (int i = 0; i < qs.size(); i++) System.arraycopy(qs.get(i), 0, flat, i * STRIDE, STRIDE);
            cube.byTexture[t] = flat;
        }
        return cube;
    }

    /**
     * Each key is [time, x, y, z, interp].
     */
    private static Channel channel(JsonArray keys) {
        if (keys == null || keys.isEmpty()) return null;
        Channel ch = new Channel();
        int n = keys.size();
        ch.t = new float[n];
        ch.x = new float[n];
        ch.y = new float[n];
        ch.z = new float[n];
        ch.interp = new byte[n];
        for (int i = 0; i < n; i++) {
            JsonArray k = keys.get(i).getAsJsonArray();
            ch.t[i] = k.get(0).getAsFloat();
            ch.x[i] = k.get(1).getAsFloat();
            ch.y[i] = k.get(2).getAsFloat();
            ch.z[i] = k.get(3).getAsFloat();
            ch.interp[i] = (byte) k.get(4).getAsInt();
        }
        return ch;
    }

    /** Upload the textures. */
    void register() {
        // Runs on the client thread through publish; picture i is registered as pets/<tag>_i.
        Identifier[] ids = new Identifier[pictures.length];
        String tag = id.replace('.', '_');
        for (int i = 0; i < ids.length; i++)
            ids[i] = CapeManager.registerPng("pets/" + tag + "_" + i, pictures[i]);
        this.textures = ids;
    }

    boolean ready() {
        return textures != null;
    }

    Anim anim(String name) {
        return anims.get(name);
    }

    int boneCount() {
        return bones.length;
    }

    float size() {
        return size;
    }

    /** Whether the model has a bone that holds an item. */
    boolean holds() {
        return item >= 0;
    }

    /**
     * Maps a clock onto the animation: looping wraps, one-shots hold the end. Length 2 at time 5
     * gives 1 when looping and 2 otherwise; Java's % keeps a negative clock negative, which sample
     * then clamps to the first key.
     */
    static float timeIn(Anim anim, float at) {
        if (anim.length <= 0) return 0;
        return anim.loop ? at % anim.length : Math.min(at, anim.length);
    }

    /** Sample a channel at t, clamped at both ends: the key's interpolation
     *  picks step, linear or Catmull-Rom. */
    private static boolean sample(Channel ch, float t, float[] out) {
        if (ch == null) return false;
        int n = ch.t.length;
        if (t <= ch.t[0]) { out[0] = ch.x[0]; out[1] = ch.y[0]; out[2] = ch.z[0]; return true; }
        if (t >= ch.t[n - 1]) { out[0] = ch.x[n - 1]; out[1] = ch.y[n - 1]; out[2] = ch.z[n - 1]; return true; }
        // Finds the segment with t[hi] < t <= t[lo]; both ends were handled above, so lo stays
        // inside the keys. Keys at 0, 1, 2 and t 1.5 give hi 1, lo 2 and frac 0.5.
        int hi = 0;
        while (hi + 1 < n && ch.t[hi + 1] < t) hi++;
        int lo = hi + 1;
        // The floor on the span keeps two keys at the same time from dividing by zero.
        float frac = (t - ch.t[hi]) / Math.max(1.0e-6f, ch.t[lo] - ch.t[hi]);
        if (ch.interp[hi] == 2) { // step: hold the key
            out[0] = ch.x[hi]; out[1] = ch.y[hi]; out[2] = ch.z[hi];
            return true;
        }
        // Only the earlier key can ask for a step, but a 1 on either key turns the segment into a
        // curve.
        if (ch.interp[hi] != 1 && ch.interp[lo] != 1) {
            // Linear unless either key asks for a smooth curve.
            out[0] = ch.x[hi] + (ch.x[lo] - ch.x[hi]) * frac;
            out[1] = ch.y[hi] + (ch.y[lo] - ch.y[hi]) * frac;
            out[2] = ch.z[hi] + (ch.z[lo] - ch.z[hi]) * frac;
            return true;
        }
        // Neighbour keys for the curve, clamped to the first and last key at the ends of the
        // channel.
        int p0 = Math.max(0, hi - 1), p3 = Math.min(n - 1, lo + 1);
        out[0] = catmullRom(ch.x[p0], ch.x[hi], ch.x[lo], ch.x[p3], frac);
        out[1] = catmullRom(ch.y[p0], ch.y[hi], ch.y[lo], ch.y[p3], frac);
        out[2] = catmullRom(ch.z[p0], ch.z[hi], ch.z[lo], ch.z[p3], frac);
        return true;
    }

    /**
     * Uniform Catmull-Rom between p1 and p2: t 0 gives p1 and t 1 gives p2, while p0 and p3 shape
     * the tangents.
     */
    private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
        float t2 = t * t, t3 = t2 * t;
        return 0.5f * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    /** A frame's whole posing: from one animation, with the always-on
     *  layers on top. Move and turn are offsets from rest per bone; scale
     *  starts at 1. */
    static final class Pose {
        /**
         * Three floats per bone, x y z starting at b*3.
         */
        final float[] move, turn, scale;
        /**
         * Read by walk: asleep swaps in the closed bone's cubes on the head, blush lets the blush
         * bone draw.
         */
        boolean asleep, blush;
        /**
         * Written by walk as a copy of the item bone's matrix after its own scale; stays null if
         * the model has no item bone or nothing has been drawn.
         */
        PoseStack.Pose itemAt;

        Pose(int bones) {
            move = new float[bones * 3];
            turn = new float[bones * 3];
            scale = new float[bones * 3];
            Arrays.fill(scale, 1);
        }
    }

    /** Sample one animation into a pose, weighted by factor. */
    void addTo(Pose pose, String state, float t, float factor) {
        Anim anim = anims.get(state);
        // An unknown state or a weight of zero adds nothing and leaves the pose as it was.
        if (anim == null || factor <= 0) return;
        float at = timeIn(anim, t);
        float[] out = new float[3];
        for (int b = 0; b < bones.length; b++) {
            // Contributions are summed, so several addTo calls blend; x and y turns and the x move
            // are added negated, the rest as they are.
            if (sample(anim.rot[b], at, out)) {
                pose.turn[b * 3] -= out[0] * factor;
                pose.turn[b * 3 + 1] -= out[1] * factor;
                pose.turn[b * 3 + 2] += out[2] * factor;
            }
            if (sample(anim.pos[b], at, out)) {
                pose.move[b * 3] -= out[0] * factor;
                pose.move[b * 3 + 1] += out[1] * factor;
                pose.move[b * 3 + 2] += out[2] * factor;
            }
            if (sample(anim.scale[b], at, out)) {
                // Scale adds its difference from 1, so two animations at factor 0.5 that each
                // scale by 1.5 end at 1 + 0.25 + 0.25 = 1.5.
                pose.scale[b * 3] += (out[0] - 1) * factor;
                pose.scale[b * 3 + 1] += (out[1] - 1) * factor;
                pose.scale[b * 3 + 2] += (out[2] - 1) * factor;
            }
        }
    }

    /** Lay the always-on layers over the pose, except on bones that an
     *  overriding current animation moves. */
    void addLayers(Pose pose, String current, float t) {
        // Layers share the main clock t, each wrapped to its own length, and always apply at full
        // weight.
        Anim cur = anims.get(current);
        float[] out = new float[3];
        for (String layer : layers) {
            Anim anim = anims.get(layer);
            if (anim == null) continue;
            float at = timeIn(anim, t);
            for (int b = 0; b < bones.length; b++) {
                // Only an overriding current animation keeps layers off a bone, and only off the
                // bones it has channels for.
                if (cur != null && cur.override && cur.moves(b)) continue;
                if (sample(anim.rot[b], at, out)) {
                    pose.turn[b * 3] -= out[0];
                    pose.turn[b * 3 + 1] -= out[1];
                    pose.turn[b * 3 + 2] += out[2];
                }
                if (sample(anim.pos[b], at, out)) {
                    pose.move[b * 3] -= out[0];
                    pose.move[b * 3 + 1] += out[1];
                    pose.move[b * 3 + 2] += out[2];
                }
                if (sample(anim.scale[b], at, out)) {
                    // Additive, like the main animation.
                    pose.scale[b * 3] += out[0] - 1;
                    pose.scale[b * 3 + 1] += out[1] - 1;
                    pose.scale[b * 3 + 2] += out[2] - 1;
                }
            }
        }
    }

    Pose pose(String state, float t) {
        Pose pose = new Pose(bones.length);
        // The main animation goes first at full weight; the layers then need the state name so
        // they can honour its override.
        addTo(pose, state, t, 1);
        addLayers(pose, state, t);
        return pose;
    }

    /** One cube, posed and still to be filled in. */
    private record Piece(PoseStack.Pose pose, float[] quads) {}

    /**
     * Collects every visible cube first, then issues one draw per texture with a cutout render
     * type, skipping textures no cube uses.
     */
    void draw(PoseStack pose, Draws draws, Pose posed, int light) {
        if (!ready()) return;
        // Walk the whole tree once, bucketing the cubes by the texture they show.
        List<List<Piece>> byTexture = new ArrayList<>();
        for (int t = 0; t < textures.length; t++) byTexture.add(new ArrayList<>());
        for (int i : roots) walk(i, pose, posed, byTexture);
        int level = bright ? 15728880 : light; // full brightness
        for (int t = 0; t < textures.length; t++) {
            List<Piece> cubes = byTexture.get(t);
            if (cubes.isEmpty()) continue;
            // Pieces carry copied matrices, so this callback still sees each cube's pose after
            // walk has popped the stack.
            draws.draw(pose, CapeRenderTypes.cutout(textures[t]), (p, buffer) -> {
                for (Piece piece : cubes) {
                    float[] quads = piece.quads();
                    // Steps through whole quads of STRIDE floats; the normal at offsets 20 to 22
                    // is shared by all four corners.
                    for (int v = 0; v + STRIDE <= quads.length; v += STRIDE) {
                        // Corners go out last to first.
                        for (int corner = 3; corner >= 0; corner--) {
                            int i = v + corner * 5;
                            buffer.addVertex(piece.pose(), quads[i], quads[i + 1], quads[i + 2])
                                    .setColor(255, 255, 255, 255)
                                    .setUv(quads[i + 3], quads[i + 4])
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(level)
                                    .setNormal(piece.pose(), quads[v + 20], quads[v + 21], quads[v + 22]);
                        }
                    }
                }
            });
        }
    }

    /**
     * Depth first: each bone's transform stays pushed while its cubes and children are collected,
     * so the children inherit it.
     */
    private void walk(int index, PoseStack pose, Pose posed, List<List<Piece>> byTexture) {
        if (index == closed) return;                 // only shown in place of the head's own cubes
        if (index == blush && !posed.blush) return;  // blush shows only when the pose asks for it
        // The early returns above also drop every child of a hidden bone.
        Bone bone = bones[index];
        pose.pushPose();
        // Offset from the parent pivot plus the animated move.
        pose.translate(bone.px + posed.move[index * 3], bone.py + posed.move[index * 3 + 1],
                bone.pz + posed.move[index * 3 + 2]);
        // Rest turn plus animated turn, converted from degrees and passed as Z, Y, X angles.
        pose.rotate(new Quaternionf().rotationZYX(
                (float) Math.toRadians(bone.rz + posed.turn[index * 3 + 2]),
                (float) Math.toRadians(bone.ry + posed.turn[index * 3 + 1]),
                (float) Math.toRadians(bone.rx + posed.turn[index * 3])));
        // Scale is absolute here, 1 at rest, and it also scales the bone's cubes and every child.
        pose.scale(posed.scale[index * 3], posed.scale[index * 3 + 1], posed.scale[index * 3 + 2]);
        // Copied so the recorded matrix outlives the pops that follow.
        if (index == item) posed.itemAt = pose.last().copy();
        // An asleep pet shows the closed bone's cubes on its head.
        Bone shown = index == head && posed.asleep && closed >= 0 ? bones[closed] : bone;
        for (Cube cube : shown.cubes) {
            pose.pushPose();
            // Each cube sits at its own offset and turn inside the bone; the pop below undoes them
            // before the next cube.
            pose.translate(cube.x, cube.y, cube.z);
            pose.rotate(new Quaternionf().rotationZYX(
                    (float) Math.toRadians(cube.rz), (float) Math.toRadians(cube.ry), (float) Math.toRadians(cube.rx)));
            for (int t = 0; t < cube.byTexture.length; t++) {
                if (cube.byTexture[t].length > 0)
                    byTexture.get(t).add(new Piece(pose.last().copy(), cube.byTexture[t]));
            }
            pose.popPose();
        }
        for (int child : children[index]) walk(child, pose, posed, byTexture);
        pose.popPose();
    }
}
