/*
 * Turns an uploaded ZIP into a bundle of bones, cubes, animation clips and texture bytes, and
 * rejects anything outside fixed limits. parse unpacks only the wanted entries, keyed by bare file
 * name. It picks the model, texture and optional animation file by a fixed order of names and
 * reads the optional cosmetic.json into Meta. It then hands the model text to parseGeometry, which
 * turns Bedrock pivots and origins into parent-relative offsets with Y flipped, and degrees into
 * radians. The PNG header size is compared with the model's texture size only after the geometry
 * and clips are built, so model errors are reported first.
 */
package me.zalvivo.capesmod.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.Nullable;

/** A parsed cosmetic: a Bedrock geometry (bend rotations and per-face UV included), its animations,
 *   the texture bytes and just enough meta to render it. Pure data, no graphics. */
public final class CosmeticBundle {

    /** The whole package (guarded against decompression bombs). */
    public static final int MAX_BYTES = 4 * 1024 * 1024;
    /** Each entry (guarded against decompression bombs). */
    public static final int MAX_ENTRY_BYTES = 4 * 1024 * 1024;
    /**
     * Counts kept bones only; reserved bones are dropped before counting, and the 65th kept bone
     * throws.
     */
    public static final int MAX_BONES = 64;
    /**
     * Counted over all bones together, not per bone; the 257th cube throws.
     */
    public static final int MAX_CUBES = 256;
    /**
     * Both limits apply to the model's texture_width/texture_height and to the PNG header size.
     * 8192x8192 passes the side test but, at 64 megapixels, fails the pixel cap, so a square
     * texture can be at most 5792 px per side (5792² = 33,547,264 ≤ 33,554,432).
     */
    public static final int MAX_TEXTURE_SIDE = 8192;
    public static final long MAX_TEXTURE_PIXELS = 32L * 1024 * 1024;
    /** How far any cube or turning point may sit sideways from the root pivot. */
    public static final float MAX_REACH = 64F;
    /** The largest a cube may measure on any side. */
    public static final float MAX_CUBE_SIDE = 96F;
    /** The vertical window, in model units, in which a cube or turning point may sit. */
    public static final float MIN_Y = -32F;
    /**
     * Compared with the raw Y values from model.json, before any flip into bone space.
     */
    public static final float MAX_Y = 80F;

    /**
     * Filled by parseMeta: name cut to 32 characters, slot always "back", and animation one of
     * "wings", "none" or "file". Slot and animation are lower-cased; name is not.
     */
    public record Meta(String name, String slot, String animation) {}

    /** A bone placed relative to its parent's pivot (Y pointing down), with its rotation in radians. */
    public record Bone(String name, @Nullable String parent,
                       float x, float y, float z, float xRot, float yRot, float zRot, List<Cube> cubes) {
    }

    /** The UV rectangle of one face, in pixels, and the rotation it needs (a multiple of 90 degrees). */
    public record Face(float u1, float v1, float u2, float v2, int rotation) {
    }

    /**
     * x, y, z are the cube's corner relative to the point it turns around, with y measured
     * downward to the cube's top. px, py, pz give the cube pivot's offset from the bone pivot and
     * are zero for an unrotated cube. u and v stay 0 when per-face UV is used.
     */
    public record Cube(float x, float y, float z, float w, float h, float d, int u, int v,
                       float inflate, boolean mirror, float px, float py, float pz,
                       float xRot, float yRot, float zRot, @Nullable Face[] faces) {
        /** Whether the cube carries a rotation. */
        public boolean rotated() {
            // parseGeometry only sets nonzero angles from a nonzero degree rotation, so this
            // matches its bent flag, under which px, py, pz are also filled.
            return xRot != 0F || yRot != 0F || zRot != 0F;
        }

        /** Bedrock's per-face UV, or {@code null} for the classic one-rectangle-per-face mapping. */
        public @Nullable Face[] faces() {
            // Indexed like FaceCube.SIDES; any slot may be null when the model leaves that side
            // out.
            return faces;
        }
    }

    private final Meta meta;
    private final List<Bone> bones;
    private final Map<String, CosmeticAnimation> animations;
    /**
     * The size the model's UV addresses (default 64), not the PNG's own size, which may be a whole
     * multiple of it.
     */
    private final int textureWidth;
    private final int textureHeight;
    /**
     * The PNG bytes as read from the archive; texture() returns this same array without copying.
     */
    private final byte[] texture;

