/*
 * Draws head cosmetics on the player model's head and keeps track of the head wear this client has
 * picked. The render path runs from submit into draw, which reads the worn indices from the render
 * state through FlairHolder. draw turns those indices into Ears and Bandana constants, moves the
 * pose onto the head's pivot and rotation, and queues one draw per mesh part. Wear stores choices
 * in CapesConfig and announces them through CapeSyncClient. It also works out each player's wear
 * from this client's config or from synced values, and holds a separate static preview state for
 * the editor.
 */
package me.zalvivo.capesmod.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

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
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

/**
 * One layer for everything worn on the head (ears, bandanas and the seasonal
 * hat). It follows the head's pose and is skipped while the player is
 * invisible or has something in the head slot.
 */
public class HeadWearLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Constant order is the index that Ears.of decodes and that Wear passes around, so inserting
     * or reordering constants changes what every stored index means. low and high form the
     * vertical band that earsShow tests against name holders.
     */
    public enum Ears {
        WHITE("ears_white", 0.02, 0.23, 0.06f, ""),
        DARK("ears_dark", 0.02, 0.23, 0.06f, ""),
        BUNNY("ears_bunny", 0.08, 0.45, 0.28f, ""),
        CAT("kitten_ears", 0.0, 0.2, 0.05f, "kitten"),
        PHONES_BLUE("kitten_phones_blue", -0.35, 0.33, 0.16f, "kitten"),
        PHONES_PINK("kitten_phones_pink", -0.35, 0.33, 0.16f, "kitten");

        final Identifier texture;
        final double low, high;
        public final float tagLift;
        /** The item pack that provides the texture; empty for the shipped set. */
        public final String pack;

        /**
         * The texture name is turned into an Identifier once, at enum creation; for example
         * "ears_white" becomes capesmod:textures/ears_white.png.
         */
        Ears(String texture, double low, double high, float tagLift, String pack) {
            this.texture = texture(texture);
            this.low = low;
            this.high = high;
            this.tagLift = tagLift;
            this.pack = pack;
        }

        /**
         * Headphones get a two-pass draw, and choosing them removes any bandana.
         */
        boolean headphones() {
            return this == PHONES_BLUE || this == PHONES_PINK;
        }

        /**
         * Out-of-range values map to null, including the NONE (-1) and UNSET (-2) sentinels; with
         * six constants, 6 also gives null. Callers treat null as nothing worn.
         */
        public static Ears of(int worn) {
            return worn >= 0 && worn < values().length ? values()[worn] : null;
        }

        /**
         * Builds a translation key from the lowercased constant name, so PHONES_BLUE gives
         * "capesmod.ears.phones_blue".
         */
        public String key() {
            return "capesmod.ears." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * HEART and BLACK_GOLD share the bandana_black base texture; draw tells them apart by adding
     * extra passes. ROSES uses a different mesh entirely.
     */
    public enum Bandana {
        GRAY("bandana_gray"),
        GREEN("bandana_green"),
        BLUE("bandana_blue"),
        HEART("bandana_black"),
        BLACK_GOLD("bandana_black"),
        ROSES("rose_vine");

        final Identifier texture;

        Bandana(String texture) {
            this.texture = texture(texture);
        }

        /**
         * Same bounds rule as Ears.of: negative or too-large indices give null.
         */
        public static Bandana of(int worn) {
            return worn >= 0 && worn < values().length ? values()[worn] : null;
        }

        public String key() {
            return "capesmod.bandanas." + name().toLowerCase(Locale.ROOT);
        }
    }

    public HeadWearLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, AvatarRenderState state, float a, float b) {
        // Wraps the collector in the Draws helper that draw works with; the two trailing float
        // arguments are not used.
        draw(pose, Draws.of(nodes), light, state);
    }

    private void draw(PoseStack pose, Draws nodes, int light, HumanoidRenderState state) {
        // The render state must implement FlairHolder, or these casts throw ClassCastException.
        Ears ears = Ears.of(((FlairHolder) state).capesmod$ears());
        Bandana bandana = Bandana.of(((FlairHolder) state).capesmod$bandana());
        boolean santa = ((FlairHolder) state).capesmod$hat();
        // Returns before any pushPose, so the pose stack stays balanced whenever nothing is drawn.
        if (state.isInvisible || (ears == null && bandana == null && !santa) || !state.headEquipment.isEmpty()) return;

        ModelPart head = getParentModel().head;
        pose.pushPose();
        // Head pivot coordinates are in model pixels, so dividing by 16 converts them to blocks.
        // Every mesh below is then emitted in head space.
        pose.translate(head.x / 16f, head.y / 16f, head.z / 16f);
        // Applies the head's rotation so the worn pieces turn and nod with the head.
        pose.rotate(new Quaternionf().rotationZYX(head.zRot, head.yRot, head.xRot));

        if (santa) {
            // ChristmasHat.witch() picks the witch hat instead of the santa hat; the two share the
            // same draw path.
            if (ChristmasHat.witch()) {
                nodes.draw(pose, CapeRenderTypes.cutout(WITCH_HAT),
                        (mx, buffer) -> HeadMesh.WITCH_HAT[0].emit(mx, buffer, 0, light));
            } else {
                nodes.draw(pose, CapeRenderTypes.cutout(SANTA_HAT),
                        (mx, buffer) -> HeadMesh.SANTA_HAT[0].emit(mx, buffer, 0, light));
            }
        }

        /* Headphones: the lit body first, then the glowing part at full brightness. */
        if (ears != null && ears.headphones()) {
            // Part 0 is the headphone body, drawn with the scene light. Part 1 is emitted through
            // emitGlowing at FULL_BRIGHT.
            nodes.draw(pose, CapeRenderTypes.cutout(ears.texture),
                    (mx, buffer) -> HeadMesh.KITTEN_PHONES[0].emit(mx, buffer, 0, light));
            nodes.draw(pose, CapeRenderTypes.cutout(ears.texture),
                    (mx, buffer) -> HeadMesh.KITTEN_PHONES[1].emitGlowing(mx, buffer, FULL_BRIGHT));
        } else if (ears != null) {
            // Chooses the mesh: BUNNY uses the bunny mesh, CAT uses the first kitten-ears part,
            // and WHITE and DARK share the plain EARS mesh.
            HeadMesh mesh = ears == Ears.BUNNY ? HeadMesh.BUNNY
                    : ears == Ears.CAT ? HeadMesh.KITTEN_EARS[0] : HeadMesh.EARS;
            nodes.draw(pose, CapeRenderTypes.cutout(ears.texture),
                    (mx, buffer) -> mesh.emit(mx, buffer, 0, light));
        }

        // The rose vine uses the bandana's own texture. The back, front and leaf pieces each bind
        // their own texture, so they need separate draws.
        if (bandana == Bandana.ROSES) {
            nodes.draw(pose, CapeRenderTypes.cutout(bandana.texture),
                    (mx, buffer) -> HeadMesh.ROSE_VINE.emit(mx, buffer, 0, light));
            nodes.draw(pose, CapeRenderTypes.cutout(ROSE_BACK),
                    (mx, buffer) -> HeadMesh.ROSE_BACKS.emit(mx, buffer, 0, light));
            nodes.draw(pose, CapeRenderTypes.cutout(ROSE_FRONT),
                    (mx, buffer) -> HeadMesh.ROSE_FRONTS.emit(mx, buffer, 0, light));
            nodes.draw(pose, CapeRenderTypes.cutout(ROSE_LEAF),
                    (mx, buffer) -> HeadMesh.ROSE_LEAVES.emit(mx, buffer, 0, light));
        } else if (bandana != null) {
            nodes.draw(pose, CapeRenderTypes.cutout(bandana.texture),
                    (mx, buffer) -> HeadMesh.BANDANA.emit(mx, buffer, 0, light));
            // BLACK_GOLD adds a trim at FULL_BRIGHT plus a glow. The glow goes through drawLate
            // with a translucent type, unlike the cutout passes.
            if (bandana == Bandana.BLACK_GOLD) {
                nodes.draw(pose, CapeRenderTypes.cutout(GOLD_TRIM),
                        (mx, buffer) -> HeadMesh.GOLD_TRIM.emit(mx, buffer, 0, FULL_BRIGHT));
                nodes.drawLate(pose, CapeRenderTypes.translucent(GOLD_GLOW),
                        (mx, buffer) -> HeadMesh.GOLD_GLOW.emit(mx, buffer, 0, FULL_BRIGHT));
            }
            if (bandana == Bandana.HEART) {
                nodes.draw(pose, CapeRenderTypes.cutout(HEART),
                        (mx, buffer) -> HeadMesh.HEART_BACK.emit(mx, buffer, 0, FULL_BRIGHT));
                // The halo clock is divided by 20 before heartbeat maps it to the beat value that
                // drives the size and glow below.
                float beat = HeadMesh.heartbeat(((FlairHolder) state).capesmod$haloClock() / 20f);
                /* The front heart scales and brightens its glow with the beat. */
                float[] f = HeadMesh.HEART_FRONT_AT;
                pose.pushPose();
                // HEART_FRONT_AT is in model pixels; y and z are negated and scaled by 1/16 before
                // the heart is placed.
                pose.translate(f[0] / 16f, -f[1] / 16f, -f[2] / 16f);
                // Grows with the beat: beat 0 gives scale 1.0, beat 1 gives 1.16.
                float growth = 1f + 0.16f * beat;
                pose.scale(growth, growth, growth);
                // Glow strength for HEART_GLOW: beat 0 gives round(191.25) = 191, beat 1 gives
                // 255.
                int rim = Math.round(255f * (0.75f + 0.25f * beat));
                nodes.draw(pose, CapeRenderTypes.cutout(HEART),
                        (mx, buffer) -> HeadMesh.HEART_FRONT.emit(mx, buffer, 0, FULL_BRIGHT));
                nodes.drawLate(pose, CapeRenderTypes.translucent(HEART_GLOW),
                        (mx, buffer) -> HeadMesh.HEART_GLOW.emit(mx, buffer, 0, FULL_BRIGHT, rim));
                // Pops the inner push so the heart's scale doesn't carry into anything drawn
                // afterwards.
                pose.popPose();
            }
        }
        // Matches the pushPose made before the head transform.
        pose.popPose();
    }

    /**
     * Packed light with the block and sky halves both at maximum, so parts drawn with it ignore
     * scene lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Vertical band checked against name holders before a bandana is shown. */
    private static final double BANDANA_LOW = -0.15;
    /**
     * The bandana band runs from -0.15 to 0.1 and is passed to NameHolders.covered by
     * bandanaShows.
     */
    private static final double BANDANA_HIGH = 0.1;

    /* The head wear this client has chosen, plus the editor's preview state. */
    public static final class Wear {

        /** Nothing worn. */
        public static final int NONE = -1;
        /** No preview set. */
        public static final int UNSET = -2;

        /**
         * Editor preview indices start at UNSET and change only through previewEars and
         * previewBandana; they are static and never written to config.
         */
        private static int earsPreview = UNSET, bandanaPreview = UNSET;

        private Wear() {
        }

        public static int ears() {
            // Turns the stored ears id from config into an index through Purchases.
            return Purchases.earsIndex(CapesConfig.getWearEars());
        }

        public static int bandana() {
            return Purchases.bandanaIndex(CapesConfig.getWearBandana());
        }

        /** Wearing ears takes off the halo; headphones also take off the bandana. */
        public static void chooseEars(int index) {
            // For a valid index, the halo is cleared and the ears id is stored; the bandana is
            // kept unless these ears are headphones. For NONE, the ears are cleared while the halo
            // and bandana stay. Either way, the result is announced.
            Ears ears = Ears.of(index);
            String halo = CapesConfig.getWearHalo();
            String bandana = CapesConfig.getWearBandana();
            CapesConfig.setWear(ears != null ? "" : halo, ears != null ? Purchases.earsId(index) : "",
                    ears != null && ears.headphones() ? "" : bandana);
            CapeSyncClient.announce();
        }

        public static void chooseBandana(int index) {
            // Turning a bandana on clears any headphones but keeps other ears; an invalid index
            // stores an empty bandana and leaves the ears as they are. The halo is always kept.
            boolean on = Bandana.of(index) != null;
            String ears = CapesConfig.getWearEars();
            CapesConfig.setWear(CapesConfig.getWearHalo(),
                    /* Headphones and a bandana can't be worn together. */
                    on && isHeadphones(ears) ? "" : ears, on ? Purchases.bandanaId(index) : "");
            CapeSyncClient.announce();
        }

        public static boolean isHeadphones(String id) {
            // Headphones are recognised by the "ears.phones" prefix of their stored id.
            return id != null && id.startsWith("ears.phones");
        }

        public static boolean isHeadphones(int index) {
            Ears ears = Ears.of(index);
            return ears != null && ears.headphones();
        }

        public static int earsPreview() {
            return earsPreview;
        }

        public static int bandanaPreview() {
            return bandanaPreview;
        }

        public static void previewEars(int index) {
            earsPreview = index;
        }

        public static void previewBandana(int index) {
            bandanaPreview = index;
        }

        private static boolean self(String name) {
            Minecraft client = Minecraft.getInstance();
            // Compares the name with the logged-in user, ignoring case. A null or empty name, or
            // no user, means the name is not this client's player.
            return name != null && !name.isEmpty() && client.getUser() != null
                    && name.equalsIgnoreCase(client.getUser().getName());
        }

        /** The ears a player wears: this client's own config, or the synced value
         *  for others, and `NONE` otherwise. */
        public static int earsFor(String name) {
            if (self(name)) {
                String worn = CapesConfig.getWearEars();
                // This client's own choice counts only if Purchases.allows accepts it; otherwise
                // it is NONE.
                return Purchases.allows(worn) ? Purchases.earsIndex(worn) : NONE;
            }
            // Other players' ears come from the synced value; blocked or empty names get NONE.
            return other(name) ? Purchases.earsIndex(CapeSyncHttp.wornBy(name, "ears")) : NONE;
        }

        public static int bandanaFor(String name) {
            if (self(name)) {
                String worn = CapesConfig.getWearBandana();
                return Purchases.allows(worn) ? Purchases.bandanaIndex(worn) : NONE;
            }
            // Same rule as earsFor, applied to the synced "bandana" value.
            return other(name) ? Purchases.bandanaIndex(CapeSyncHttp.wornBy(name, "bandana")) : NONE;
        }

        /** True when the ears exist and their band isn't covered by a name holder. */
        public static boolean earsShow(Player player, boolean self, int ears) {
            Ears worn = Ears.of(ears);
            // Uses the band of the specific ears; an invalid index gives false without checking
            // name holders.
            return worn != null && !NameHolders.covered(player, worn.low, worn.high);
        }

        /** Same test for the bandana's band. `self` is unused. */
        public static boolean bandanaShows(Player player, boolean self) {
            return !NameHolders.covered(player, BANDANA_LOW, BANDANA_HIGH);
        }

        /* Anything in the head slot covers the head. */
        public static boolean headCovered(LivingEntity entity) {
            // Any non-empty head-slot item counts as covering the head, matching the check in
            // draw.
            return !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        }

        /* A named player who isn't blocked. */
        private static boolean other(String name) {
            // Requires a non-empty name that BlockedPlayers does not list.
            return name != null && !name.isEmpty() && !BlockedPlayers.isBlocked(name);
        }
    }

    private static Identifier texture(String path) {
        // Every texture lives under the capesmod namespace at textures/<path>.png.
        return Identifier.fromNamespaceAndPath("capesmod", "textures/" + path + ".png");
    }

    /**
     * Extra textures for the BLACK_GOLD, HEART and ROSES passes in draw.
     */
    private static final Identifier GOLD_TRIM = texture("bandana_trim_gold");
    private static final Identifier GOLD_GLOW = texture("bandana_glow_gold");
    private static final Identifier HEART = texture("bandana_heart");
    private static final Identifier HEART_GLOW = texture("bandana_glow_heart");
    private static final Identifier ROSE_FRONT = texture("rose_front");
    private static final Identifier ROSE_BACK = texture("rose_back");
    private static final Identifier ROSE_LEAF = texture("rose_leaf");

    /**
     * Hat textures; draw picks one of them when the hat flag is set.
     */
    private static final Identifier SANTA_HAT = texture("santa_hat");
    private static final Identifier WITCH_HAT = texture("witch_hat");

}
