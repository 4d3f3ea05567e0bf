package me.zalvivo.capesmod.cape;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * The render types this mod draws its textured geometry with: the game's entity types, whose
 * vertices carry position, colour, uv, overlay, light and normal.
 */
public final class CapeRenderTypes {

	private CapeRenderTypes() {
	}

	/** Opaque pixels drawn, transparent ones cut away. */
	public static RenderType cutout(Identifier texture) {
		return RenderTypes.entityCutout(texture);
	}

	/** Blended by alpha, for glows and see-through parts. */
	public static RenderType translucent(Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}
}