    /**
     * Only parseGeometry creates bundles, and only after every limit check has passed.
     */
    private CosmeticBundle(Meta meta, List<Bone> bones, Map<String, CosmeticAnimation> animations,
                           int textureWidth, int textureHeight, byte[] texture) {
        this.meta = meta;
        this.bones = bones;
        this.animations = animations;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.texture = texture;
    }

    public Meta meta() {
        return meta;
    }

    public List<Bone> bones() {
        return bones;
    }

    /** Clips by name; empty when the bundle ships no animation file. */
    public Map<String, CosmeticAnimation> animations() {
        return animations;
    }

    public int textureWidth() {
        return textureWidth;
    }

    public int textureHeight() {
        return textureHeight;
    }

    public byte[] texture() {
        return texture;
    }

    /** Parses an uploaded ZIP. Throws on anything malformed or malicious. */
    public static CosmeticBundle parse(byte[] zip) throws IOException {
        // Checked on the compressed size. Each kept entry is capped by readCapped, and the map
        // holds at most one entry per wanted name.
        if (zip == null || zip.length == 0) throw new IOException("empty");
        if (zip.length > MAX_BYTES) throw new IOException("bigger than " + MAX_BYTES + " bytes");

        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Entries with unwanted names are skipped without being read; getNextEntry moves past
            // their data.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                // files are keyed by their name rather than their path,
                // so an archive may keep them inside a folder
                String raw = entry.getName().replace('\\', '/');
                // Example: "Wings\Model.JSON" becomes "Wings/Model.JSON" and then "model.json".
                // When two entries reduce to the same name, the later non-empty one replaces the
                // earlier.
                String name = raw.substring(raw.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                if (!WANTED.contains(name)) continue;
                byte[] content = readCapped(in);
                // An empty entry comes back null and is not stored. It counts as missing and
                // leaves any earlier entry of that name in place.
                if (content != null) files.put(name, content);
            }
        }

        // When several names are present, the first in this order wins, so model.json beats
        // geometry.json.
        byte[] model = firstOf(files, "model.json", "geometry.json", "model.geo.json");
        byte[] texture = firstOf(files, "texture.png");
        byte[] animations = firstOf(files, "animation.json", "animations.json", "model.animation.json");
        if (model == null) throw new IOException("model.json missing");
        if (texture == null) throw new IOException("texture.png missing");
        // Besides the start of the PNG signature, at least 24 bytes are required, because the
        // width and height are read later from bytes 16 to 23.
        if (texture.length < 24 || (texture[0] & 0xFF) != 0x89 || texture[1] != 'P'
                || texture[2] != 'N' || texture[3] != 'G') {
            throw new IOException("texture.png is not a PNG");
        }

