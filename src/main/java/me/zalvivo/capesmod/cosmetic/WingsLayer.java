package me.zalvivo.capesmod.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumSet;
import java.util.Locale;

import me.zalvivo.capesmod.cape.CapeRenderTypes;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.BlockedPlayers;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.FlairHolder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

/**
 * A pair of wings on the back. They follow the body's pose and beat slowly, spread open so the
 * pair spans about 1.9 times the model's width (the screens size their frames by that), and are
 * skipped while the player is invisible.
 */
public class WingsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public enum Wings {
        /**
         * Index order matters: `of` maps a stored or synced index to a constant by position, and
         * the purchase id is built from the name.
         */
        ANGEL("wings_angel", "wings"),
        DEMON("wings_demon", "wings"),
        BUTTERFLY("wings_butterfly", "wings");

        final Identifier texture;
        /** The item pack that provides the texture; the store lists only packs the server names. */
        public final String pack;

        Wings(String texture, String pack) {
            this.texture = Identifier.fromNamespaceAndPath("capesmod", "textures/" + texture + ".png");
            this.pack = pack;
        }

        public static Wings of(int worn) {
            // NONE (-1), UNSET (-2) and anything past the end give null: nothing is drawn.
            return worn >= 0 && worn < values().length ? values()[worn] : null;
        }

        public String key() {
            return "capesmod.wings." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One wing, wings_*.png at 64 x 32: a plate 15 wide, 16 tall and 1 thick reaching out from
     * its hinge. The right wing is the same plate mirrored.
     */
    private static final ModelPart.Cube LEFT = new ModelPart.Cube(0, 0, 0, -2, 0, 15, 16, 1, 0, 0, 0, false,
            64, 32, EnumSet.allOf(Direction.class));
    private static final ModelPart.Cube RIGHT = new ModelPart.Cube(0, 0, -15, -2, 0, 15, 16, 1, 0, 0, 0, true,
            64, 32, EnumSet.allOf(Direction.class));
    /** The hinges sit on the back (the body's back face is at z 2), a pixel either side of the spine, 2 below the neck. */
    private static final float HINGE_X = 1f, HINGE_Y = 2f, HINGE_Z = 2f;
    /**
     * How far each wing swings back from flat, in radians, and the beat on top of it. At 0.35 the
     * pair spans 2 × (1 + 15 × cos 0.35) ≈ 30 pixels, 1.9 times the model's 16.
     */
    private static final float OPEN = 0.35f, BEAT = 0.12f, BEAT_SPEED = 0.1f;

    public WingsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, AvatarRenderState state, float a, float b) {
        draw(pose, Draws.of(nodes), light, state);
    }

    private void draw(PoseStack pose, Draws nodes, int light, AvatarRenderState state) {
        Wings wings = Wings.of(((FlairHolder) state).capesmod$wings());
        if (wings == null || state.isInvisible) return;

        ModelPart body = getParentModel().body;
        float open = OPEN + (float) Math.sin(state.ageInTicks * BEAT_SPEED) * BEAT;
        pose.pushPose();
        // The body's own transform, so the wings lean with it when crouching.
        pose.translate(body.x / 16f, body.y / 16f, body.z / 16f);
        pose.rotate(new Quaternionf().rotationZYX(body.zRot, body.yRot, body.xRot));
        // +Z is the back: the left wing (+X) swings back with a negative turn, the right with a
        // positive one.
        wing(pose, nodes, wings, light, LEFT, HINGE_X, -open);
        wing(pose, nodes, wings, light, RIGHT, -HINGE_X, open);
        pose.popPose();
    }

    private static void wing(PoseStack pose, Draws nodes, Wings wings, int light, ModelPart.Cube plate,
                             float hingeX, float turn) {
        pose.pushPose();
        pose.translate(hingeX / 16f, HINGE_Y / 16f, HINGE_Z / 16f);
        pose.rotate(new Quaternionf().rotationY(turn));
        nodes.draw(pose, CapeRenderTypes.cutout(wings.texture),
                (mx, buffer) -> plate.compile(mx, buffer, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF));
        pose.popPose();
    }

    /* The wings this client has chosen, plus the editor's preview state. */
    public static final class Wear {

        private static final int NONE = -1;
        /** No preview set; distinct from NONE, which previews a bare back. */
        private static final int UNSET = -2;

        private static int preview = UNSET;

        private Wear() {
        }

        public static int chosen() {
            return Purchases.wingsIndex(CapesConfig.getWearWings());
        }

        public static void choose(int index) {
            // An index with no wings stores "", which reads back as NONE.
            CapesConfig.setWearWings(Purchases.wingsId(index));
            // Announce only after the config write, so the new choice is what gets sent.
            CapeSyncClient.announce();
        }

        public static int preview() {
            return preview;
        }

        public static void preview(int index) {
            preview = index;
        }

        /** The wings a player wears: this client's own config, or the synced value for others. */
        public static int wingsFor(String name) {
            if (self(name)) {
                String worn = CapesConfig.getWearWings();
                // Your own wings come from local config, and only if `Purchases.allows` them.
                return Purchases.allows(worn) ? Purchases.wingsIndex(worn) : NONE;
            }
            // An empty, null or blocked name gives NONE without asking the sync.
            return other(name) ? Purchases.wingsIndex(CapeSyncHttp.wornBy(name, "wings")) : NONE;
        }

        private static boolean self(String name) {
            Minecraft client = Minecraft.getInstance();
            // Names compare case-insensitively. With no user or an empty name, this is never self.
            return name != null && !name.isEmpty() && client.getUser() != null
                    && name.equalsIgnoreCase(client.getUser().getName());
        }

        /* A named player who isn't blocked. */
        private static boolean other(String name) {
            return name != null && !name.isEmpty() && !BlockedPlayers.isBlocked(name);
        }
    }
}
