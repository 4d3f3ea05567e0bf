package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's Entity: position, rotation, name and riders of a thing in the world. */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final EntityType type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private final Random random = new Random();
    public double xo;
    public double yo;
    public double zo;
    public float xRotO;
    public float yRotO;
    public int tickCount;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    protected boolean onGround = true;
    protected boolean invisible;
    protected boolean crouching;
    protected boolean inWater;
    protected boolean swimming;
    @Nullable protected Component customName;
    protected boolean customNameVisible;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable protected PlayerTeam team;

    protected Entity(EntityType type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0f ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90, Math.min(90, xRot));
    }

    /** Called each tick before the entity moves: remembers where it was. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        xRotO = xRot;
        yRotO = yRot;
        tickCount++;
    }

    /**
     * Fixed at 0.6 by 1.8 blocks for every entity, while the game sizes each entity by its type
     * and pose.
     */
    public float getBbWidth() {
        return 0.6f;
    }

    public float getBbHeight() {
        return 1.8f;
    }

    public AABB getBoundingBox() {
        float w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public EntityAttachments getAttachments() {
        return new EntityAttachments(getBbHeight());
    }

    /**
     * partialTick is ignored here and in getViewVector, and the eye sits at 0.9 of the height,
     * while the game interpolates the position and uses the entity's eye height.
     */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(x, y + getBbHeight() * 0.9, z);
    }

    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double distanceToSqr(Entity other) {
        double dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Random getRandom() {
        return random;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isCrouching() {
        return crouching;
    }

    public boolean isDiscrete() {
        return crouching;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isUnderWater() {
        return inWater && swimming;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    /**
     * With no custom name this is the literal type id, not the game's translated type name.
     */
    public Component getName() {
        return hasCustomName() ? customName : Component.literal(type.id());
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    /**
     * Here the team is only what setTeam stored, while the game reads it from the level's
     * scoreboard.
     */
    @Nullable
    public PlayerTeam getTeam() {
        return team;
    }

    /** The team the server's scoreboard puts this entity in. */
    public void setTeam(@Nullable PlayerTeam team) {
        this.team = team;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /**
     * Unlike the game, no mount checks are made and an earlier vehicle is not left first.
     */
    public void startRiding(Entity mount) {
        vehicle = mount;
        mount.passengers.add(this);
    }

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity p : passengers) {
            all.add(p);
            for (Entity q : p.getIndirectPassengers()) all.add(q);
        }
        return all;
    }
}
