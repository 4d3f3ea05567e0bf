package me.zalvivo.capesmod.gui;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import me.zalvivo.capesmod.cape.CapeManager;
import me.zalvivo.capesmod.cosmetic.CosmeticHolder;
import me.zalvivo.capesmod.cosmetic.CosmeticModel;
import me.zalvivo.capesmod.cosmetic.HaloLayer;
import me.zalvivo.capesmod.cosmetic.HeadWearLayer;
import me.zalvivo.capesmod.cosmetic.WingsLayer;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.FlairHolder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Renders the local player in GUI previews, capes, wings, halo and all, as a real in-game
 * render, not a drawn approximation.
 *
 * <p>The game's own renderer builds the player's entity render state (so every vanilla layer
 * appears), then only what the preview wants is overridden: the cape texture, the wings texture
 * for plain-winged capes, the skin texture/model (for a skin override), the body rotation (to face
 * front), model-part visibility, and the previewed cosmetic slots (halo, ears, bandana, wings, pet).
 */
public final class EntityPreviewUtil {

    /**
     * Where the model's pivot sits as a fraction of height, up from the feet.
     */
    private static final float PIVOT = 0.625f;
    /**
     * Render states drawn for the card, mapped to the cape each should show.
     */
    private static final Map<EntityRenderState, Optional<Identifier>> cardCapes = new WeakHashMap<>();
    /**
     * The cape the card currently being drawn should show; null outside card rendering.
     */
    private static @Nullable Optional<Identifier> drawing;

    /**
     * Whether the preview shows only previewed cosmetics instead of worn ones ({@link #onlyCard}).
     */
    private static boolean onlyCard;
    /**
     * One-shot vertical offset added to the scene translation. Reset after each draw.
     */
    private static float closeUp;

    private EntityPreviewUtil() {
    }

    /**
     * A null state clears the card cape, just like endCard.
     */
    public static void beginCard(EntityRenderState state) {
        drawing = state == null ? null : cardCapes.get(state);
    }

    public static void endCard() {
        drawing = null;
    }

    /** Whether this render state was built for a preview card rather than for the world. */
    public static boolean isCard(EntityRenderState state) {
        return cardCapes.containsKey(state);
    }

    /**
     * The cape the card being drawn shows, for the local player only; null otherwise.
     */
    public static @Nullable Optional<Identifier> cardCape(AbstractClientPlayer player) {
        // Three outcomes: null means no card override, an empty Optional means the card shows no
        // cape, and a present value is the cape to show.
        return drawing != null && player == Minecraft.getInstance().player ? drawing : null;
    }

    /**
     * Card mode: only previewed cosmetic slots are shown, not worn ones.
     */
    public static void onlyCard(boolean only) {
        onlyCard = only;
    }

    /**
     * Lifts the next drawn scene, one-shot.
     */
    public static void closeUp(float pixels) {
        // The value is added to the scene translation as is, not divided by scale, and render
        // clears it after one draw.
        closeUp = pixels;
    }

    /**
     * Renders the local player into a clipped preview region.
     */
    public static void render(GuiGraphicsExtractor graphics, LocalPlayer player,
                              int x0, int y0, int x1, int y1, float yawDegrees, float pitchDegrees,
                              int scale, @Nullable Identifier cape, @Nullable CosmeticModel back,
                              boolean elytra, boolean plain, boolean walk, float walkPos) {
        render(graphics, player, x0, y0, x1, y1, yawDegrees, pitchDegrees, scale, cape, back, elytra, plain, walk, walkPos, null);
    }

    /**
     * Renders the local player into a clipped preview region, optionally with a skin override.
     */
    public static void render(GuiGraphicsExtractor graphics, LocalPlayer player,
                              int x0, int y0, int x1, int y1, float yawDegrees, float pitchDegrees,
                              int scale, @Nullable Identifier cape, @Nullable CosmeticModel back,
                              boolean elytra, boolean plain, boolean walk, float walkPos,
                              @Nullable SkinOverride skinOverride) {
        render(graphics, player, x0, y0, x1, y1, yawDegrees, pitchDegrees, scale, cape, back, elytra, plain, walk, walkPos, skinOverride, 0);
    }

