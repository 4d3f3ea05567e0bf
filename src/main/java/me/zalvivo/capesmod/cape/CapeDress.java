/*
 * Reads, strips or replaces the cape in a PlayerSkin. choose passes CapeManager the player's
 * profile id and name, whether the vanilla skin already has a cape, and the targeted flag.
 * withCape builds a patch that swaps the cape and, when CapeManager reports plain wings, also
 * forces the vanilla wings texture.
 */
package me.zalvivo.capesmod.cape;

import static me.zalvivo.capesmod.CapesModClient.MOD_ID;

import java.util.Optional;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;

public final class CapeDress {

	private CapeDress() {
	}

	@Nullable
	public static Identifier capeOf(PlayerSkin skin) {
		return skin.cape() == null ? null : skin.cape().texturePath();
	}

	public static boolean ours(PlayerSkin skin) {
		Identifier cape = capeOf(skin);
		// True only for a cape texture whose namespace is this mod's id.
		return cape != null && MOD_ID.equals(cape.getNamespace());
	}

	@Nullable
	public static Identifier choose(AbstractClientPlayer player, PlayerSkin vanilla, boolean targeted) {
		return CapeManager.resolveCapeOverride(
				player.getGameProfile().id(),
				player.getGameProfile().name(),
				capeOf(vanilla) != null,
				targeted);
	}

	public static PlayerSkin withoutCape(PlayerSkin vanilla) {
		// Keeps body, elytra, model and secure flag, and sets the cape to null.
		return new PlayerSkin(vanilla.body(), null, vanilla.elytra(), vanilla.model(), vanilla.secure());
	}

	public static PlayerSkin withCape(PlayerSkin vanilla, Identifier cape) {
		boolean fixedWings = CapeManager.wingsArePlain(cape);
		// Empty optionals leave those vanilla fields as they are; the cape id serves as both asset
		// id and texture path.
		return vanilla.with(new PlayerSkin.Patch(
				Optional.empty(),
				Optional.of(new ClientAsset.ResourceTexture(cape, cape)),
				fixedWings
						? Optional.of(new ClientAsset.ResourceTexture(CapeManager.VANILLA_WINGS, CapeManager.VANILLA_WINGS))
						: Optional.empty(),
				Optional.empty()
		));
	}
}
