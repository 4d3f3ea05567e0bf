package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Stand-in for the game's HumanoidModel: head (with hat), body, arms and legs. */
public class HumanoidModel<S extends HumanoidRenderState> extends EntityModel<S> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(S state) {
        super.setupAnim(state);
        // Poses only the head, a walk swing and crouching; the game also poses attacks, riding and
        // held items, and swings the arms at full walk speed, not 0.7.
        head.yRot = (state.yRot - state.bodyRot) * ((float) Math.PI / 180f);
        head.xRot = state.xRot * ((float) Math.PI / 180f);
        float swing = (float) Math.cos(state.walkAnimationPos * 0.6662f) * 1.4f * state.walkAnimationSpeed;
        rightLeg.xRot = swing;
        leftLeg.xRot = -swing;
        rightArm.xRot = -swing * 0.5f;
        leftArm.xRot = swing * 0.5f;
        if (state.isCrouching) {
            body.xRot = 0.5f;
            head.y = 4.2f;
        }
    }
}
