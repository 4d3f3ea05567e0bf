package me.zalvivo.capesmod.pet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.zalvivo.capesmod.cape.CapeRenderTypes;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.Draws;
import me.zalvivo.capesmod.cosmetic.Purchases;
import me.zalvivo.capesmod.sync.BlockedPlayers;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.NameHolders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class Pets {

    /** "No pet", and "no preview set". */
    public static final int NONE = -1;
    public static final int UNSET = -2;

    static final float SCALE = 0.9f;

    private static final int SIT_AFTER = 100;
    private static final int SLEEP_AFTER = 600;
    private static final double DRAW_DISTANCE_SQ = 64 * 64;
    private static final double FOLLOW_FROM = 3.0;
    private static final double FOLLOW_FROM_RESTING = 4.0;
    private static final double STOP_AT = 1.6;
    /** Airborne for this many ticks before floating, so single-tick quirks stay on the ground. */
    private static final int FLYING_AFTER = 15;

    // ---------- which pet ----------

    /** One pet. Its id is what the config and the sync server store. */
    public enum Kind {
        MUNCHKIN, BOMBAY, SIAMESE, SCOTTISH, MAINECOON, EUROPEAN, FALLEN, OTTER;

        /** The pack that carries its model. */
        public String pack() {
            return this == OTTER ? "otter" : "kitten";
        }

        /** Cats play with a ball; the otter has a cuddle instead. */
        public boolean cat() {
            return this != OTTER;
        }

        public String id() {
            return "pet." + name().toLowerCase(Locale.ROOT);
        }

        public String key() {
            return "capesmod.pets." + name().toLowerCase(Locale.ROOT);
        }

        /** The pet at this index, or null for an unknown one. */
        public static Kind of(int index) {
            // NONE and UNSET both give null.
            return index < 0 || index >= values().length ? null : values()[index];
        }

        public static int indexOf(String id) {
            for (Kind kind : values()) if (kind.id().equals(id)) return kind.ordinal();
            return NONE;
        }
    }

    // ---------- running them ----------

    /** Pets being followed and drawn, keyed by their owner's UUID. */
    private static final Map<UUID, Pet> following = new HashMap<>();

    /** Index of the pet being previewed, or UNSET. */
    private static int preview = UNSET;

    private static long ticks;

    // ---------- what you wear ----------

    /** Rest after a ball game and after a cuddle. */
    private static final long PLAY_REST_MS = 30_000;
    private static final long CUDDLE_REST_MS = 10_000;
    /** How long the waiting timer stays up after you bother a resting pet. */
    private static final long TIMER_SHOWN_MS = 2500;
    /** How far a click reaches a pet. */
    private static final double CLICK_REACH = 4.0;
    /** Ticks spent getting up before a game, from sleeping and from sitting. */
    private static final int WAKE_TICKS = 10;
    private static final int RISE_TICKS = 7;
    /** Ball game timing: a crouch, then POUNCES rounds of POUNCE_TICKS + CHASE_TICKS, the ball rolling ROLL_AT ticks in. */
    private static final int AIM_TICKS = 43;
    private static final int POUNCE_TICKS = 30;
    private static final int ROLL_AT = 10;
    private static final int CHASE_TICKS = 12;
    private static final int POUNCES = 3;

    public static int chosen() {
        return Kind.indexOf(CapesConfig.getWearPet());
    }

    public static void choose(int id) {
        Kind kind = Kind.of(id);
        // An unknown index stores "", which indexOf reads back as NONE.
        CapesConfig.setWearPet(kind == null ? "" : kind.id());
        CapeSyncClient.announce();
    }

    public static int preview() {
        return preview;
    }

    public static void preview(int id) {
        preview = id;
    }

    /** The pet worn by the named player: yours comes from the config if it is allowed,
     *  others' from the sync server unless hidden or blocked. */
    public static int petFor(String name) {
        if (name == null || name.isEmpty()) return NONE;
        Minecraft minecraft = Minecraft.getInstance();
        // Your own name, any case, goes by the config and purchases, not by the show-others
        // setting.
        if (minecraft.getUser() != null && name.equalsIgnoreCase(minecraft.getUser().getName())) {
            String id = CapesConfig.getWearPet();
            return Purchases.allows(id) ? Kind.indexOf(id) : NONE;
        }
        return CapesConfig.isShowOthersPets() && !BlockedPlayers.isBlocked(name)
                ? Kind.indexOf(CapeSyncHttp.wornBy(name, "pet")) : NONE;
    }

    /** Whether this player's pet rides on their head: yours by the pet-on-head setting, others'
     *  by the "petHead" slot they synced. Without a pet worn (as petFor sees it) nothing rides. */
    public static boolean sitsOnHead(UUID id) {
        Minecraft minecraft = Minecraft.getInstance();
        if (id == null || minecraft.level == null) return false;
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (!id.equals(player.getUUID())) continue;
            String name = NameHolders.nameOf(player);
            if (petFor(name) == NONE) return false;
            // The same own-name test as petFor. Only "1" means the head; "0" or nothing is the back.
            boolean own = minecraft.getUser() != null && name.equalsIgnoreCase(minecraft.getUser().getName());
            return own ? CapesConfig.isPetOnHead() : "1".equals(CapeSyncHttp.wornBy(name, "petHead"));
        }
        return false;
    }

    // ---------- behaviour ----------

    private enum State { IDLE, WALKING, SITTING, SLEEPING, RISING, PLAYING }

    private static final class Pet {
        Kind kind;
        ClientLevel level;
        AbstractClientPlayer owner;

        double x, y, z, px, py, pz;
        float yaw, pyaw;
        boolean placed, grounded;
        boolean floating;
        double fromX, fromY, fromZ;
        float lift, plift, lying, plying;
        int airTicks;

        State state = State.IDLE;
        int stillTicks;
        String anim = "idle";
        float animTime;
        String fading;
        float fadingTime;
        float blend = 1f;
        String after;

        /** The game being played, and how many ticks it has run. */
        String game;
        int gameTicks;
        /** Ticks spent getting up before the game starts. */
        int wakeTicks;
        long restUntil;
        long timerUntil;

        /** The ball's position, heading and animation. */
        double ballX, ballY, ballZ, pballX, pballZ, ballToX, ballToZ;
        float ballYaw;
        String ballAnim = "idle";
        float ballTime;

        /** Falls back to idle when the model lacks the animation. */
        String resolve(String name) {
            PetModel model = kind == null ? null : PetModels.get(kind.id());
            // With no model loaded yet the name passes through unchanged; only a loaded model
            // lacking the animation falls back to idle.
            return model == null || name == null || model.anim(name) != null ? name : "idle";
        }

        void play(String anim, String next) {
            String resolved = resolve(anim);
            after = next == null ? null : resolve(next);
            // Asking for the current animation neither restarts it nor fades, but the follow-up is
            // still replaced.
            if (resolved.equals(this.anim)) return;
            // The old animation keeps running on its own clock while it fades out.
            fading = this.anim;
            fadingTime = animTime;
            blend = 0f;
            this.anim = resolved;
            animTime = 0f;
        }

        void advance(PetModel model, float seconds) {
            animTime += seconds;
            fadingTime += seconds;
            // Reaches full blend in 0.2 s, i.e. 4 ticks at 0.05 s.
            blend = Math.min(1f, blend + seconds / 0.2f);
            PetModel.Anim current = model == null ? null : model.anim(anim);
            // Only a non-looping animation, once past its length, moves on to the follow-up, which
            // is then cleared.
            if (current != null && !current.loop && animTime >= current.length && after != null) play(after, null);
        }

        /** Whether the pet has settled into its sleep. */
        boolean asleep() {
            // && binds before ||: asleep is sleep_loop, or sleep_start once it has run past 0.35
            // s.
            return state == State.SLEEPING && (anim.equals("sleep_loop") || anim.equals("sleep_start") && animTime > 0.35f);
        }

        PetModel.Pose pose(PetModel model, float delta) {
            PetModel.Pose pose = new PetModel.Pose(model.boneCount());
            // The partial tick is turned into seconds at 20 ticks per second.
            float time = delta / 20f;
            if (fading != null && blend < 1f) {
                // Extrapolates the blend by the partial tick so the crossfade moves smoothly
                // between ticks.
                float mix = Math.min(1f, blend + time / 0.2f);
                model.addTo(pose, fading, fadingTime + time, 1f - mix);
                model.addTo(pose, anim, animTime + time, mix);
            } else {
                model.addTo(pose, anim, animTime + time, 1f);
            }
            pose.asleep = asleep();
            return pose;
        }
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // No world: drop every pet, and leave the tick counter alone.
            following.clear();
            return;
        }
        ticks++;

        Map<UUID, Boolean> alive = new HashMap<>();
        for (AbstractClientPlayer player : level.players()) {
            Kind kind = Kind.of(petFor(NameHolders.nameOf(player)));
            // A pet riding on the head is drawn there by PetLayer, not beside its owner.
            if (kind == null || sitsOnHead(player.getUUID()) || player.isSpectator() || player.isInvisible()) continue;
            alive.put(player.getUUID(), true);
            Pet pet = following.computeIfAbsent(player.getUUID(), ignored -> new Pet());
            // A new kind or a new level forces the pet to be placed afresh.
            if (pet.kind != kind || pet.level != level) {
                pet.kind = kind;
                pet.level = level;
                pet.placed = false;
                pet.floating = false;
            }
            pet.owner = player;
            // The owner took off or wandered away from the game.
            if (pet.state == State.PLAYING && (aloft(pet, player, level)
                    || !pet.placed || Math.hypot(player.getX() - pet.x, player.getZ() - pet.z) > 10)) {
                endGame(pet);
            }
            if (pet.state == State.PLAYING) game(pet);
            else follow(pet, player, level);
            // 0.05 s per tick matches 20 ticks per second.
            pet.advance(PetModels.get(kind.id()), 0.05f);
            if (pet.game != null) pet.ballTime += 0.05f;
        }
        // Drops pets whose owners left, lost their pet or turned spectator or invisible.
        following.keySet().removeIf(uuid -> !alive.containsKey(uuid));
        PetRoom.tick(!following.isEmpty());
    }

    // ---------- playing with them ----------

    /** Handles a click on a pet; true if the click went to one. */
    public static boolean clicked() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || following.isEmpty()) return false;

        // The nearest pet along the look ray, within reach.
        Vec3 from = minecraft.player.getEyePosition(1);
        Vec3 look = minecraft.player.getViewVector(1);
        double best = CLICK_REACH;
        Pet target = null;
        for (Pet pet : following.values()) {
            // Floating pets cannot be clicked.
            if (!pet.placed || pet.floating || pet.level != minecraft.level) continue;
            double half = pet.kind == Kind.OTTER ? 0.45 : 0.35;
            // Click box is 0.7 high and 0.7 wide, or 0.9 wide for the otter.
            double distance = rayBox(from, look, pet.x - half, pet.y, pet.z - half, pet.x + half, pet.y + 0.7, pet.z + half);
            if (distance >= 0 && distance < best) {
                best = distance;
                target = pet;
            }
        }
        if (target == null || target.owner == null) return false;

        // A block nearer than the pet takes the click.
        HitResult hit = minecraft.hitResult;
        // best is along the look ray, so a block hit closer than the pet wins.
        if (hit != null && hit.getType() == HitResult.Type.BLOCK && from.distanceTo(hit.getLocation()) < best) return false;

        String game = target.kind.cat() ? "ball" : "cuddle";
        long now = System.currentTimeMillis();
        // A busy or resting pet still takes the click, so nothing behind it gets it; only a
        // resting one shows the timer.
        if (target.state == State.PLAYING || now < target.restUntil) {
            if (target.state != State.PLAYING) target.timerUntil = now + TIMER_SHOWN_MS;
            return true;
        }
        // The seed goes to the room too, so other clients pick the same cuddle animation and ball
        // phase.
        int seed = minecraft.player.getRandom().nextInt();
        start(target, game, seed);
        // Let the others in the room start the same game.
        PetRoom.tell(NameHolders.nameOf(target.owner), game,
                minecraft.getUser() == null ? "" : minecraft.getUser().getName(), seed);
        return true;
    }

    /** Another client reports how long a player's pet rests, capped at PLAY_REST_MS. */
    public static void rested(String name, long millis) {
        for (Pet pet : following.values()) {
            if (pet.owner != null && name.equalsIgnoreCase(NameHolders.nameOf(pet.owner)))
                pet.restUntil = Math.max(pet.restUntil, System.currentTimeMillis() + Math.min(millis, PLAY_REST_MS));
        }
    }

    /** Another player started a game with the named player's pet. */
    public static void played(String name, String game, int seed) {
        for (Pet pet : following.values()) {
            if (pet.owner != null && name.equalsIgnoreCase(NameHolders.nameOf(pet.owner))) {
                if (pet.state != State.PLAYING && System.currentTimeMillis() >= pet.restUntil && !pet.floating && pet.placed)
                    start(pet, pet.kind.cat() ? "ball" : "cuddle", seed);
                // Stops at the first pet of that name, even if it was not started.
                return;
            }
        }
    }

    private static void start(Pet pet, String game, int seed) {
        // The rest starts with the game, so the game itself uses up part of the rest.
        pet.restUntil = System.currentTimeMillis() + (game.equals("cuddle") ? CUDDLE_REST_MS : PLAY_REST_MS);
        pet.timerUntil = 0;
        // Must read the old state before it becomes PLAYING below, or every game would skip the
        // get-up.
        pet.wakeTicks = pet.state == State.SLEEPING ? WAKE_TICKS : pet.state == State.SITTING ? RISE_TICKS : 0;
        if (pet.state == State.SLEEPING) pet.play("sleep_end", "idle");
        else if (pet.state == State.SITTING) pet.play("sit_end", "idle");
        pet.state = State.PLAYING;
        pet.gameTicks = 0;
        pet.stillTicks = 0;

        if (game.equals("cuddle")) {
            pet.game = null;
            // A negative odd seed gives -1 here, which still picks pet2 on every client alike.
            pet.play(seed % 2 == 0 ? "pet1" : "pet2", "idle");
            return;
        }
        pet.game = "ball";
        // The ball starts just ahead of the pet.
        double toward = Math.toRadians(pet.yaw);
        pet.ballToX = pet.ballX = pet.pballX = pet.x + -Math.sin(toward) * 0.95;
        pet.ballToZ = pet.ballZ = pet.pballZ = pet.z + Math.cos(toward) * 0.95;
        pet.ballY = pet.y;
        pet.ballYaw = pet.yaw;
        pet.ballAnim = "idle";
        // seed & 0xFF is 0..255, so the ball animation starts 0 to 2.55 s in.
        pet.ballTime = (seed & 0xFF) / 100f;
    }

    private static void endGame(Pet pet) {
        pet.state = State.IDLE;
        pet.game = null;
        pet.stillTicks = 0;
        pet.play("idle", null);
    }

    /** One tick of a game: the pet crouches, then pounces at the ball a few times. */
    private static void game(Pet pet) {
        // Keeps last tick's values for interpolation in draw; must run before anything moves.
        pet.px = pet.x;
        pet.py = pet.y;
        pet.pz = pet.z;
        pet.pyaw = pet.yaw;
        pet.plift = pet.lift;
        pet.plying = pet.lying;
        pet.pballX = pet.ballX;
        pet.pballZ = pet.ballZ;

        // Post-increment, so the first game tick is 0 and the prepare_attack start at tick 0
        // fires.
        int tick = pet.gameTicks++;
        if (pet.game == null) {
            // A cuddle ends once the pet is back to idle.
            if (tick > 10 && pet.anim.equals("idle")) endGame(pet);
            return;
        }
        // Holds the game while sleep_end or sit_end plays; later timings count from the end of the
        // wait.
        if (tick < pet.wakeTicks) return;
        tick -= pet.wakeTicks;

        // Measured before the ball moves this tick, so the turn and the walk aim at the ball's
        // previous position.
        double dx = pet.ballX - pet.x;
        double dz = pet.ballZ - pet.z;
        // 4e-4 is 0.02 squared; near zero, atan2 would give an unsteady heading and the pet would
        // spin.
        if (dx * dx + dz * dz > 4e-4) pet.yaw = approach(pet.yaw, (float) Math.toDegrees(Math.atan2(-dx, dz)), 15f);

        if (tick == 0) pet.play("prepare_attack", null);
        if (tick < AIM_TICKS) return;
        // Ticks after the crouch split into rounds of 42. Tick 43 is round 0, moment 0; tick 85 is
        // round 1, moment 0. The game ends at tick 43 + 3 * 42 = 169 after waking.
        int round = (tick - AIM_TICKS) / (POUNCE_TICKS + CHASE_TICKS);
        int moment = (tick - AIM_TICKS) % (POUNCE_TICKS + CHASE_TICKS);
        if (round >= POUNCES) { endGame(pet); return; }

        if (moment == 0) pet.play("attack", null);
        else if (moment == ROLL_AT) {
            // The ball rolls away, off to alternating sides.
            double length = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
            double sideways = (round % 2 == 0 ? 0.25 : -0.25);
            // (dx, dz)/length points from pet to ball and (-dz, dx)/length is square to it, so the
            // target is 0.7 further on and 0.25 to one side, the side flipping each round.
            pet.ballToX = pet.ballX + dx / length * 0.7 - dz / length * sideways;
            pet.ballToZ = pet.ballZ + dz / length * 0.7 + dx / length * sideways;
            pet.ballAnim = "move";
            pet.ballTime = 0;
            pet.ballYaw = (float) Math.toDegrees(Math.atan2(-(pet.ballToX - pet.ballX), pet.ballToZ - pet.ballZ));
        } else if (moment == POUNCE_TICKS) pet.play("walk", null);
        if (moment > ROLL_AT) {
            // Eases 18% of the remaining way each tick, so the roll slows as it nears its target.
            pet.ballX += (pet.ballToX - pet.ballX) * 0.18;
            pet.ballZ += (pet.ballToZ - pet.ballZ) * 0.18;
        }

        // After each pounce the pet walks up to the ball.
        if (moment >= POUNCE_TICKS) {
            double gap = Math.sqrt(dx * dx + dz * dz);
            if (gap > 0.8) {
                // At most 0.09 per tick, and never closer than 0.8 to the ball.
                double step = Math.min(0.09, gap - 0.8);
                pet.x += dx / gap * step;
                pet.z += dz / gap * step;
            }
            if (moment == POUNCE_TICKS + CHASE_TICKS - 1) pet.play("idle", null);
        }
        if (pet.ballAnim.equals("move") && pet.ballTime > 1.15f) pet.ballAnim = "idle";

        Double ground = pet.level == null || pet.owner == null ? null
                : groundAt(pet.level, pet.owner, pet.ballX, pet.ballZ, pet.ballY + 0.6);
        if (ground != null) pet.ballY = ground;
    }

    /**
     * Slab test: entry is where the ray is inside all three slabs, 0 if it starts inside the box,
     * -1 on a miss.
     */
    private static double rayBox(Vec3 from, Vec3 look, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double entry = 0, exit = Double.MAX_VALUE;
        double[] origin = {from.x, from.y, from.z}, dir = {look.x, look.y, look.z};
        double[] min = {minX, minY, minZ}, max = {maxX, maxY, maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(dir[axis]) < 1e-9) {
                // A ray parallel to an axis misses unless the origin already lies within that
                // slab.
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return -1;
            } else {
                double near = (min[axis] - origin[axis]) / dir[axis];
                double far = (max[axis] - origin[axis]) / dir[axis];
                entry = Math.max(entry, Math.min(near, far));
                exit = Math.min(exit, Math.max(near, far));
                if (entry > exit) return -1;
            }
        }
        return entry;
    }

    private static void follow(Pet pet, AbstractClientPlayer player, ClientLevel level) {
        pet.px = pet.x;
        pet.py = pet.y;
        pet.pz = pet.z;
        pet.pyaw = pet.yaw;
        pet.plift = pet.lift;
        pet.plying = pet.lying;

        if (aloft(pet, player, level)) {
            if (!pet.floating) {
                // Glide from wherever it stood, not from under you.
                pet.floating = true;
                // Offsets are kept relative to the owner. An unplaced pet gets lift 1, so it
                // appears at the float offset at once.
                pet.fromX = pet.placed ? pet.x - player.getX() : 0;
                pet.fromY = pet.placed ? pet.y - player.getY() : 0;
                pet.fromZ = pet.placed ? pet.z - player.getZ() : 0;
                pet.lift = pet.plift = pet.placed ? 0 : 1;
                // Start your swim already laid out, not rotating to meet it.
                pet.lying = pet.plying = lying(player) ? 1 : 0;
                pet.placed = true;
                pet.grounded = true;
                pet.state = State.IDLE;
                pet.stillTicks = 0;
            }
            pet.play(lying(player) ? (player.isInWater() && pet.kind == Kind.OTTER ? "swim" : "walk") : "sit_loop", null);
            // Lift reaches 1 in 10 ticks; lying moves 0.15 per tick, about 7 ticks end to end.
            pet.lift = Math.min(1, pet.lift + 0.1f);
            pet.lying = Math.max(0, Math.min(1, pet.lying + (lying(player) ? 0.15f : -0.15f)));
            pet.yaw = approach(pet.yaw, player.yBodyRot, 30f);
            Vec3 offset = floatOffset(pet, player, 1f);
            pet.x = player.getX() + offset.x;
            pet.y = player.getY() + offset.y;
            pet.z = player.getZ() + offset.z;
            return;
        }

        if (pet.floating) {
            pet.floating = false;
            pet.state = State.IDLE;
            pet.stillTicks = 0;
            pet.play("idle", null);
            // No ground under where it floated: place it afresh.
            if (groundAt(level, player, pet.x, pet.z, pet.y + 0.5) == null) pet.placed = false;
        }

        double dx = player.getX() - pet.x;
        double dz = player.getZ() - pet.z;
        double distance = Math.sqrt(dx * dx + dz * dz);

        // Teleports when more than 12 away across or 8 up or down.
        if (!pet.placed || distance > 12 || Math.abs(player.getY() - pet.y) > 8) {
            // Not placed or too far off: put it behind the player's shoulder.
            double ax = -Math.sin(Math.toRadians(player.yBodyRot));
            double az = Math.cos(Math.toRadians(player.yBodyRot));
            // 1.2 behind the body facing and 0.9 to the side, square to it.
            pet.px = pet.x = player.getX() - ax * 1.2 + az * 0.9;
            pet.pz = pet.z = player.getZ() - az * 1.2 - ax * 0.9;
            Double groundY = groundAt(level, player, pet.x, pet.z, player.getY() + 1.5);
            // With no ground found the pet is not grounded, and draw skips it until it finds
            // ground.
            pet.grounded = groundY != null;
            pet.py = pet.y = groundY != null ? groundY : player.getY();
            pet.pyaw = pet.yaw = player.yBodyRot;
            pet.placed = true;
            pet.state = State.IDLE;
            pet.stillTicks = 0;
            pet.play("idle", null);
            return;
        }

        boolean resting = pet.state == State.SITTING || pet.state == State.SLEEPING;
        // A walking pet keeps going until close; a resting one lets you get further before it gets up.
        boolean chasing = distance > (pet.state == State.WALKING ? STOP_AT : (resting ? FOLLOW_FROM_RESTING : FOLLOW_FROM));
        // How fast the owner is moving.
        double speed = Math.sqrt(Math.pow(player.getX() - player.xo, 2) + Math.pow(player.getZ() - player.zo, 2));

        double moved = 0;
        switch (pet.state) {
            case SITTING, SLEEPING -> {
                if (chasing) {
                    pet.play(pet.state == State.SLEEPING ? "sleep_end" : "sit_end", "idle");
                    pet.state = State.RISING;
                } else if (pet.state == State.SITTING && ++pet.stillTicks > SLEEP_AFTER) {
                    pet.play("sleep_start", "sleep_loop");
                    pet.state = State.SLEEPING;
                }
            }
            case RISING -> {
                // Let the stand-up play out before moving again.
                if (!pet.anim.equals("sit_end") && !pet.anim.equals("sleep_end")) pet.state = State.IDLE;
            }
            default -> {
                if (chasing) {
                    // Walk up to STOP_AT, at about the owner's pace.
                    double gap = distance - STOP_AT + 0.05;
                    // 1.15 times the owner's pace plus 0.05, kept within 0.09..0.7. An owner at
                    // 0.28 per tick gives 0.372.
                    double pace = Math.max(0.09, Math.min(0.7, speed * 1.15 + 0.05));
                    moved = Math.max(0, Math.min(gap, pace));
                }
                // Steps below 0.004 count as standing, so stillTicks can build up.
                if (moved > 0.004) {
                    pet.state = State.WALKING;
                    pet.stillTicks = 0;
                    pet.play("walk", null);
                } else {
                    if (pet.state == State.WALKING) pet.play("idle", null);
                    pet.state = State.IDLE;
                    if (++pet.stillTicks > SIT_AFTER) {
                        // Idle long enough: sit down.
                        pet.play("sit_start", "sit_loop");
                        pet.state = State.SITTING;
                    }
                }
            }
        }

        if (moved > 0) {
            pet.x += dx / distance * moved;
            pet.z += dz / distance * moved;
            pet.yaw = approach(pet.yaw, (float) Math.toDegrees(Math.atan2(-dx, dz)), 20f);
        } else if (pet.state == State.IDLE) {
            double tx = player.getX() - pet.x;
            double tz = player.getZ() - pet.z;
            // 0.04 is 0.2 squared; closer than that it keeps its heading and turns only 4 degrees
            // per tick.
            if (tx * tx + tz * tz > 0.04) pet.yaw = approach(pet.yaw, (float) Math.toDegrees(Math.atan2(-tx, tz)), 4f);
        }

        // Probes from 1.2 above the higher of pet and owner, 4 blocks down, so steps up to the
        // owner's level are found.
        Double support = groundAt(level, player, pet.x, pet.z, Math.max(pet.y, player.getY()) + 1.2);
        if (support != null) {
            pet.grounded = true;
            // Step up instantly, slide down gracefully.
            pet.y = support > pet.y ? support : Math.max(support, pet.y - 0.4);
        }
    }

    /** Whether the owner is off the ground, so the pet should float along with them. */
    private static boolean aloft(Pet pet, AbstractClientPlayer player, ClientLevel level) {
        // A riding owner never makes the pet float, and the air count restarts.
        if (player.isPassenger()) {
            pet.airTicks = 0;
            return false;
        }
        if (player.isFallFlying() || player.isSwimming() || player.isUnderWater()
                || player.isInWater() && !player.onGround()) {
            return true;
        }
        // The local player's own flying flag is read; other players go by the probe below.
        if (player == Minecraft.getInstance().player) return player.getAbilities().flying;
        // Other players: count ticks with nothing below them, so a short jump stays on the ground.
        pet.airTicks = level.noCollision(player, player.getBoundingBox().expandTowards(0, -0.6, 0))
                ? pet.airTicks + 1 : 0;
        // Also needs a fall no faster than 0.45 per tick, so falling players keep a ground pet.
        return pet.airTicks >= FLYING_AFTER && player.getY() - player.yo > -0.45;
    }

    private static boolean lying(AbstractClientPlayer player) {
        // Elytra flight and swimming lay the pet out flat.
        return player.isFallFlying() || player.isSwimming();
    }

    /** The pet's offset from its owner while floating: beside the shoulder when upright, out in
     *  front along the look direction when lying, blended in from where it stood. */
    private static Vec3 floatOffset(Pet pet, AbstractClientPlayer player, float partial) {
        double facing = Math.toRadians(Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot));
        double forwardX = -Math.sin(facing), forwardZ = Math.cos(facing);
        // Upright: beside you at shoulder height.
        double holdX = forwardZ * 0.85, holdY = 1.05, holdZ = -forwardX * 0.85;
        // Lying: held out along the pitch.
        double pitch = Math.toRadians(Mth.lerp(partial, player.xRotO, player.getXRot()));
        boolean diving = player.isFallFlying();
        double drop = diving ? 1 : 0, reach = diving ? 1.9 : 1.5;
        double aimX = forwardX * Math.cos(pitch) * drop + forwardZ * reach, aimY = -Math.sin(pitch) * drop + (diving ? -0.25 : 0.05);
        double aimZ = forwardZ * Math.cos(pitch) * drop - forwardX * reach;
        float b = Mth.lerp(partial, pet.plying, pet.lying);
        double x = holdX + (aimX - holdX) * b;
        double y = holdY + (aimY - holdY) * b;
        double z = holdZ + (aimZ - holdZ) * b;
        // A gentle bob.
        y += Math.sin((ticks + partial) * Math.PI * 2 / 50) * 0.06;
        float a = Mth.lerp(partial, pet.plift, pet.lift);
        // Smoothstep 3a^2 - 2a^3: a = 0.5 gives 0.5, a = 0.2 gives 0.104, so the glide eases in
        // and out.
        float smooth = a * a * (3 - 2 * a);
        return new Vec3(pet.fromX + (x - pet.fromX) * smooth, pet.fromY + (y - pet.fromY) * smooth, pet.fromZ + (z - pet.fromZ) * smooth);
    }

    private static final Identifier TIMER = Identifier.fromNamespaceAndPath("capesmod", "textures/pet_timer.png");
    /** World size of one timer cell. */
    private static final float TIMER_CELL = 0.11f;
    private static final double TIMER_HEIGHT = 0.95;
    private static final double TIMER_DISTANCE_SQ = 16 * 16;
    private static final int TIMER_CELLS = 15;

    /** The waiting timer above a resting pet: the seconds left, built from cells of one texture
     *  and turned to face the camera. */
    private static void drawTimer(PoseStack pose, Draws draws, Pet pet, Vec3 camera, double x, double y, double z) {
        long now = System.currentTimeMillis();
        long remaining = pet.restUntil - now;
        // Shown only while the rest lasts and for TIMER_SHOWN_MS after the last click on the
        // resting pet.
        if (remaining <= 0 || now >= pet.timerUntil) return;
        // Rounds up to whole seconds: 1 ms shows 1, 1000 ms shows 1, 1001 ms shows 2.
        String seconds = Long.toString((remaining + 999) / 1000);

        // Cells 0-9 are the digits, 11 leads and 10 trails the number. Cells 12-14 hold the
        // background, so the texture is TIMER_CELLS (15) cells wide.
        int[] cells = new int[seconds.length() + 2];
        cells[0] = 11;
        for (int i = 0; i < seconds.length(); i++) cells[i + 1] = seconds.charAt(i) - '0';
        cells[cells.length - 1] = 10;
        // One spare cell covers the two half-cell ends. For "30" there are 4 cells, so width = 5 *
        // 0.11 = 0.55.
        float width = (cells.length + 1) * TIMER_CELL;

        pose.pushPose();
        pose.translate(x - camera.x, y + TIMER_HEIGHT - camera.y, z - camera.z);
        // Turns the quad's +z face toward the camera about the vertical axis only, so the timer
        // stays upright.
        pose.mulPose(new Quaternionf().rotationY((float) Math.atan2(camera.x - x, camera.z - z)));

        draws.draw(pose, CapeRenderTypes.cutout(TIMER), (stack, vertices) -> {
            float half = width / 2f;
            // Left end, middle strip and right end of the background, then the characters.
            timerQuad(stack, vertices, -half, -half + TIMER_CELL / 2f, 0, TIMER_CELL, 13, 0, 0.5f);
            timerQuad(stack, vertices, -half + TIMER_CELL / 2f, half - TIMER_CELL / 2f, 0, TIMER_CELL, 12, 0, 1);
            timerQuad(stack, vertices, half - TIMER_CELL / 2f, half, 0, TIMER_CELL, 14, 0.5f, 1);
            for (int i = 0; i < cells.length; i++) {
                float left = -half + TIMER_CELL / 2f + i * TIMER_CELL;
                // Sits 0.002 in front of the background so the two don't z-fight.
                timerQuad(stack, vertices, left, left + TIMER_CELL, 0.002f, TIMER_CELL, cells[i], 0, 1);
            }
        });
        pose.popPose();
    }

    private static void timerQuad(PoseStack.Pose pose, VertexConsumer vertices, float x0, float x1, float z, float height, int cell, float uFrom, float uTo) {
        // Texture u across 15 cells; the end caps use only half a cell, so 13 runs over
        // 13/15..13.5/15.
        float u0 = (cell + uFrom) / TIMER_CELLS;
        float u1 = (cell + uTo) / TIMER_CELLS;
        timerVertex(pose, vertices, x0, 0, z, u0, 1);
        timerVertex(pose, vertices, x1, 0, z, u1, 1);
        timerVertex(pose, vertices, x1, height, z, u1, 0);
        timerVertex(pose, vertices, x0, height, z, u0, 0);
    }

    private static void timerVertex(PoseStack.Pose pose, VertexConsumer vertices, float x, float y, float z, float u, float v) {
        // Full brightness.
        vertices.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                .setNormal(pose, 0, 0, 1);
    }

    private static void drawBall(PoseStack pose, Draws draws, Pet pet, Vec3 camera, float partial, int light) {
        PetModel ball = PetModels.get("pet.ball");
        if (ball == null || !ball.ready()) return;
        double bx = pet.pballX + (pet.ballX - pet.pballX) * partial;
        double bz = pet.pballZ + (pet.ballZ - pet.pballZ) * partial;
        pose.pushPose();
        pose.translate(bx - camera.x, pet.ballY - camera.y, bz - camera.z);
        // The ball faces the way it rolls.
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - pet.ballYaw)));
        pose.scale(SCALE / 16f, SCALE / 16f, SCALE / 16f);
        ball.draw(pose, draws, ball.pose(pet.ballAnim, pet.ballTime + partial / 20f), light);
        pose.popPose();
    }

    private static float approach(float from, float to, float limit) {
        // Wraps the difference into -180..180 so the turn goes the short way. From 350 to 10: -340
        // % 360 = -340, +540 = 200, % 360 = 200, -180 = 20, so it turns +20 (clamped to limit),
        // not -340.
        float difference = ((to - from) % 360 + 540) % 360 - 180;
        return from + Math.max(-limit, Math.min(limit, difference));
    }

    private static Double groundAt(ClientLevel level, AbstractClientPlayer player, double x, double z, double from) {
        BlockHitResult hit = level.clip(new ClipContext(new Vec3(x, from, z), new Vec3(x, from - 4, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Null when no block collider lies within 4 below; fluids are ignored.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : null;
    }

    // ---------- drawing ----------

    public static void draw(PoseStack pose, Vec3 camera, Draws draws) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || following.isEmpty() || camera == null) return;
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        for (Pet pet : following.values()) {
            if (!pet.placed || !pet.grounded || pet.level != level) continue;

            PetModel model = PetModels.get(pet.kind.id());
            if (model == null || !model.ready()) continue;

            double x = pet.px + (pet.x - pet.px) * partial;
            double y = pet.py + (pet.y - pet.py) * partial;
            double z = pet.pz + (pet.z - pet.pz) * partial;
            float nose = 0;

            if (pet.floating && pet.owner != null) {
                // A floating pet is not drawn for its owner's own first-person view.
                if (pet.owner == minecraft.getCameraEntity() && minecraft.options.getCameraType().isFirstPerson()) continue;
                Vec3 offset = floatOffset(pet, pet.owner, partial);
                x = Mth.lerp(partial, pet.owner.xo, pet.owner.getX()) + offset.x;
                y = Mth.lerp(partial, pet.owner.yo, pet.owner.getY()) + offset.y;
                z = Mth.lerp(partial, pet.owner.zo, pet.owner.getZ()) + offset.z;
                // Lying times pitch, so an upright pet is never tilted.
                nose = Mth.lerp(partial, pet.plying, pet.lying) * Mth.lerp(partial, pet.owner.xRotO, pet.owner.getXRot());
            }
            // Checked after the float offset, so the range goes by where the pet is actually
            // drawn.
            if (camera.distanceToSqr(x, y, z) > DRAW_DISTANCE_SQ) continue;

            // Interpolates across the 0/360 seam by the short way; going from 350 to 10 passes 355
            // and 0, not 180.
            float bodyYaw = pet.pyaw + approach(0, pet.yaw - pet.pyaw, 180) * partial;
            int light = LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y + 0.3, z));
            pose.pushPose();
            pose.translate(x - camera.x, y - camera.y, z - camera.z);
            pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - bodyYaw)));
            if (nose != 0) {
                // Tilt with the owner's pitch while lying.
                pose.translate(0, 0.25, 0);
                pose.mulPose(new Quaternionf().rotationX((float) Math.toRadians(-nose)));
                pose.translate(0, -0.25, 0);
            }
            // One model unit is 1/16 block, times SCALE.
            pose.scale(SCALE / 16f, SCALE / 16f, SCALE / 16f);

            model.draw(pose, draws, pet.pose(model, partial), light);
            pose.popPose();

            if (pet.game != null && pet.state == State.PLAYING) drawBall(pose, draws, pet, camera, partial, light);
            // The timer is only drawn within 16 blocks and while the pet stands on the ground, not
            // playing.
            if (pet.state != State.PLAYING && !pet.floating && camera.distanceToSqr(x, y, z) < TIMER_DISTANCE_SQ)
                drawTimer(pose, draws, pet, camera, x, y, z);
        }
    }
}
