/*
 * Turns a parsed bundle into a humanoid-shaped model and poses it each frame. build groups bones
 * by parent name, bonePart builds the part tree depth first, and the finished bone tree hangs
 * under the body of an otherwise empty humanoid skeleton. The constructor saves the resting pose
 * of every bone and rotated cube, and sorts wing bones by name prefix. setupAnim restores those
 * poses, then either adds weighted animation tracks, evaluated through one Molang scope, or adds a
 * procedural wing flap. The scope and the sample buffer belong to the instance and are overwritten
 * on every call.
 */
package me.zalvivo.capesmod.cosmetic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * A cosmetic built from a {@link CosmeticBundle}: Bedrock bones become a model part tree,
 * animated by the bundle's {@link CosmeticAnimation}s, or with a wing flap when it has none
 * and its metadata asks for {@code wings}.
 */
public final class CosmeticModel extends HumanoidModel<HumanoidRenderState> {

    /**
     * Handed to box-UV cubes so that all six faces are baked.
     */
    private static final EnumSet<Direction> ALL_FACES = EnumSet.allOf(Direction.class);

    public final Identifier texture;
    /** The bundle's display name. */
    public final String title;
    /**
     * True only when the bundle has no animations at all and its metadata animation is exactly
     * "wings", so bundle animations always take precedence over the flap.
     */
    private final boolean flaps;
    /**
     * Bones whose names start with "left_wing" (so "left_wing_tip" counts too); setupAnim turns
     * them opposite to rightWings, mirroring the flap.
     */
    private final List<ModelPart> leftWings = new ArrayList<>();
    private final List<ModelPart> rightWings = new ArrayList<>();
    /** Every bone and rotated cube part, restored to its resting pose each frame. */
    private final Map<ModelPart, PartPose> rest;
    /** Bedrock bone names to parts, for animation tracks. */
    private final Map<String, ModelPart> byName;
    /**
     * Looked up by name in animate: "swim", "sneak", "ride", "walk" and "idle"; any other name is
     * never played.
     */
    private final Map<String, CosmeticAnimation> animations;
    /**
     * Variables for track expressions; animate fills slots 0 and 2 to 11 once per frame, and apply
     * sets slot 1 before each animation's tracks are sampled.
     */
    private final Molang.Scope scope = new Molang.Scope();
    /**
     * Scratch buffer for one three-axis sample, reused by every track so sampling allocates
     * nothing.
     */
    private final float[] sample = new float[3];

    private CosmeticModel(ModelPart root, Identifier texture, CosmeticBundle bundle,
            Map<String, ModelPart> byName, List<ModelPart> rotated) {
        super(root);
        this.texture = texture;
        this.title = bundle.meta().name();
        this.byName = byName;
        this.animations = bundle.animations();
        this.flaps = animations.isEmpty() && bundle.meta().animation().equals("wings");
        this.rest = new HashMap<>();
        // Only bones and rotated-cube parts need rest entries; plain cubes live inside their bone
        // and move with it.
        for (var entry : byName.entrySet()) {
            rest.put(entry.getValue(), entry.getValue().storePose());
            if (entry.getKey().startsWith("left_wing")) leftWings.add(entry.getValue());
            else if (entry.getKey().startsWith("right_wing")) rightWings.add(entry.getValue());
        }
        for (ModelPart part : rotated) rest.put(part, part.storePose());
    }

    /** Whether anything moves the model. */
    public boolean animated() {
        return flaps || !animations.isEmpty();
    }

    /**
     * Throws IOException when bones cannot all be reached from a root, so a bundle is either used
     * whole or rejected.
     */
    public static CosmeticModel build(CosmeticBundle bundle, Identifier texture) throws IOException {
        // A bone whose parent name matches no bone is stored here but is never visited, so the
        // size check below rejects it.
        Map<String, List<CosmeticBundle.Bone>> children = new HashMap<>();
        List<CosmeticBundle.Bone> roots = new ArrayList<>();
        for (CosmeticBundle.Bone bone : bundle.bones()) {
            if (bone.parent() == null) roots.add(bone);
            else children.computeIfAbsent(bone.parent(), k -> new ArrayList<>()).add(bone);
        }
        Map<String, ModelPart> byName = new HashMap<>();
        List<ModelPart> rotated = new ArrayList<>();
        Map<String, ModelPart> body = new HashMap<>();
        for (CosmeticBundle.Bone root : roots) {
            body.put(root.name(), bonePart(root, children, byName, rotated,
                    bundle.textureWidth(), bundle.textureHeight(), 0));
        }
        // Bones in a loop never hang off a root, so they never reach byName.
        if (byName.size() != bundle.bones().size()) {
            throw new IOException("the bones form a loop");
        }
        // HumanoidModel needs all these parts; only the body carries the bones.
        Map<String, ModelPart> root = new HashMap<>();
        // The head needs a "hat" child for the HumanoidModel constructor; the arm and leg pivots
        // match the standard player model.
        root.put("head", empty(Map.of("hat", empty(Map.of(), PartPose.ZERO)), PartPose.ZERO));
        root.put("body", empty(body, PartPose.ZERO));
        root.put("right_arm", empty(Map.of(), PartPose.offset(-5.0f, 2.0f, 0.0f)));
        root.put("left_arm", empty(Map.of(), PartPose.offset(5.0f, 2.0f, 0.0f)));
        root.put("right_leg", empty(Map.of(), PartPose.offset(-1.9f, 12.0f, 0.0f)));
        root.put("left_leg", empty(Map.of(), PartPose.offset(1.9f, 12.0f, 0.0f)));
        ModelPart rootPart = empty(root, PartPose.ZERO);
        return new CosmeticModel(rootPart, texture, bundle, byName, rotated);
    }

