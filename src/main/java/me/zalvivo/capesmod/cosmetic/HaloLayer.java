package me.zalvivo.capesmod.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import me.zalvivo.capesmod.cape.CapeRenderTypes;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.BlockedPlayers;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.FlairHolder;
import me.zalvivo.capesmod.sync.NameHolders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

/**
 * The halo: a ring floating over the head that turns slowly and bobs. It follows where the head
 * is and which way it faces, but stays level, and rises over name lines that carry the player's
 * own name.
 */
public class HaloLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public enum Variant {
        /**
         * Index order matters: `of` maps a stored or synced index to a constant by position, and
         * the purchase id is built from the name.
         */
        GOLD("halo_gold"),
        SILVER("halo_silver"),
        PINK("halo_pink"),
        GLITTER("halo_glitter");

        final Identifier texture;

        Variant(String texture) {
            this.texture = Identifier.fromNamespaceAndPath("capesmod", "textures/" + texture + ".png");
        }

        public static Variant of(int worn) {
            // NONE (-1), UNSET (-2) and anything past the end give null: nothing is drawn.
            return worn >= 0 && worn < values().length ? values()[worn] : null;
        }

        public String key() {
            return "capesmod.halos." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Halos give their own light: block and sky light both at 15. */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** The ring's height over the head's pivot, in pixels: 2.5 over the crown at -8. */
    private static final float ABOVE = 10.5f;
    /** One turn every 200 ticks (10 s), one bob of half a pixel each way every 60 ticks. */
    private static final float SPIN_TICKS = 200f, BOB_TICKS = 60f, BOB = 0.5f;
    /** Vertical band over the head, in blocks, tested against name holders in `shows`. */
    private static final double LOW = 0.1, HIGH = 0.3;

    /**
     * The ring, halo_*.png at 32 x 16: front and back bars share one strip, the two sides
     * another, the right one mirrored. Pixels, centred on the ring, Y down.
     */
    private static final List<ModelPart.Cube> RING = List.of(
            bar(0, 0, -5, -5, 10, 1, false),
            bar(0, 0, -5, 4, 10, 1, false),
            bar(0, 2, -5, -4, 1, 8, false),
            bar(0, 2, 4, -4, 1, 8, true));

    private static ModelPart.Cube bar(int u, int v, float x, float z, float w, float d, boolean mirror) {
        return new ModelPart.Cube(u, v, x, -0.5f, z, w, 1, d, 0, 0, 0, mirror, 32, 16,
                EnumSet.allOf(Direction.class));
    }

    public HaloLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, AvatarRenderState state, float a, float b) {
        draw(pose, Draws.of(nodes), state);
    }

    private void draw(PoseStack pose, Draws nodes, AvatarRenderState state) {
        Variant variant = Variant.of(((FlairHolder) state).capesmod$halo());
        if (variant == null || state.isInvisible) return;
        float clock = ((FlairHolder) state).capesmod$haloClock();
        float lift = ((FlairHolder) state).capesmod$haloLift();

        ModelPart head = getParentModel().head;
        // Paired with the pop below, so nothing leaks into later layers.
        pose.pushPose();
        // Model positions are in pixels, 16 to a block; the lift is already in blocks. Y points
        // down, so up is negative.
        pose.translate(head.x / 16f, head.y / 16f, head.z / 16f);
        float bob = (float) Math.sin(clock * 2 * Math.PI / BOB_TICKS) * BOB;
        pose.translate(0f, -(ABOVE + bob) / 16f - lift, 0f);
        // Only the head's turn, not its nod or tilt, plus the halo's own slow spin.
        pose.rotate(new Quaternionf().rotationY(head.yRot + clock * (float) (2 * Math.PI) / SPIN_TICKS));
        nodes.draw(pose, CapeRenderTypes.cutout(variant.texture), HaloLayer::emit);
        pose.popPose();
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buffer) {
        for (ModelPart.Cube cube : RING) cube.compile(pose, buffer, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }

    /* The halo this client has chosen, plus the editor's preview state. */
    public static final class Halo {

        private static final int NONE = -1;
        /** No preview set; distinct from NONE, which previews a bare head. */
        private static final int UNSET = -2;

        private static int preview = UNSET;

        private Halo() {
        }

        public static int chosen() {
            return Purchases.haloIndex(CapesConfig.getWearHalo());
        }

        /** Wearing a halo takes off the ears; taking it off leaves the ears as they are. */
        public static void choose(int index) {
            boolean on = Variant.of(index) != null;
            // Arguments are halo, ears, bandana. The bandana stays either way.
            CapesConfig.setWear(on ? Purchases.haloId(index) : "", on ? "" : CapesConfig.getWearEars(),
                    CapesConfig.getWearBandana());
            // Announce only after the config write, so the new choice is what gets sent.
            CapeSyncClient.announce();
        }

        public static int preview() {
            return preview;
        }

        public static void preview(int index) {
            preview = index;
        }

        /**
         * The animation clock for previews, in ticks of 50 ms. It wraps every hour (72,000 ticks),
         * a whole number of turns, bobs and heartbeats, so the wrap never shows and the float
         * keeps its precision.
         */
        public static float clock() {
            return (System.currentTimeMillis() % 3_600_000L) / 50f;
        }

        /** The halo a player wears: this client's own config, or the synced value for others. */
        public static int variantFor(String name) {
            if (self(name)) {
                String worn = CapesConfig.getWearHalo();
                // Your own halo comes from local config, and only if `Purchases.allows` it.
                return Purchases.allows(worn) ? Purchases.haloIndex(worn) : NONE;
            }
            // An empty, null or blocked name gives NONE without asking the sync.
            return other(name) ? Purchases.haloIndex(CapeSyncHttp.wornBy(name, "halo")) : NONE;
        }

        /**
         * A halo rides with the name: it shows while the player counts as named (their tag is
         * shown, or a tag the server hides was seen over them lately) and no name line of
         * somebody else sits where the halo goes.
         */
        public static boolean shows(AbstractClientPlayer player, boolean tagShown) {
            return NameHolders.named(player, tagShown) && !NameHolders.covered(player, LOW, HIGH);
        }

        /** How far, in blocks, the halo rises to clear name lines carrying the player's own name; 0 when none are in the way. */
        public static float liftOver(AbstractClientPlayer player) {
            return (float) NameHolders.ownLineTop(player, HIGH);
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
