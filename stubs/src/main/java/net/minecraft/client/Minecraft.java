package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.providers.FreeTypeUtil;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.server.Services;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the game's Minecraft: the client. It holds the open screen, the level, the player
 * and the connection, runs queued tasks and the tick on the game thread, and renders each frame
 * into the drawing record. The host's main loop drives it.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public HitResult hitResult;

    private final User user;
    private final Window window = new Window();
    private final Thread gameThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Services services;
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final SkinManager skinManager;
    private final SoundManager soundManager = new SoundManager();
    private final ProfileKeyPairManager profileKeyPairManager;
    private final GameRenderer gameRenderer;
    /**
     * Fixed at 1 whatever runsNormally; the game's tracker gives how far the frame is toward the
     * next tick.
     */
    private final DeltaTracker deltaTracker = runsNormally -> 1.0f;
    @Nullable private ClientPacketListener connection;
    private volatile boolean running = true;

    public Minecraft(User user) {
        instance = this;
        this.user = user;
        MinecraftSessionService sessions = new MinecraftSessionService();
        this.services = new Services(sessions, new ProfileResolver(sessions));
        this.skinManager = new SkinManager(services);
        this.profileKeyPairManager = new ProfileKeyPairManager(user);
        this.gameRenderer = new GameRenderer(this);
        entityRenderDispatcher.onResourceManagerReload();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * A null screen just closes here; the game may open the title or death screen instead, and
     * also grabs or releases the mouse.
     */
    public void setScreenAndShow(@Nullable Screen screen) {
        Screen old = gui.screen();
        if (old != null && screen != old) old.removed();
        gui.setScreen(screen);
        if (screen != null) {
            screen.added();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Runs the task on the game thread: now when already there, else at the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public boolean isRunning() {
        return running;
    }

    /** One client tick: queued tasks, the connection, the screen, the world, then the tick event. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (connection != null) {
            connection.tick();
            if (!connection.isConnected()) disconnect();
        }
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        if (level != null && player != null) {
            // Moved or turned since the last tick: read before the entities' tick remembers where they are.
            boolean moved = player.getX() != player.xo || player.getZ() != player.zo || player.getY() != player.yo
                    || player.getYRot() != player.yRotO || player.getXRot() != player.xRotO;
            level.tickEntities();
            // Only the use key is read; the game's handleKeybinds also handles attack, inventory,
            // hotbar, drop and more.
            handleKeybinds();
            // A block-only ray of a fixed five-block reach; the game's pick uses the player's
            // interaction ranges and also hits entities.
            hitResult = level.clip(new net.minecraft.world.level.ClipContext(player.getEyePosition(1),
                    player.getEyePosition(1).add(player.getViewVector(1).scale(5)),
                    net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            // Sent only after a move or turn; the game's player also resends its position at least
            // every 20 ticks when still.
            if (connection != null && moved) connection.sendPosition(player);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void handleKeybinds() {
        while (options.keyUse.consumeClick()) startUseItem();
    }

    /** The use-item action (right click in the world); the stand-in world has nothing to use. */
    private void startUseItem() {
        System.out.println("[use] " + (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                ? "block at " + hit.getLocation() : "air"));
    }

    /** One frame, into the drawing record. */
    public void renderFrame() {
        mouseHandler.handleAccumulatedMovement();
        gameRenderer.extract(deltaTracker, true);
    }

    /** Puts the player in a level: a new world of its own, or the one a server shares. */
    public void enterLevel(GameProfile profile) {
        level = new ClientLevel();
        player = new LocalPlayer(level, profile);
        player.moveTo(0.5, Level.GROUND, 0.5, 0f, 0f);
        level.addEntity(player);
    }

    /** Connects to a server on loopback: the player enters its world. */
    public void connect(String host, int port) throws java.io.IOException {
        enterLevel(new GameProfile(user.getProfileId(), user.getName()));
        connection = new ClientPacketListener(this, new Connection(new Socket(host, port)));
    }

    public void disconnect() {
        ClientPacketListener was = connection;
        connection = null;
        if (was != null) {
            was.disconnect();
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(was, this);
        }
        level = null;
        player = null;
        hitResult = null;
    }

    /** Stops the client: the stopping event, then the fonts close. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        running = false;
        font.close();
        FreeTypeUtil.destroy();
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public User getUser() {
        return user;
    }

    public Window getWindow() {
        return window;
    }

    public Services services() {
        return services;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ProfileKeyPairManager getProfileKeyPairManager() {
        return profileKeyPairManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    @Nullable
    public net.minecraft.world.entity.Entity getCameraEntity() {
        // Always the player here; the game's camera entity can differ, as when spectating another
        // entity.
        return player;
    }

    /** Where the camera stands. */
    public Vec3 cameraPosition() {
        return player == null ? Vec3.ZERO : player.getEyePosition(1);
    }
}