        // A missing cosmetic.json yields parseMeta's defaults.
        Meta meta = parseMeta(files.get("cosmetic.json"));
        CosmeticBundle bundle = parseGeometry(new String(model, StandardCharsets.UTF_8), meta, texture, animations);
        // the image size must fit the texture size the model expects
        int texWidth = pngDimension(texture, 16);
        int texHeight = pngDimension(texture, 20);
        // Runs after parseGeometry because the model's texture size is only known once the
        // geometry is read.
        checkTexture(texWidth, texHeight, bundle.textureWidth, bundle.textureHeight);
        return bundle;
    }

    /** PNG IHDR width (offset 16) and height (offset 20), big-endian. */
    private static int pngDimension(byte[] png, int offset) {
        // Example: bytes 00 00 01 00 give 256. A value whose top bit is set comes out negative and
        // then fails checkTexture's below-1 test.
        return ((png[offset] & 0xFF) << 24) | ((png[offset + 1] & 0xFF) << 16)
                | ((png[offset + 2] & 0xFF) << 8) | (png[offset + 3] & 0xFF);
    }

    /**
     * Checks an image size against the texture size the model's UV is addressed at:
     * the image must be exactly that size or the same exact multiple of it on both sides.
     */
    public static void checkTexture(int imageWidth, int imageHeight, int textureWidth, int textureHeight)
            throws IOException {
        if (imageWidth < 1 || imageHeight < 1
                || imageWidth > MAX_TEXTURE_SIDE || imageHeight > MAX_TEXTURE_SIDE
                || (long) imageWidth * imageHeight > MAX_TEXTURE_PIXELS) {
            throw new IOException("texture.png is " + imageWidth + "x" + imageHeight
                    + ": at most " + MAX_TEXTURE_SIDE + " px per side and " + MAX_TEXTURE_PIXELS / (1024 * 1024)
                    + " megapixels");
        }
        // textureWidth and textureHeight must be at least 1, or the modulo throws
        // ArithmeticException; parseGeometry ensures this for its own values. Example with a 64x32
        // model: 64x32, 128x64 and 256x128 pass. 128x32 fails because the ratios are 2 and 1, and
        // 96x48 fails because 96 % 64 = 32.
        if (imageWidth % textureWidth != 0 || imageHeight % textureHeight != 0
                || imageWidth / textureWidth != imageHeight / textureHeight) {
            throw new IOException("texture.png is " + imageWidth + "x" + imageHeight
                    + " but the model says " + textureWidth + "x" + textureHeight
                    + ": it must be that size or the same exact multiple of both");
        }
    }

    /**
     * The order of names sets precedence; null when none is present.
     */
    private static byte @Nullable [] firstOf(Map<String, byte[]> files, String... names) {
        for (String name : names) {
            byte[] found = files.get(name);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The size is checked after each write, so at most one 8 KiB buffer past the cap is held
     * before the exception.
     */
    private static byte @Nullable [] readCapped(ZipInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
            if (out.size() > MAX_ENTRY_BYTES) throw new IOException("an entry is bigger than " + MAX_ENTRY_BYTES + " bytes");
        }
        // An empty entry gives null, which parse treats as absent.
        return out.size() == 0 ? null : out.toByteArray();
    }

    /**
     * Defaults apply both when the file is absent and for each missing key. Slot and animation are
     * lower-cased before validation, so "BACK" and "None" are accepted.
     */
    private static Meta parseMeta(byte @Nullable [] json) throws IOException {
        String name = "";
        String slot = "back";
        String animation = "wings";
        if (json != null) {
            try {
                JsonObject object = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
                name = text(object, "name", "");
                slot = text(object, "slot", "back").toLowerCase(Locale.ROOT);
                animation = text(object, "animation", "wings").toLowerCase(Locale.ROOT);
            } catch (RuntimeException exception) {
                throw new IOException("cosmetic.json is not valid JSON");
            }
        }
        if (!slot.equals("back")) throw new IOException("slot must be \"back\"");
        if (!animation.equals("wings") && !animation.equals("none") && !animation.equals("file")) {
            throw new IOException("animation must be \"wings\", \"none\" or \"file\"");
        }
        // The cut counts UTF-16 chars; an empty name is kept.
        return new Meta(name.length() > 32 ? name.substring(0, 32) : name, slot, animation);
    }

    private static String text(JsonObject object, String key, String fallback) {
        // Any primitive is read as text, so a number or boolean becomes its string form. Arrays,
        // objects and JSON null fall back.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
    }

    /** Bone names of the player model: such bones are skipped and never used as parents. */
    private static final Set<String> RESERVED = Set.of(
            // player model parts
            "root", "waist", "body", "head", "hat", "jacket",
            "right_arm", "left_arm", "right_leg", "left_leg",
            "rightarm", "leftarm", "rightleg", "leftleg", "rightitem", "leftitem",
            "cape");

    /** The only file names parse looks up; other entries are not kept. */
    private static final Set<String> WANTED = Set.of(
            "model.json", "geometry.json", "model.geo.json", "texture.png",
            "animation.json", "animations.json", "model.animation.json", "cosmetic.json");

    /**
     * Only the first entry of minecraft:geometry is read. Bones are processed in two passes. The
     * first validates names and records every pivot and parent, so a parent may appear after its
     * child. The second builds bones and cubes in file order.
     */
    private static CosmeticBundle parseGeometry(String json, Meta meta, byte[] texture, byte @Nullable [] animations)
            throws IOException {
        JsonObject geometry;
        try {
            geometry = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("model.json is not valid JSON");
        }
        JsonArray geo = geometry.has("minecraft:geometry") && geometry.get("minecraft:geometry").isJsonArray()
                ? geometry.getAsJsonArray("minecraft:geometry") : null;
        if (geo == null || geo.isEmpty() || !geo.get(0).isJsonObject()) {
            throw new IOException("model.json is not a Bedrock geometry (no minecraft:geometry)");
        }
        JsonObject model = geo.get(0).getAsJsonObject();

        JsonObject description = model.has("description") && model.get("description").isJsonObject()
                ? model.getAsJsonObject("description") : new JsonObject();
        // Defaults to 64x64 when the description or either key is absent.
        int texWidth = number(description, "texture_width", 64);
        int texHeight = number(description, "texture_height", 64);
        if (texWidth < 1 || texHeight < 1 || texWidth > MAX_TEXTURE_SIDE || texHeight > MAX_TEXTURE_SIDE
                || (long) texWidth * texHeight > MAX_TEXTURE_PIXELS) {
            throw new IOException("texture_width/texture_height must be at most "
                    + MAX_TEXTURE_SIDE + " and " + MAX_TEXTURE_PIXELS / (1024 * 1024) + " megapixels");
        }

        JsonArray rawBones = model.has("bones") && model.get("bones").isJsonArray()
                ? model.getAsJsonArray("bones") : new JsonArray();
        // a bone's offset needs both its own pivot and its parent's, so all are collected first
        Map<String, float[]> pivots = new HashMap<>();
        Map<String, String> parents = new HashMap<>();
        List<JsonObject> boneObjects = new ArrayList<>();
        for (JsonElement element : rawBones) {
            if (!element.isJsonObject()) continue;
            JsonObject bone = element.getAsJsonObject();
            String name = text(bone, "name", "").toLowerCase(Locale.ROOT);
            // The pattern already excludes the empty string. It allows 1 to 32 lower-case letters,
            // digits, underscores, dots and hyphens, checked after lower-casing.
            if (name.isEmpty() || !name.matches("[a-z0-9_.-]{1,32}")) {
                throw new IOException("a bone has no usable name");
            }
            // Names clash after lower-casing, so "Wing" and "wing" are duplicates. Reserved names
            // are counted here too, so "body" cannot appear twice either.
            if (pivots.containsKey(name)) {
                throw new IOException("two bones are called '" + name + "'");
            }
            pivots.put(name, triple(bone, "pivot", new float[]{0, 0, 0}));
            // An absent parent is stored as the empty string, not null.
            parents.put(name, text(bone, "parent", "").toLowerCase(Locale.ROOT));
            boneObjects.add(bone);
        }
        List<Bone> geometryBones = new ArrayList<>();
        Set<String> names = new HashSet<>();
        int cubes = 0;
        for (JsonObject object : boneObjects) {
            // Lower-cased exactly as in the first pass, so the pivots and parents lookups match.
            String name = text(object, "name", "").toLowerCase(Locale.ROOT);
            // bones of the player model itself are not drawn
            if (RESERVED.contains(name)) continue;
            String parentName = parents.get(name);
            float[] pivot = pivots.get(name);
            // The root pivot is used when the parent is missing, unknown or reserved. Example:
            // pivot (5, 20, 2) under the root gives the offset (5, 4, 2) once Y is flipped.
            float[] parentPivot = {0, 24, 0};
            String parent = null;
            // A parent naming an unknown bone is not an error; the bone is then treated as
            // top-level with a null parent.
            if (!parentName.isEmpty() && pivots.containsKey(parentName) && !RESERVED.contains(parentName)) {
                parentPivot = pivots.get(parentName);
                parent = parentName;
            }
            float[] rot = triple(object, "rotation", new float[]{0, 0, 0});
            boolean boneMirror = object.has("mirror") && object.get("mirror").isJsonPrimitive()
                    && object.get("mirror").getAsBoolean();

            List<Cube> boneCubes = new ArrayList<>();
            JsonArray cubeArray = object.has("cubes") && object.get("cubes").isJsonArray()
                    ? object.getAsJsonArray("cubes") : new JsonArray();
            for (JsonElement cubeElement : cubeArray) {
                if (!cubeElement.isJsonObject()) continue;
                JsonObject cube = cubeElement.getAsJsonObject();
                // A null fallback makes a missing origin or size an error. A present value of the
                // wrong shape throws inside triple instead.
                float[] origin = triple(cube, "origin", null);
                float[] size = triple(cube, "size", null);
                if (origin == null || size == null) {
                    throw new IOException("a cube in '" + name + "' has no origin or size");
                }
                float inflate = cube.has("inflate") && cube.get("inflate").isJsonPrimitive()
                        ? cube.get("inflate").getAsFloat() : 0F;
                // mirror per cube or per bone
                boolean cubeMirror = boneMirror || (cube.has("mirror") && cube.get("mirror").isJsonPrimitive()
                        && cube.get("mirror").getAsBoolean());
                // Each side must lie between 0 and 96 both before and after inflation, tested by
                // absolute value. Example: side 90 with inflate 4 measures 98 and fails, while
                // side 10 with inflate -50 measures -90 and passes.
                if (size[0] < 0F || size[1] < 0F || size[2] < 0F
                        || size[0] > MAX_CUBE_SIDE || size[1] > MAX_CUBE_SIDE || size[2] > MAX_CUBE_SIDE
                        || Math.abs(size[0] + 2 * inflate) > MAX_CUBE_SIDE || Math.abs(size[1] + 2 * inflate) > MAX_CUBE_SIDE
                        || Math.abs(size[2] + 2 * inflate) > MAX_CUBE_SIDE) {
                    throw new IOException("a cube in '" + name + "' has an unusable size");
                }
                // X and Z are checked at the face farthest from zero, inflation included, and the
                // whole Y span must lie inside MIN_Y..MAX_Y. Example: origin x 60 with size 8
                // reaches 68 and fails; origin x -60 spans -60..-52 and passes.
                if (Math.max(Math.max(Math.abs(origin[0] - inflate), Math.abs(origin[0] + size[0] + inflate)),
                        Math.max(Math.abs(origin[2] - inflate), Math.abs(origin[2] + size[2] + inflate))) > MAX_REACH
                        || Math.min(origin[1] - inflate, origin[1] + size[1] + inflate) < MIN_Y
                        || Math.max(origin[1] - inflate, origin[1] + size[1] + inflate) > MAX_Y) {
                    throw new IOException("a cube in '" + name + "' reaches too far from the body");
                }

                float[] cubeRot = triple(cube, "rotation", new float[]{0, 0, 0});
                // The cube pivot defaults to the bone pivot. A rotated cube with no pivot of its
                // own therefore turns around the bone pivot, and its px, py, pz come out zero.
                float[] cubePivot = triple(cube, "pivot", pivot);
                boolean bent = cubeRot[0] != 0F || cubeRot[1] != 0F || cubeRot[2] != 0F;
                // a bent cube turns around its own pivot, any other around the bone's
                float[] turnAround = bent ? cubePivot : pivot;
                // Only the chosen turning point is checked, so an unrotated cube's own pivot is
                // ignored however far away it is.
                if (Math.abs(turnAround[0]) > MAX_REACH || Math.abs(turnAround[2]) > MAX_REACH
                        || turnAround[1] < MIN_Y || turnAround[1] > MAX_Y) {
                    throw new IOException("a cube in '" + name + "' turns around a point too far from the body");
                }

                // `uv` is either a box UV pair or an object of per-face UVs
                int u = 0;
                int vEntry = 0;
                Face[] faces = null;
                if (cube.has("uv") && cube.get("uv").isJsonArray()) {
                    float[] uv = pair(cube, "uv");
                    // Box UV is rounded to whole pixels: [3.6, 7.4] gives u 4, v 7. With no uv at
                    // all, both stay 0 and faces stays null.
                    u = Math.round(uv[0]);
                    vEntry = Math.round(uv[1]);
                } else if (cube.has("uv") && cube.get("uv").isJsonObject()) {
                    faces = faces(cube.getAsJsonObject("uv"), name);
                }

                // The origin becomes relative to the turning point, with Y flipped and measured to
                // the cube's top. Example: bone pivot (0, 24, 0), unrotated origin (-4, 12, 2) and
                // size (8, 10, 1) give x -4, y 24 - 22 = 2, z 2. For a bent cube, px, py, pz place
                // its pivot relative to the bone pivot, with Y again negated.
                boneCubes.add(new Cube(origin[0] - turnAround[0], turnAround[1] - (origin[1] + size[1]),
                        origin[2] - turnAround[2], size[0], size[1], size[2], u, vEntry, inflate, cubeMirror,
                        bent ? cubePivot[0] - pivot[0] : 0F,
                        bent ? -(cubePivot[1] - pivot[1]) : 0F,
                        bent ? cubePivot[2] - pivot[2] : 0F,
                        (float) Math.toRadians(cubeRot[0]), (float) Math.toRadians(cubeRot[1]),
                        (float) Math.toRadians(cubeRot[2]), faces));
                // Counted across all bones and checked after each cube is added, so exactly 256
                // pass.
                if (++cubes > MAX_CUBES) throw new IOException("more than " + MAX_CUBES + " cubes");
            }
            // a bone sits at the offset of its pivot from its parent's, with Y flipped
            geometryBones.add(new Bone(name, parent,
                    pivot[0] - parentPivot[0], -(pivot[1] - parentPivot[1]), pivot[2] - parentPivot[2],
                    (float) Math.toRadians(rot[0]), (float) Math.toRadians(rot[1]), (float) Math.toRadians(rot[2]),
                    List.copyOf(boneCubes)));
            // Only kept bones enter names, so the animation file is parsed against them and never
            // against reserved bones.
            names.add(name);
            // Checked after the add, so 64 bones pass and the 65th throws.
            if (geometryBones.size() > MAX_BONES) throw new IOException("more than " + MAX_BONES + " bones");
        }

        // A model whose bones are all reserved, or have no cubes, fails here.
        if (cubes == 0) throw new IOException("the model has no cubes");

        // Clips are parsed whenever an animation file is present, regardless of meta.animation,
        // and an absent file gives an empty map.
        Map<String, CosmeticAnimation> clips = animations == null ? Map.of()
                : CosmeticAnimation.parse(new String(animations, StandardCharsets.UTF_8), names);
        // The bone list is copied into an unmodifiable list, while the texture array is passed
        // through as is.
        return new CosmeticBundle(meta, List.copyOf(geometryBones), clips, texWidth, texHeight, texture);
    }

    /** A Bedrock per-face UV: each face carries its own rectangle and rotation.
     *  Faces a model says nothing about stay {@code null}, and a cube with no
     *  face on it at all is rejected.
     */
    private static Face[] faces(JsonObject map, String bone) throws IOException {
        // Sides that are absent or not objects stay null; keys in the uv object that are not in
        // SIDES are ignored.
        Face[] faces = new Face[FaceCube.SIDES.length];
        boolean any = false;
        for (int slot = 0; slot < FaceCube.SIDES.length; slot++) {
            String side = FaceCube.SIDES[slot];
            if (!map.has(side) || !map.get(side).isJsonObject()) continue;
            JsonObject face = map.getAsJsonObject(side);
            // Once a side is given as an object, both uv and uv_size are required.
            if (!face.has("uv") || !face.get("uv").isJsonArray()) {
                throw new IOException("face '" + side + "' of a cube in '" + bone + "' has no uv");
            }
            float[] uv = pair(face, "uv");
            float[] size = face.has("uv_size") && face.get("uv_size").isJsonArray()
                    ? pair(face, "uv_size") : null;
            if (size == null) {
                throw new IOException("face '" + side + "' of a cube in '" + bone + "' has no uv_size");
            }
            // Negative multiples pass too: -90 % 90 is 0, and so is 270 % 90.
            int rotation = face.has("uv_rotation") && face.get("uv_rotation").isJsonPrimitive()
                    ? face.get("uv_rotation").getAsInt() : 0;
            if (rotation % 90 != 0) {
                throw new IOException("face '" + side + "' of a cube in '" + bone
                        + "' has a uv_rotation that is not a multiple of 90");
            }

            // the sides in slots 2 and 3 take their rectangle corners swapped
            float u1 = uv[0];
            float v1 = uv[1];
            float u2 = uv[0] + size[0];
            float v2 = uv[1] + size[1];
            // Example: uv [8, 0] with uv_size [8, 8] gives (16, 8, 8, 0) in slots 2 and 3, and (8,
            // 0, 16, 8) elsewhere.
            if (slot == 2 || slot == 3) {
                faces[slot] = new Face(u2, v2, u1, v1, rotation);
            } else {
                faces[slot] = new Face(u1, v1, u2, v2, rotation);
            }
            any = true;
        }
        // A uv object with none of the known sides is rejected rather than falling back to box UV.
        if (!any) throw new IOException("a cube in '" + bone + "' has per-face uv with no faces");
        return faces;
    }

    private static int number(JsonObject object, String key, int fallback) {
        // Any primitive goes through getAsInt, so a numeric string such as "128" is accepted and a
        // fractional number is cut to an int.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : fallback;
    }

    /** {@code key} as three numbers, or {@code missing} when the key is absent. */
    private static float @Nullable [] triple(JsonObject object, String key, float @Nullable [] missing) throws IOException {
        // Only absence gives the fallback; a present value that is not a three-element array
        // throws rather than being defaulted.
        if (!object.has(key)) return missing;
        if (!object.get(key).isJsonArray() || object.getAsJsonArray(key).size() != 3) {
            throw new IOException("'" + key + "' must be three numbers");
        }
        JsonArray array = object.getAsJsonArray(key);
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /** {@code [u, v]}: a Bedrock UV pair. */
    private static float[] pair(JsonObject object, String key) throws IOException {
        // Callers check that the key holds an array; only its length is checked here.
        JsonArray array = object.getAsJsonArray(key);
        if (array.size() != 2) throw new IOException("'" + key + "' must be two numbers");
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat()};
    }
}
