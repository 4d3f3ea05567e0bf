/*
 * Hooks the player renderer to add four cosmetic layers at construction and to fill each client
 * player's render state with cosmetic choices at the end of extraction. Extraction first swaps in
 * a chosen cape unless CapeDress.ours accepts the skin. It then works out halo, ears, bandana,
 * hat, pet, wings and flair from the profile name and UUID. Later checks can only remove
 * cosmetics: visibility tests, head equipment and a pet on the head reset variants to -1 or the
 * hat to false. Results go to the state through FlairHolder.
 */
package me.zalvivo.capesmod.mixin;

import me.zalvivo.capesmod.cape.CapeDress;
import me.zalvivo.capesmod.cosmetic.ChristmasHat;
import me.zalvivo.capesmod.cosmetic.CosmeticHolder;
import me.zalvivo.capesmod.cosmetic.HaloLayer;
import me.zalvivo.capesmod.cosmetic.HeadWearLayer;
import me.zalvivo.capesmod.cosmetic.WingsLayer;
import me.zalvivo.capesmod.pet.PetLayer;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.FlairHolder;
import me.zalvivo.capesmod.sync.FlairRenderer;
import me.zalvivo.capesmod.sync.NameHolders;
import me.zalvivo.capesmod.sync.SelfPreview;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityAttachment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class PlayerRendererMixin {
    /**
     * Layers are added in the order halo, head wear, wings, pet, after those the vanilla
     * constructor added. The casts through Object let the mixin instance be passed as the
     * renderer.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void capesmod$addCosmeticLayer(EntityRendererProvider.Context ctx, boolean slim, CallbackInfo ci) {
        LivingEntityRendererAccessor self = (LivingEntityRendererAccessor) this;
        self.capesmod$addLayer(new HaloLayer((RenderLayerParent) (Object) this));
        self.capesmod$addLayer(new HeadWearLayer((RenderLayerParent) (Object) this));
        self.capesmod$addLayer(new WingsLayer((RenderLayerParent) (Object) this));
        self.capesmod$addLayer(new PetLayer((RenderLayerParent) (Object) this));
    }

    /**
     * Runs at the tail, so the skin, name tag, head equipment, invisibility and score text that
     * vanilla set on the state are already there to read.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void capesmod$dressState(Avatar avatar, AvatarRenderState state, float tickDelta, CallbackInfo ci) {
        // Avatars that are not client players leave the state as vanilla filled it.
        if (!((Object) avatar instanceof AbstractClientPlayer player)) return;

        // A null skin, or one that CapeDress.ours accepts, is left alone. Otherwise choose runs
        // with false, and a null result keeps the vanilla cape.
        if (state.skin != null && !CapeDress.ours(state.skin)) {
            Identifier cape = CapeDress.choose(player, state.skin, false);
            if (cape != null) state.skin = CapeDress.withCape(state.skin, cape);
        }

        // Clear any back cosmetic left on the state.
        ((CosmeticHolder) state).capesmod$setBack(null);

        // Each head cosmetic is looked up by profile name, and a negative value means the player
        // has none.
        int halo = HaloLayer.Halo.variantFor(player.getGameProfile().name());
        int ears = HeadWearLayer.Wear.earsFor(player.getGameProfile().name());
        int bandana = HeadWearLayer.Wear.bandanaFor(player.getGameProfile().name());
        // wearsUs is decided before any visibility check and feeds both the Christmas hat decision
        // and the self name tag below.
        boolean wearsUs = halo >= 0 || ears >= 0 || bandana >= 0;
        boolean hat = ChristmasHat.wornBy(player, wearsUs);
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        me.zalvivo.capesmod.sync.Flair flair =
                Flair.forPlayer(player.getUUID(), player.getGameProfile().name());
        // For the local player, a name tag is forced onto the state only when there is flair or a
        // head cosmetic and SelfPreview.wanted() agrees. Its anchor is the NAME_TAG attachment at
        // the yaw for this partial tick.
        if (player == client.player) {
            if (state.nameTag == null && (!flair.empty() || wearsUs)
                    && SelfPreview.wanted()) {
                state.nameTag = player.getDisplayName();
                state.nameTagAttachment = player.getAttachments().getNullable(
                        EntityAttachment.NAME_TAG, 0,
                        player.getYRot(tickDelta));
            }
        } else {
            // FlairRenderer.note sees the flair before a server-hidden tag replaces it with
            // Flair.NONE, so the noted flair and the stored one can differ.
            FlairRenderer.note(state, player.getGameProfile().name(), flair);
            if (NameHolders.tagHiddenByServer(player)) flair = Flair.NONE;
        }

        boolean tag = state.nameTag != null;
        // The tag flag is read after any forced self tag, and each test runs only for a chosen
        // variant, which it sets to -1 when it fails.
        if (halo >= 0 && !HaloLayer.Halo.shows(player, tag)) halo = -1;
        if (ears >= 0 && !HeadWearLayer.Wear.earsShow(player, tag, ears)) ears = -1;
        if (bandana >= 0 && !HeadWearLayer.Wear.bandanaShows(player, tag)) bandana = -1;
        // Anything on the head hides ears, bandana and hat.
        if (!state.headEquipment.isEmpty()
                || HeadWearLayer.Wear.headCovered(player)) {
            ears = -1;
            bandana = -1;
            hat = false;
        }
        // A pet on the head removes everything there, including the halo, and PetLayer draws it.
        boolean petOnHead = Pets.sitsOnHead(player.getUUID());
        ((FlairHolder) state).capesmod$setPet(petOnHead ? Pets.petFor(player.getGameProfile().name()) : -1);
        // This runs after the head-equipment check and also drops the halo, so a halo that passed
        // its visibility test is still removed. The pet variant is stored above only when the pet
        // sits on the head.
        if (petOnHead) {
            halo = -1;
            ears = -1;
            bandana = -1;
            hat = false;
        }
        ((FlairHolder) state).capesmod$setHalo(halo);
        ((FlairHolder) state).capesmod$setHaloLift(halo >= 0 ? HaloLayer.Halo.liftOver(player) : 0f);
        ((FlairHolder) state).capesmod$setHaloClock(state.ageInTicks);
        ((FlairHolder) state).capesmod$setEars(ears);
        ((FlairHolder) state).capesmod$setBandana(bandana);
        ((FlairHolder) state).capesmod$setHat(hat && !state.isInvisible);
        // Wings skip every visibility, head and pet check that the head cosmetics go through. Just
        // above, halo lift is computed only for a surviving halo and is 0 otherwise, and the hat
        // is cleared for invisible players. The flair title position comes from
        // NameHolders.spotFor only when the flair has a title, and is BELOW otherwise.
        int wings = WingsLayer.Wear.wingsFor(player.getGameProfile().name());
        ((FlairHolder) state).capesmod$setWings(wings);
        ((FlairHolder) state).capesmod$setFlair(flair,
                player.getGameProfile().name(),
                flair.hasTitle()
                        ? NameHolders.spotFor(player, state.scoreText != null)
                        : me.zalvivo.capesmod.sync.Flair.TitleSpot.BELOW);
    }
}
