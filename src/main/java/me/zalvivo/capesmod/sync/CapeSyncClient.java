package me.zalvivo.capesmod.sync;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import me.zalvivo.capesmod.config.CapesConfig;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/** Tracks every player's shared cape and keeps the local choice announced (plugin and HTTP mirror). */
public final class CapeSyncClient {

    /** Cape per player, as received from plugin packets. */
    private static final Map<UUID, SharedCape> remote = new ConcurrentHashMap<>();

    /** Ticks between periodic re-announces. */
    private static final int REANNOUNCE_TICKS = 20 * 60 * 15;
    private static int sinceSync;

    private CapeSyncClient() {
    }

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(CapeSyncPayloads.Update.TYPE,
                (payload, context) -> remote.put(payload.player(), payload.cape()));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Drop capes from the previous server, announce, refresh the mirror and restart the
            // re-announce timer.
            remote.clear();
            CapeSyncHttp.clear();
            announce();
            CapeSyncHttp.refresh(null);
            sinceSync = 0;
        });
        // Only plugin data is cleared here; the HTTP mirror is cleared on the next join.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> remote.clear());
    }

    public static void tick() {
        if (Minecraft.getInstance().getConnection() == null) {
            // Without a connection the timer restarts, so the first periodic announce comes a full
            // interval after joining.
            sinceSync = 0;
            return;
        }
        // 18000 ticks, which at 20 ticks per second is 15 minutes.
        if (++sinceSync >= REANNOUNCE_TICKS) {
            sinceSync = 0;
            announce();
        }
    }

    /** Clears everything seen so far, announces again and refreshes the HTTP mirror. */
    public static void resync(@Nullable IntConsumer done) {
        remote.clear();
        CapeSyncHttp.forget();
        announce();
        CapeSyncHttp.refresh(done);
    }

    public static void announce() {
        var cape = localChoice();
        // The plugin packet goes out only when the server registered the announce channel; the
        // HTTP announce is sent regardless. The server hands the packet to everyone, so a private
        // cape goes out as none there: its viewers open it from the HTTP mirror.
        if (Minecraft.getInstance().getConnection() != null
                && ClientPlayNetworking.canSend(CapeSyncPayloads.Announce.TYPE)) {
            ClientPlayNetworking.send(new CapeSyncPayloads.Announce(CapesConfig.isPrivateCape() ? SharedCape.NOTHING : cape));
        }
        CapeSyncHttp.announce(cape);
    }

    /** The cape to show for a player: plugin packet first, HTTP mirror as fallback (also for none, which a private cape is sent as). */
    public static @Nullable SharedCape of(UUID uuid, String name) {
        // A name shown as someone else gets no cape, even if one was received.
        if (NameHolders.shownAsSomeoneElse(name)) return null;
        // A null uuid skips plugin data and goes straight to the mirror.
        var fromPlugin = uuid == null ? null : remote.get(uuid);
        return fromPlugin != null && fromPlugin.kind() != SharedCape.Kind.NONE ? fromPlugin : CapeSyncHttp.lookup(name);
    }

    private static SharedCape localChoice() {
        var minecraft = Minecraft.getInstance();
        // With no player yet, an OPTIFINE choice carries an empty name.
        var name = minecraft.player == null ? "" : minecraft.player.getGameProfile().name();
        var cape = switch (CapesConfig.getMode()) {
            case OPTIFINE -> new SharedCape(SharedCape.Kind.OPTIFINE, name);
            case VANILLA_OWN -> new SharedCape(SharedCape.Kind.VANILLA_OWN, "");
            case VANILLA_PRESET -> new SharedCape(SharedCape.Kind.VANILLA_PRESET, CapesConfig.getVanillaPresetId());
            case CUSTOM -> {
                var id = CapeSyncHttp.publishedCustomCape(CapesConfig.getActiveCustomCapeId());
                // Custom cape not published yet: share nothing.
                yield id == null ? SharedCape.NOTHING : new SharedCape(SharedCape.Kind.CUSTOM, id);
            }
            // AUTO shares nothing with others.
            case AUTO -> SharedCape.NOTHING;
        };
        return withBack(cape);
    }

    private static SharedCape withBack(SharedCape cape) {
        return cape;
    }
}
