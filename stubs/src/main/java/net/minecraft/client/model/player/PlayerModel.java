package net.minecraft.client.model.player;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.Direction;

/** Stand-in for the game's PlayerModel: the humanoid model at the player's proportions. */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public PlayerModel(ModelPart root) {
        super(root);
    }

    /** The player's model parts, built as the game's wide or slim layer does. */
    public static ModelPart createRoot(boolean slim) {
        // Builds only the base parts and the hat; the game's player mesh also has jacket, sleeve
        // and trouser overlay layers.
        int arm = slim ? 3 : 4;
        return part(Map.of(
                "head", part(Map.of("hat", part(Map.of(), box(0, 0, -4, -8, -4, 8, 8, 8, 0.5f), PartPose.ZERO)),
                        box(0, 0, -4, -8, -4, 8, 8, 8, 0), PartPose.ZERO),
                "body", part(Map.of(), box(16, 16, -4, 0, -2, 8, 12, 4, 0), PartPose.ZERO),
                "right_arm", part(Map.of(), box(40, 16, -arm + 1, -2, -2, arm, 12, 4, 0), PartPose.offset(-5, 2, 0)),
                "left_arm", part(Map.of(), box(32, 48, -1, -2, -2, arm, 12, 4, 0), PartPose.offset(5, 2, 0)),
                "right_leg", part(Map.of(), box(0, 16, -2, 0, -2, 4, 12, 4, 0), PartPose.offset(-1.9f, 12, 0)),
                "left_leg", part(Map.of(), box(16, 48, -2, 0, -2, 4, 12, 4, 0), PartPose.offset(1.9f, 12, 0))),
                List.of(), PartPose.ZERO);
    }

    private static List<ModelPart.Cube> box(int u, int v, float x, float y, float z, float w, float h, float d, float grow) {
        return List.of(new ModelPart.Cube(u, v, x, y, z, w, h, d, grow, grow, grow, false, 64, 64, Set.of(Direction.values())));
    }

    private static ModelPart part(Map<String, ModelPart> children, List<ModelPart.Cube> cubes, PartPose pose) {
        ModelPart part = new ModelPart(cubes, children);
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }
}
