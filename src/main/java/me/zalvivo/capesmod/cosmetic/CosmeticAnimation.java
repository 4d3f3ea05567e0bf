package me.zalvivo.capesmod.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The parsed animations of one cosmetic animation.json.
 *
 * <p>Only the rotation, position and scale channels of bones are read. Every value is a number or a Molang
 * expression, under hard limits: twelve animations per file, 120 keyframes per curve and 600 seconds per animation.
 * Anything over them or unreadable refuses the file.
 */
public final class CosmeticAnimation {
    /** The ceiling on animations in one file. */
    public static final int MAX_ANIMATIONS = 12;
    /** The ceiling on keyframes in one bone curve. */
    public static final int MAX_KEYS = 120;
    /** Longest animation accepted, seconds. */
    public static final float MAX_LENGTH = 600F;
    /** The animation names we actually play. */
    public static final Set<String> PLAYED = Set.of("idle", "walk", "sneak", "swim", "ride");

    /** One keyframe: a time and a value, x/y/z as Molang (so {@code 2+math.sin(q.life_time*90)*10} is a key). */
    public record Key(float time, Molang.Expr x, Molang.Expr y, Molang.Expr z, boolean smooth) {
    }

    /** One bone's animated channels. Any of them may be null; channels are independent like in the format. */
    public record BoneTracks(@Nullable Track rotation, @Nullable Track position, @Nullable Track scale) {
    }

    /** One curve: keyframes sorted by time, sampled linearly (or Catmull-Rom when a key asks for it). */
    public static final class Track {
        /**
         * Keys are sorted by time and never empty, because track() returns null instead of
         * building an empty curve.
         */
        private final Key[] keys;

        private Track(List<Key> keys) {
            this.keys = keys.toArray(new Key[0]);
        }

        /**
         * Samples the curve at {@code time} into {@code out} (three floats), clamping outside the key range.
         */
        public void sample(float time, Molang.Scope scope, float[] out) {
            Key[] k = keys;
            // With one key, or before the first key, the first value is held.
            if (k.length == 1 || time <= k[0].time) {
                value(k[0], scope, out);
                return;
            }
            int last = k.length - 1;
            if (time >= k[last].time) {
                value(k[last], scope, out);
                return;
            }
            int i = 0;
            // This linear scan finds i with k[i].time <= time < k[i + 1].time. It stops at last -
            // 1 so that i + 1 stays in range. There are at most 120 keys.
            while (i < last - 1 && time >= k[i + 1].time) {
                i++;
            }
            Key a = k[i];
            Key b = k[i + 1];
            float span = b.time - a.time;
            // A zero span gives t = 1 instead of a division by zero.
            float t = span <= 0F ? 1F : (time - a.time) / span;
            float[] va = new float[3];
            float[] vb = new float[3];
            value(a, scope, va);
            value(b, scope, vb);
            // Plain linear blending applies only when neither end of the segment asks for
            // smoothing.
            if (!a.smooth && !b.smooth) {
                for (int axis = 0; axis < 3; axis++) {
                    out[axis] = va[axis] + (vb[axis] - va[axis]) * t;
                }
                return;
            }
            // Catmull-Rom needs the keys around the segment, clamped at the curve's ends.
            float[] v0 = new float[3];
            float[] v3 = new float[3];
            // On the first segment v0 repeats va, and on the last segment v3 repeats vb.
            value(k[Math.max(0, i - 1)], scope, v0);
            value(k[Math.min(last, i + 2)], scope, v3);
            for (int axis = 0; axis < 3; axis++) {
                out[axis] = catmullRom(v0[axis], va[axis], vb[axis], v3[axis], t);
            }
        }

        private static void value(Key key, Molang.Scope scope, float[] out) {
            out[0] = key.x.eval(scope);
            out[1] = key.y.eval(scope);
            out[2] = key.z.eval(scope);
        }

