package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Stand-in for the game's EntityModel. */
public abstract class EntityModel<S extends EntityRenderState> extends Model<S> {
    protected EntityModel(ModelPart root) {
        // Uses entityCutout, where the game's EntityModel defaults to entityCutoutNoCull.
        super(root, Model.cutout());
    }
}
