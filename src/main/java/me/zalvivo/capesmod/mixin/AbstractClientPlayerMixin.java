/*
 * Rewrites the skin that a client player reports after vanilla getSkin has computed it, so the
 * cape can come from the mod. A preview card's choice from EntityPreviewUtil.cardCape is checked
 * first: a present Optional puts that cape on, and an empty one strips the cape. Otherwise
 * CapeDress.choose picks a cape, and a null result leaves the vanilla skin untouched.
 */
package me.zalvivo.capesmod.mixin;

import com.mojang.authlib.GameProfile;

import java.util.Optional;

import me.zalvivo.capesmod.cape.CapeDress;
import me.zalvivo.capesmod.gui.EntityPreviewUtil;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin extends Player {
    private AbstractClientPlayerMixin(Level level, GameProfile profile) {
        super(level, profile);
    }

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void capesmod$overrideCape(CallbackInfoReturnable<PlayerSkin> cir) {
        PlayerSkin skin = cir.getReturnValue();

        // A preview card's cape choice, when there is one, takes precedence
        // over the regular cape selection.
        Optional<Identifier> preview = EntityPreviewUtil.cardCape((AbstractClientPlayer) (Object) this);
        // A null Optional means no card applies to this player, while an empty non-null one is a
        // deliberate no-cape choice, so the two cases must stay distinct.
        if (preview != null) {
            cir.setReturnValue(preview.isPresent() ? CapeDress.withCape(skin, preview.get()) : CapeDress.withoutCape(skin));
            return;
        }

        // The true flag is passed here, while the render-state hook in PlayerRendererMixin passes
        // false for the same call.
        Identifier cape = CapeDress.choose((AbstractClientPlayer) (Object) this, skin, true);
        if (cape != null) {
            cir.setReturnValue(CapeDress.withCape(skin, cape));
        }
    }
}