    public static void render(GuiGraphicsExtractor graphics, LocalPlayer player,
                              int x0, int y0, int x1, int y1, float yawDegrees, float pitchDegrees,
                              int scale, @Nullable Identifier cape, @Nullable CosmeticModel back,
                              boolean elytra, boolean plain, boolean walk, float walkPos,
                              @Nullable SkinOverride skinOverride, int extension) {
        // The clip box grows upward by the extension.
        y0 -= extension;
        graphics.enableScissor(x0, y0, x1, y1);
        // The live player's own renderer builds the state, so every vanilla layer appears.
        LocalPlayer avatarSource = player;
        // Built with partial tick 1 from the live player, so everything its renderer extracts is
        // present before the overrides below.
        EntityRenderState sourceState = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(avatarSource)
                .createRenderState(avatarSource, 1f);
        PlayerSkin source = player.getSkin();

        if (plain && sourceState instanceof HumanoidRenderState humanoid) {
            stripEquipment(humanoid);
        }

        sourceState.lightCoords = 15728880; // full bright
        // No shadow, outline or name tag in a GUI preview.
        sourceState.shadowPieces.clear();
        sourceState.outlineColor = 0;
        sourceState.nameTag = null;

        ((CosmeticHolder) sourceState).capesmod$setBack(back);

        // Slot previews: a previewed item (anything but -2) wins over what is actually worn.
        int halo = HaloLayer.Halo.preview();
        // -2 means nothing is previewed in that slot. Any other value, including -1 for an empty
        // slot, replaces what is worn.
        int wear = halo != -2 ? halo : HaloLayer.Halo.chosen();
        int earPreview = HeadWearLayer.Wear.earsPreview();
        int ears = earPreview != -2 ? earPreview : HeadWearLayer.Wear.ears();
        int bandPreview = HeadWearLayer.Wear.bandanaPreview();
        int band = bandPreview != -2 ? bandPreview : HeadWearLayer.Wear.bandana();

        // Card mode shows only previewed slots.
        if (onlyCard) {
            // In card mode both -2 and the worn item become -1, so only previewed slots show.
            wear = halo >= 0 ? halo : -1;
            ears = earPreview >= 0 ? earPreview : -1;
            band = bandPreview >= 0 ? bandPreview : -1;
        }
        // A previewed halo hides the ears; previewed ears hide the halo (and, if headphones, the
        // bandana); a previewed bandana hides worn headphones.
        if (halo >= 0) {
            ears = -1;
        } else if (earPreview >= 0) {
            wear = -1;
            if (HeadWearLayer.Wear.isHeadphones(earPreview)) band = -1;
        } else if (bandPreview >= 0 && HeadWearLayer.Wear.isHeadphones(ears)) {
            ears = -1;
        }
        ((FlairHolder) sourceState).capesmod$setHalo(wear);
        ((FlairHolder) sourceState).capesmod$setHaloClock(HaloLayer.Halo.clock());
        ((FlairHolder) sourceState).capesmod$setEars(ears);
        ((FlairHolder) sourceState).capesmod$setBandana(band);
        // This only ever hides the hat; otherwise the hat flag is left as the state was built.
        if (onlyCard || wear >= 0 || ears >= 0 || band >= 0) {
            // Head flair (or card mode) hides the hat.
            ((FlairHolder) sourceState).capesmod$setHat(false);
        }
        int wingPreview = WingsLayer.Wear.preview();
        ((FlairHolder) sourceState).capesmod$setWings(
                wingPreview != -2 ? wingPreview : (onlyCard ? -1 : WingsLayer.Wear.chosen()));
        int mount = Pets.preview();
        ((FlairHolder) sourceState).capesmod$setPet(mount >= 0 ? mount : -1);

        // Remembered so the cape layer shows the chosen cape while this card is drawn.
        cardCapes.put(sourceState, Optional.ofNullable(cape));

        if (sourceState instanceof AvatarRenderState avatarState) {
            // Zeroed so the model faces front; the preview's own yaw and pitch go into the pose
            // below.
            avatarState.bodyRot = 0f;
            avatarState.yRot = 0f;
            avatarState.xRot = 0f;

            if (walk) {
                // A fixed walk position at full speed gives a steady pose for the given stride.
                avatarState.walkAnimationPos = walkPos;
                avatarState.walkAnimationSpeed = 1f;
            }

            if (elytra) {
                // The elytra replaces any chest item and uses the player's current elytra
                // rotations.
                avatarState.chestEquipment = new ItemStack(Items.ELYTRA);
                avatarState.elytraRotX = player.elytraAnimationState.getRotX(1f);
                avatarState.elytraRotY = player.elytraAnimationState.getRotY(1f);
                avatarState.elytraRotZ = player.elytraAnimationState.getRotZ(1f);
            }

            ClientAsset.ResourceTexture chosenCape = cape == null ? null : new ClientAsset.ResourceTexture(cape, cape);
            // Plain-winged capes get the vanilla wings texture.
            Identifier autoWings = CapeManager.wingsArePlain(cape) ? CapeManager.VANILLA_WINGS : null;
            ClientAsset.ResourceTexture wingsAsset = autoWings == null ? null : new ClientAsset.ResourceTexture(autoWings, autoWings);
            // A skin override replaces the body texture and model.
            ClientAsset.Texture bodyAsset = skinOverride == null ? source.body() : new ClientAsset.ResourceTexture(skinOverride.texture(), skinOverride.texture());
            PlayerModelType model = skinOverride == null ? source.model() : (skinOverride.slim() ? PlayerModelType.SLIM : PlayerModelType.WIDE);
            // The secure flag stays that of the player's real skin.
            avatarState.skin = new PlayerSkin(bodyAsset, chosenCape, wingsAsset, model, source.secure());
            avatarState.showCape = chosenCape != null;
            // With a skin override every overlay part shows, whatever the player's own model-part
            // settings.
            boolean likeCosmetics = skinOverride != null;

            avatarState.showHat = likeCosmetics || player.isModelPartShown(PlayerModelPart.HAT);
            avatarState.showJacket = likeCosmetics || player.isModelPartShown(PlayerModelPart.JACKET);
            avatarState.showLeftSleeve = likeCosmetics || player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
            avatarState.showRightSleeve = likeCosmetics || player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
            avatarState.showLeftPants = likeCosmetics || player.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
            avatarState.showRightPants = likeCosmetics || player.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
        }

        // Roll flips the model upright, yaw turns it, pitch tilts the view.
        Quaternionf modelPose = new Quaternionf().rotateX(pitchDegrees * 0.017453292F);
        // The Z roll of π turns the model upright; yaw is applied after the pitch.
        Quaternionf pose = new Quaternionf().rotateZ(3.1415927F).mul(modelPose).rotateY(yawDegrees * 0.017453292F);
        float h = avatarSource.getBbHeight();
        float u = h * PIVOT;
        // Rotating the offset to the pivot, 62.5 % of the height up, makes the model turn about
        // that point rather than about the feet; with h = 1.8, u = 1.125 and the added y is 0.9 +
        // 0.0625 − 1.125 = −0.1625.
        Vector3f translation = pose.transform(new Vector3f(0, -u, 0)).add(0, h / 2f + 0.0625f - u, 0);
        translation.add(0, extension / 2f / scale, 0);
        translation.add(0, closeUp, 0);
        closeUp = 0;

        // The entity box is in screen space, so shift it by the current pose's translation.
        Vector2f feet = graphics.pose().transformPosition(new Vector2f(0, 0));
        int backupX = Math.round(feet.x);
        int backupY = Math.round(feet.y);
        graphics.entity(sourceState, scale, translation, pose, modelPose, x0 + backupX, y0 + backupY, x1 + backupX, y1 + backupY);

        graphics.disableScissor();
    }

