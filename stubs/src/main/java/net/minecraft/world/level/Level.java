package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's Level: a flat world (solid ground below y = GROUND) holding entities.
 */
public abstract class Level {
    public static final double GROUND = 64.0;
    protected final List<Entity> entities = new ArrayList<>();

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e != except && e.getBoundingBox().intersects(area) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** A ray against the flat ground. */
    public BlockHitResult clip(ClipContext context) {
        // Only the plane y = GROUND is tested and the context's block and fluid modes are ignored,
        // while the game traces the ray through real blocks.
        Vec3 from = context.from();
        Vec3 to = context.to();
        if (from.y >= GROUND && to.y < GROUND) {
            double t = (from.y - GROUND) / (from.y - to.y);
            return new BlockHitResult(new Vec3(from.x + (to.x - from.x) * t, GROUND, from.z + (to.z - from.z) * t), false);
        }
        if (from.y < GROUND) return new BlockHitResult(from, false);
        return new BlockHitResult(to, true);
    }

    /** True when the box is clear of the ground. */
    public boolean noCollision(Entity entity, AABB box) {
        return box.minY >= GROUND;
    }
}