    /**
     * Setting both the initial and the current pose means a reset returns to this pose and the
     * first frame already starts there.
     */
    private static ModelPart empty(Map<String, ModelPart> children, PartPose pose) {
        ModelPart part = new ModelPart(List.of(), children);
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }

    private static ModelPart bonePart(CosmeticBundle.Bone bone,
            Map<String, List<CosmeticBundle.Bone>> children, Map<String, ModelPart> byName,
            List<ModelPart> rotated, int texW, int texH, int depth) throws IOException {
        // With repeated names a child lookup can lead back to an ancestor, and this cap ends that
        // recursion; any chain deeper than 64 bones is rejected with the same message.
        if (depth > 64) throw new IOException("the bones form a loop");
        Map<String, ModelPart> kids = new HashMap<>();
        for (CosmeticBundle.Bone child : children.getOrDefault(bone.name(), List.of())) {
            kids.put(child.name(), bonePart(child, children, byName, rotated, texW, texH, depth + 1));
        }
        List<ModelPart.Cube> plain = new ArrayList<>();
        int n = 0;
        for (CosmeticBundle.Cube cube : bone.cubes()) {
            ModelPart.Cube baked = bake(cube, texW, texH);
            // A rotated cube gets its own child part, so it pivots about its own point instead of
            // the bone's; n numbers these children within one bone only.
            if (cube.rotated()) {
                ModelPart part = new ModelPart(List.of(baked), Map.of());
                PartPose cubePose = PartPose.offsetAndRotation(cube.px(), cube.py(), cube.pz(),
                        cube.xRot(), cube.yRot(), cube.zRot());
                part.setInitialPose(cubePose);
                part.loadPose(cubePose);
                kids.put("~" + (n++), part);
                // Collected so the constructor stores their rest pose; animation tracks never
                // target them because they are absent from byName.
                rotated.add(part);
            } else {
                plain.add(baked);
            }
        }
        ModelPart part = new ModelPart(plain, kids);
        var pose = PartPose.offsetAndRotation(bone.x(), bone.y(), bone.z(),
                bone.xRot(), bone.yRot(), bone.zRot());
        part.setInitialPose(pose);
        part.loadPose(pose);
        byName.put(bone.name(), part);
        return part;
    }

    private static ModelPart.Cube bake(CosmeticBundle.Cube cube, int texW, int texH) {
        // Per-face UVs go to FaceCube; otherwise one box UV at (u, v) is used, with the same
        // inflate on all three axes and optional mirroring.
        if (cube.faces() != null) {
            return new FaceCube(
                    cube.x(), cube.y(), cube.z(), cube.w(), cube.h(), cube.d(),
                    cube.inflate(), cube.faces(), texW, texH);
        }
        return new ModelPart.Cube(cube.u(), cube.v(), cube.x(), cube.y(), cube.z(),
                cube.w(), cube.h(), cube.d(), cube.inflate(), cube.inflate(), cube.inflate(),
                cube.mirror(), texW, texH, ALL_FACES);
    }

    @Override
    public void setupAnim(HumanoidRenderState state) {
        // The parent poses the standard humanoid parts first; the bone poses are then reset, so
        // nothing from the previous frame carries over.
        super.setupAnim(state);
        // Animations add onto the current pose, so start each frame from rest.
        for (var entry : rest.entrySet()) entry.getKey().loadPose(entry.getValue());
        if (!animations.isEmpty()) {
            animate(state);
            return;
        }
        if (!flaps) return;
        // Worked numbers: at speed 0, t = 0.55 + 0.07·sin(0.07·age), so between 0.48 and 0.62 rad;
        // at speed 1, t = 0.15 + 0.32·sin(0.37·age), so between −0.17 and 0.47 rad. The flap adds
        // ±0.03 rad of roll with a period of about 126 ticks.
        float speed = Mth.clamp(state.walkAnimationSpeed, 0.0f, 1.0f);
        float age = state.ageInTicks;
        float t = 0.55f - 0.4f * speed
                + (float) Math.sin(age * (0.07f + 0.3f * speed)) * (0.07f + 0.25f * speed);
        float flap = (float) Math.sin(age * 0.05f) * 0.03f;
        for (ModelPart wing : leftWings) {
            wing.yRot -= t;
            wing.zRot -= flap;
        }
        for (ModelPart wing : rightWings) {
            wing.yRot += t;
            wing.zRot += flap;
        }
    }