        private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
            float t2 = t * t;
            float t3 = t2 * t;
            // This is uniform Catmull-Rom: t = 0 yields p1 and t = 1 yields p2, so the curve
            // passes through each key.
            return 0.5F * (2F * p1
                    + (p2 - p0) * t
                    + (2F * p0 - 5F * p1 + 4F * p2 - p3) * t2
                    + (3F * p1 - p0 - 3F * p2 + p3) * t3);
        }
    }

    public final String name;
    /** Animation length in seconds: the file's own declaration, else the last keyframe time. */
    public final float length;
    public final boolean loop;
    public final Map<String, BoneTracks> bones;

    private CosmeticAnimation(String name, float length, boolean loop, Map<String, BoneTracks> bones) {
        this.name = name;
        this.length = length;
        this.loop = loop;
        this.bones = bones;
    }

    /** The point in the animation to play at {@code time}: wrapped when it loops, held when it does not. */
    public float clock(float time) {
        // A zero length, meaning no keys and no declaration, pins to 0 and avoids a float % 0,
        // which would give NaN.
        if (length <= 0F) {
            return 0F;
        }
        // With length 2 and time 5, a looping animation plays at 1 and a held one stays at 2.
        return loop ? time % length : Math.min(time, length);
    }

    /**
     * Parses an animation.json. Refuses, with a reason, anything over the bounds or with keyframes we cannot read.
     *
     * @param boneNames model bone names (lowercase) a moved bone must exist in
     * @return the animations, in file order, keyed by lowercase name
     */
    public static Map<String, CosmeticAnimation> parse(String json, Set<String> boneNames) throws IOException {
        JsonObject root;
        try {
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("animation.json is not valid JSON");
        }
        if (!root.has("animations") || !root.get("animations").isJsonObject()) {
            throw new IOException("animation.json has no \"animations\"");
        }
        Map<String, CosmeticAnimation> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("animations").entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            // Only the text after the last dot is kept, so "animation.cape.idle" becomes "idle".
            // Two keys ending alike share one entry, and the later one replaces the earlier.
            String name = entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            // This is checked before adding, so twelve pass and the thirteenth refuses the file.
            // Skipped non-object entries do not count.
            if (parsed.size() >= MAX_ANIMATIONS) {
                throw new IOException("more than " + MAX_ANIMATIONS + " animations");
            }
            JsonObject body = entry.getValue().getAsJsonObject();
            // Only a JSON boolean true loops. Strings, including "true", do not.
            boolean loop = body.has("loop") && body.get("loop").isJsonPrimitive()
                    && body.get("loop").getAsJsonPrimitive().isBoolean() && body.get("loop").getAsBoolean();
            float declared = body.has("animation_length") && body.get("animation_length").isJsonPrimitive()
                    ? body.get("animation_length").getAsFloat() : 0F;
            Map<String, BoneTracks> bones = new LinkedHashMap<>();
            float lastKey = 0F;
            if (body.has("bones") && body.get("bones").isJsonObject()) {
                for (Map.Entry<String, JsonElement> bone : body.getAsJsonObject("bones").entrySet()) {
                    String boneName = bone.getKey().toLowerCase(Locale.ROOT);
                    // The bone name is checked before its value, so even a non-object entry must
                    // name a model bone.
                    if (!boneNames.contains(boneName)) {
                        throw new IOException("animation \"" + name + "\" moves a bone the model does not have: "
                                + bone.getKey());
                    }
                    if (!bone.getValue().isJsonObject()) {
                        continue;
                    }
                    JsonObject channels = bone.getValue().getAsJsonObject();
                    Track rotation = track(channels, "rotation", name, boneName, 0F);
                    Track position = track(channels, "position", name, boneName, 0F);
                    // Scale rests at 1 so that a missing component keeps the size; rotation and
                    // position rest at 0.
                    Track scale = track(channels, "scale", name, boneName, 1F);
                    for (Track t : new Track[]{rotation, position, scale}) {
                        if (t != null) {
                            // Keys are sorted, so the last one holds the track's latest time.
                            lastKey = Math.max(lastKey, t.keys[t.keys.length - 1].time);
                        }
                    }
                    // A bone with no channel present is left out.
                    if (rotation != null || position != null || scale != null) {
                        bones.put(boneName, new BoneTracks(rotation, position, scale));
                    }
                }
            }
            // With no declared length and the latest key at 2.5, the length is 2.5.
            float length = declared <= 0F ? lastKey : declared;
            // This catches declared lengths over 600; each key time was already limited to 600 on
            // its own.
            if (length > MAX_LENGTH) {
                throw new IOException("animation \"" + name + "\" is longer than " + (int) MAX_LENGTH + " seconds");
            }
            // Map.copyOf gives an unmodifiable map whose iteration order is unspecified.
            parsed.put(name, new CosmeticAnimation(name, length, loop, Map.copyOf(bones)));
        }
        return parsed;
    }

    /** Parses one channel; a bare array or number is a single keyframe at time zero, the format allows both. */
    @Nullable
    private static Track track(JsonObject channels, String channel, String animation, String bone, float rest)
            throws IOException {
        if (!channels.has(channel)) {
            return null;
        }
        JsonElement node = channels.get(channel);
        List<Key> keys = new ArrayList<>();
        String where = "animation \"" + animation + "\", bone \"" + bone + "\", " + channel;
        // An object carrying vector, post or pre is one keyframe, not a map of times.
        if (node.isJsonObject() && (node.getAsJsonObject().has("vector")
                || node.getAsJsonObject().has("post") || node.getAsJsonObject().has("pre"))) {
            keys.add(key(0F, node.getAsJsonObject(), where, rest));
        } else if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> frame : node.getAsJsonObject().entrySet()) {
                float time;
                try {
                    time = Float.parseFloat(frame.getKey());
                } catch (NumberFormatException e) {
                    throw new IOException(where + ": keyframe time '" + frame.getKey() + "' is not a number");
                }
                // Valid times run from 0 to 600, both ends included.
                if (!(time >= 0F && time <= MAX_LENGTH)) {
                    throw new IOException(where + ": keyframe time " + frame.getKey() + " is out of range");
                }
                keys.add(key(time, frame.getValue(), where, rest));
                // This is checked after adding, so 120 keys pass and the 121st refuses the file.
                if (keys.size() > MAX_KEYS) {
                    throw new IOException(where + ": more than " + MAX_KEYS + " keyframes");
                }
            }
        } else {
            keys.add(key(0F, node, where, rest));
        }
        // An empty object yields no keys, so the channel is treated as absent.
        if (keys.isEmpty()) {
            return null;
        }
        // File order of the times is not relied on. List.sort is stable, so equal times keep their
        // file order.
        keys.sort((a, b) -> Float.compare(a.time, b.time));
        return new Track(keys);
    }

    /**
     * Reads one keyframe value: a number, a three-array, or an object carrying a post/vector/pre value and an optional
     * Catmull-Rom lerp mode.
     */
    private static Key key(float time, JsonElement value, String where, float rest) throws IOException {
        boolean smooth = false;
        JsonElement vector = value;
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            // The lerp mode is compared ignoring case. Any other mode stays linear.
            smooth = object.has("lerp_mode") && object.get("lerp_mode").isJsonPrimitive()
                    && object.get("lerp_mode").getAsString().equalsIgnoreCase("catmullrom");
            // When a key carries several values, post wins over vector, and vector wins over pre.
            if (object.has("post")) {
                vector = object.get("post");
            } else if (object.has("vector")) {
                vector = object.get("vector");
            } else if (object.has("pre")) {
                vector = object.get("pre");
            } else {
                throw new IOException(where + ": keyframe at " + time + " has no value");
            }
        }
        Molang.Expr x;
        Molang.Expr y;
        Molang.Expr z;
        if (vector.isJsonArray()) {
            JsonArray components = vector.getAsJsonArray();
            if (components.size() != 3) {
                throw new IOException(where + ": keyframe at " + time + " must have three values");
            }
            x = expr(components.get(0), where, rest);
            y = expr(components.get(1), where, rest);
            z = expr(components.get(2), where, rest);
        } else if (vector.isJsonPrimitive()) {
            // One value drives all three axes, so a scale of 2 becomes (2, 2, 2).
            x = y = z = expr(vector, where, rest);
        } else {
            throw new IOException(where + ": keyframe at " + time + " is neither a value nor a list");
        }
        return new Key(time, x, y, z, smooth);
    }

    /** A keyframe component: a literal number or a Molang expression; non-values and empty text fall back to rest. */
    private static Molang.Expr expr(JsonElement value, String where, float rest) throws IOException {
        // JSON null, arrays and objects are not primitives, so they fall back to the channel's
        // rest value.
        if (!value.isJsonPrimitive()) {
            return Molang.constant(rest);
        }
        if (value.getAsJsonPrimitive().isNumber()) {
            // Number literals skip Molang parsing entirely.
            return Molang.constant(value.getAsFloat());
        }
        String text = value.getAsString().trim();
        if (text.isEmpty()) {
            return Molang.constant(rest);
        }
        try {
            return Molang.parse(text);
        } catch (IOException e) {
            // The location is prefixed so the refusal names the animation, bone and channel.
            throw new IOException(where + ": " + e.getMessage());
        }
    }
}