    /**
     * Builds a fresh render state for the player from its renderer.
     */
    private static <S extends EntityRenderState> S freshRenderState(EntityRenderer<? super AbstractClientPlayer, S> renderer, AbstractClientPlayer player) {
        S state = renderer.createRenderState();
        renderer.extractRenderState(player, state, 1f);
        return state;
    }

    /**
     * Clears worn gear, held items and other carried visuals from the state.
     */
    private static void stripEquipment(HumanoidRenderState humanoid) {
        // Only the render state is cleared; the player's own inventory is not touched.
        humanoid.headEquipment = ItemStack.EMPTY;
        humanoid.chestEquipment = ItemStack.EMPTY;
        humanoid.legsEquipment = ItemStack.EMPTY;
        humanoid.feetEquipment = ItemStack.EMPTY;
        humanoid.rightHandItemState.clear();
        humanoid.leftHandItemState.clear();
        humanoid.headItem.clear();
        humanoid.wornHeadType = null;
        humanoid.wornHeadProfile = null;
        humanoid.isUsingItem = false;
        if (humanoid instanceof AvatarRenderState avatarState) {
            avatarState.arrowCount = 0;
            avatarState.stingerCount = 0;
            avatarState.heldOnHead.clear();
            avatarState.parrotOnLeftShoulder = null;
            avatarState.parrotOnRightShoulder = null;
            avatarState.scoreText = null;
        }
    }

    /**
     * A skin texture to preview instead of the player's own, and whether its model is slim.
     */
    public record SkinOverride(Identifier texture, boolean slim) {
    }
}