    /** Fills the Molang scope, then plays swim, sneak or ride when they apply, else blends walk and idle by speed. */
    private void animate(HumanoidRenderState state) {
        // Slot map: 0 seconds alive, 2 speed scaled by 4.3, 3 walk position, 4 to 9 flags for
        // crouch, moving (speed above 0.05), in water, swimming, fall flying and passenger, 10
        // pitch, 11 head yaw relative to the body.
        float[] v = scope.values;
        float seconds = state.ageInTicks / 20f;
        float speed = Mth.clamp(state.walkAnimationSpeed, 0.0f, 1.0f);
        v[0] = seconds;
        v[2] = speed * 4.3f;
        v[3] = state.walkAnimationPos;
        v[4] = state.isCrouching ? 1f : 0f;
        v[5] = speed > 0.05f ? 1f : 0f;
        v[6] = state.isInWater ? 1f : 0f;
        v[7] = state.isVisuallySwimming ? 1f : 0f;
        v[8] = state.isFallFlying ? 1f : 0f;
        v[9] = state.isPassenger ? 1f : 0f;
        v[10] = state.xRot;
        // Java % keeps the sign, so both ends are wrapped into [−180, 180): yRot 350 with bodyRot
        // 10 gives 340 and then −20; a difference of −350 becomes 10.
        float yaw = state.yRot - state.bodyRot;
        yaw %= 360f;
        if (yaw >= 180f) yaw -= 360f;
        else if (yaw < -180f) yaw += 360f;
        v[11] = yaw;

        CosmeticAnimation swim = animations.get("swim");
        CosmeticAnimation sneak = animations.get("sneak");
        CosmeticAnimation ride = animations.get("ride");
        // Priority is swim, then sneak, then ride; the first that applies plays alone at full
        // weight, even when the player is also walking.
        if (state.isVisuallySwimming && swim != null) {
            apply(swim, 1f, seconds);
        } else if (state.isCrouching && sneak != null) {
            apply(sneak, 1f, seconds);
        } else if (state.isPassenger && ride != null) {
            apply(ride, 1f, seconds);
        } else {
            CosmeticAnimation walkAnim = animations.get("walk");
            CosmeticAnimation idle = animations.get("idle");
            // The weights sum to one: at speed 0.3, walk plays at 0.3 and idle at 0.7; without a
            // walk animation idle plays at full weight. Near-zero weights are skipped entirely.
            float move = walkAnim != null ? speed : 0f;
            if (walkAnim != null && move > 0.001f) apply(walkAnim, move, seconds);
            if (idle != null && 1f - move > 0.001f) apply(idle, 1f - move, seconds);
        }
    }

    /**
     * Each track adds weight times its sample onto the rest pose: rotation from degrees to
     * radians, position with y negated, and scale as its offset from 1, so a weight of 0.5 on
     * scale 2 adds 0.5 and a neutral scale of 1 adds nothing.
     */
    private void apply(CosmeticAnimation animation, float weight, float seconds) {
        float clock = animation.clock(seconds);
        scope.values[1] = clock;
        float[] out = sample;
        for (var entry : animation.bones.entrySet()) {
            ModelPart part = byName.get(entry.getKey());
            if (part == null) continue; // track names bones the mesh lacks
            CosmeticAnimation.BoneTracks tracks = entry.getValue();
            if (tracks.rotation() != null) {
                tracks.rotation().sample(clock, scope, out);
                part.xRot += weight * (float) Math.toRadians(out[0]);
                part.yRot += weight * (float) Math.toRadians(out[1]);
                part.zRot += weight * (float) Math.toRadians(out[2]);
            }
            if (tracks.position() != null) {
                tracks.position().sample(clock, scope, out);
                part.x += weight * out[0];
                part.y -= weight * out[1]; // Bedrock y is up; ours points down
                part.z += weight * out[2];
            }
            if (tracks.scale() != null) {
                tracks.scale().sample(clock, scope, out);
                part.xScale += weight * (out[0] - 1f);
                part.yScale += weight * (out[1] - 1f);
                part.zScale += weight * (out[2] - 1f);
            }
        }
    }
}
