package me.zalvivo.capesmod.sync;

import java.util.List;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.ChristmasHat;
import me.zalvivo.capesmod.update.Updater;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Tells the player in chat what happened to their cape submissions:
 * approved, rejected, blacklisted or removed.
 *
 * A removed or blocked cape that is currently worn is dropped.
 */
public final class Notices {

    /** The poll cadence, in ticks. */
    private static final int CHECK_TICKS = 3600;

    /** The first poll, this many ticks after joining. */
    private static final int FIRST_CHECK_TICKS = 100;

    /**
     * Decision times are shown in the machine's own zone, for example "24/12 18:05".
     */
    private static final java.time.format.DateTimeFormatter WHEN = java.time.format.DateTimeFormatter
            .ofPattern("dd/MM HH:mm").withZone(java.time.ZoneId.systemDefault());

    private static int sinceCheck;

    private static boolean recapDue;

    /** Ticks left before the hat announcement, 0 when none is due. */
    private static int hatDue;

    private Notices() {}

    public static void init() {
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            recapDue = true;
            // The hat announcement waits at most 1200 ticks after joining, and goes out sooner
            // once the service date is known.
            hatDue = 1200;
            // Starts 100 ticks short of CHECK_TICKS, so the first poll runs 100 ticks after
            // joining rather than a full 3600 later.
            sinceCheck = CHECK_TICKS - FIRST_CHECK_TICKS;

            Updater.joined();
        });
    }

    /* ------------------------------------------------------ driver ------ */

    /** Call it once a tick. The join recap is held until a player is there. */
    public static void tick() {
        // Chat needs a player, so nothing is due until one exists. The recap flag stays set until
        // then.
        if (Minecraft.getInstance().player == null) return;

        if (recapDue) {
            // Cleared before the recap so it runs once per join, even if the recap says nothing.
            recapDue = false;
            recap();
        }
        // The hat announcement waits for the service date, or for hatDue ticks at most.
        if (hatDue > 0 && (ServiceClock.known() || --hatDue == 0)) {
            // When the date is already known the decrement is skipped, so this reset is what stops
            // the announcement from repeating.
            hatDue = 0;
            ChristmasHat.announce();
        }

        // After the first poll the cadence is CHECK_TICKS, that is one poll every 3600 ticks.
        if (++sinceCheck >= CHECK_TICKS) {
            sinceCheck = 0;
            check();
        }
    }

    /** Polls the service now : new decisions are reported, removed ones finish their drop. */
    public static void check() {
        // The callback's own argument is not used. What is reported is whatever
        // Submissions.untold() returns at that moment.
        Submissions.check(n -> tell(Submissions.untold()));
    }

    /* ----------------------------------------------------- recap ------ */

    private static void recap() {
        var unseen = Submissions.unseenDecided();
        if (unseen.isEmpty()) return;
        say(Component.literal(Lang.raw("capesmod.chat.recap", unseen.size()))
                .withStyle(ChatFormatting.GRAY));
        for (var e : unseen) {
            say(line(e));
            dropIfWearing(e);
        }
        // Its returned list is dropped here, because the recap has already said each unseen entry.
        Submissions.untold();
    }

    /** Reports the outcomes in chat, dropping a removed cape that is worn. */
    private static void tell(List<Submissions.Entry> outcomes) {
        for (var e : outcomes) {
            say(line(e));
            dropIfWearing(e);
        }
    }

    /** Records a blocked cape, reports it, and drops it if it is the one worn. */
    public static void capeBlocked(String source, String id, String name, String imageUrl, long timeMillis) {
        // An empty key means the kind is unknown or the id is empty, and then nothing is recorded
        // or said.
        String hash = blockKey(source, id);
        if (hash.isEmpty()) return;
        CapesConfig.rememberBlockedCape(hash);
        Submissions.removed(hash, capeLabel(source, id), name, imageUrl,
                timeMillis > 0L ? timeMillis : System.currentTimeMillis());
        // The chat lines and the mode change are handed to the client thread through execute.
        Minecraft.getInstance().execute(() -> {
            tell(Submissions.untold());
            // Both sides come from blockKey, so the comparison ignores the case of the id.
            if (hash.equals(wornKey())) {
                drop();
            }
        });
    }

    /* ------------------------------------------------- rendering ------ */

    public static Component line(Submissions.Entry e) {
        MutableComponent m = Component.literal(Lang.raw("capesmod.chat.prefix"))
                .withStyle(ChatFormatting.AQUA);
        // A time of zero or less gives no time suffix.
        String when = e.decidedAt() > 0
                ? " (" + WHEN.format(java.time.Instant.ofEpochMilli(e.decidedAt())) + ")"
                : "";
        switch (e.state()) {
            case "approved" -> m.append(Component.literal(
                    Lang.raw("capesmod.notifications.approved", e.title()) + when)
                    .withStyle(ChatFormatting.GREEN));
            case "rejected" -> m.append(Component.literal(
                    Lang.raw("capesmod.notifications.rejected", e.title()) + when)
                    .withStyle(ChatFormatting.RED));
            case "blacklisted" -> m.append(Component.literal(
                    Lang.raw("capesmod.notifications.blacklisted", e.title()) + when)
                    .withStyle(ChatFormatting.RED));
            case "removed" -> m.append(Component.literal(
                    Lang.raw("capesmod.notifications.removed", e.title()) + when)
                    .withStyle(ChatFormatting.RED));
            // Any other state, including an unknown one, reads as pending and never shows a time.
            default -> m.append(Component.literal(Lang.raw("capesmod.notifications.pending", e.title()))
                    .withStyle(ChatFormatting.GRAY));
        }
        if (!e.by().isEmpty()) {
            m.append(Component.literal(" - " + Lang.raw("capesmod.card.by", e.by()))
                    .withStyle(ChatFormatting.GRAY));
        }
        if (!e.reason().isEmpty()) {
            m.append(Component.literal(" - " + e.reason()).withStyle(ChatFormatting.WHITE));
        }
        return m;
    }

    public static void say(Component line) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player the line is silently lost.
        if (mc.player != null) mc.player.sendSystemMessage(line);
    }

    /* ------------------------------------------------- removal ------ */

    /** Drops a removed cape if it is the one being worn. */
    private static void dropIfWearing(Submissions.Entry e) {
        if (e.removed() && e.hash().equals(wornKey())) drop();
    }

    private static void drop() {
        // Dropping a cape means going back to AUTO mode, whatever was chosen before.
        CapesConfig.setMode(CapesConfig.CapeMode.AUTO);
        say(Component.literal(Lang.raw("capesmod.chat.prefix")).withStyle(ChatFormatting.AQUA)
                .append(Component.literal(Lang.raw("capesmod.chat.cape_dropped")).withStyle(ChatFormatting.GRAY)));
    }

    /** The key of the cape on the wearer, "" when nothing of ours is shown. */
    public static String wornKey() {
        Minecraft mc = Minecraft.getInstance();
        return switch (CapesConfig.getMode()) {
            case CUSTOM -> {
                // An unpublished cape has no published id, so it is not blocked.
                String shown = CapeSyncHttp.publishedCustomCape(CapesConfig.getActiveCustomCapeId());
                // A null means the cape is unpublished and has no key.
                yield shown == null ? "" : blockKey("CUSTOM", shown);
            }
            // An OptiFine cape is keyed by the local user's name.
            case OPTIFINE -> blockKey("OPTIFINE", mc.getUser().getName());
            default -> "";
        };
    }

    /**
     * The block key of a cape, empty when it cannot be blocked. The OptiFine
     * prefix keeps those apart from custom cape ids.
     */
    public static String blockKey(String kind, String ref) {
        if (ref == null || ref.isEmpty()) return "";
        return switch (kind) {
            // Lowercased with Locale.ROOT, so "AbC" and "abc" give the same key on every machine
            // locale.
            case "CUSTOM" -> ref.toLowerCase(java.util.Locale.ROOT);
            case "OPTIFINE" -> "optifine:" + ref.toLowerCase(java.util.Locale.ROOT);
            default -> "";
        };
    }

    /** A readable label to keep next to the block. */
    public static String capeLabel(String kind, String ref) {
        return switch (kind) {
            case "OPTIFINE" -> Lang.raw("capesmod.cape.optifine_of", ref);
            // Longer ids are cut to their first 8 characters, so "0123456789ab" shows as
            // "01234567".
            case "CUSTOM" -> Lang.raw("capesmod.cape.custom_short", ref.length() >= 8 ? ref.substring(0, 8) : ref);
            // An unknown kind is shown as the kind itself.
            default -> kind;
        };
    }
}
