package me.zalvivo.capesmod;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.BlockedPlayers;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.FlairRenderer;
import me.zalvivo.capesmod.sync.GalleryClient;
import me.zalvivo.capesmod.sync.NameHolders;
import me.zalvivo.capesmod.sync.SharedCape;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Client commands for the cape sync.
 *
 * <pre>
 *   /capesync                  force a re-sync
 *   /capesmod info [player]    everything relevant about one player
 * </pre>
 */
public final class CapesCommand {

    /**
     * Prefix for every key in the info report; line() and word() prepend it, so callers pass only
     * the tail, e.g. "cape.none".
     */
    private static final String INFO_KEY = "capesmod.info.";

    private CapesCommand() {}

    /**
     * Registers two separate command roots: /capesync and the /capesmod tree.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) ->
            dispatcher.register(ClientCommands.literal("capesync")
                .executes(c -> {
                    c.getSource().sendFeedback(
                        Lang.text("capesmod.command.syncing").withStyle(ChatFormatting.GRAY));
                    // The re-sync runs in the background, so the command returns before the count
                    // is known; the "synced" line arrives later through this callback.
                    CapeSyncClient.resync(count ->
                        c.getSource().sendFeedback(
                            Lang.text("capesmod.command.synced", count)
                                .withStyle(ChatFormatting.GREEN)));
                    return 1;
                })));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) ->
            dispatcher.register(ClientCommands.literal("capesmod")
                .then(ClientCommands.literal("moderator")
                    .then(ClientCommands.literal("add")
                        .then(ClientCommands.argument("name", StringArgumentType.word())
                            .executes(c -> moderator(c, true))))
                    .then(ClientCommands.literal("remove")
                        .then(ClientCommands.argument("name", StringArgumentType.word())
                            .executes(c -> moderator(c, false)))))
                .then(ClientCommands.literal("release")
                    .then(ClientCommands.argument("name", StringArgumentType.word())
                        .executes(CapesCommand::release)))
                .then(ClientCommands.literal("seen").executes(CapesCommand::seen))
                .then(ClientCommands.literal("donations").executes(CapesCommand::donations))
                .then(ClientCommands.literal("info")
                    .executes(c -> info(c, null))
                    .then(ClientCommands.argument("name", StringArgumentType.word())
                        .executes(c -> info(c, StringArgumentType.getString(c, "name")))))));
    }

    /**
     * Say WHY the service didn't answer, in terms of what to do about it.
     *  - old service: the service lacks this function
     *  - offline: the service did not answer
     *  - unauthorized: the service did not recognize you
     */
    private static Component whyNot() {
        // "not found" and "old service" share one message; any reason without its own case is
        // shown word for word after a prefix.
        String p = GalleryClient.lastProblem();
        return Component.literal(switch (p) {
            case "not found", "old service" ->
                "il servizio e' indietro di un deploy: manca questa funzione";
            case "unauthorized" -> "il servizio non ti ha riconosciuto";
            case "owner only" -> "solo il proprietario puo' chiederlo";
            case "offline", "" -> "il servizio non ha risposto";
            default -> "il servizio ha risposto: " + p;
        }).withStyle(ChatFormatting.RED);
    }

    /** Who has used the mod at least once, not just who has a cape now. */
    private static int seen(CommandContext<FabricClientCommandSource> c) {
        FabricClientCommandSource src = c.getSource();
        src.sendFeedback(Component.literal("chiedo il registro...")
            .withStyle(ChatFormatting.GRAY));
        GalleryClient.seen(seen -> {
            // A null result means the request failed; whyNot() explains it from the last recorded
            // problem.
            if (seen == null) { src.sendFeedback(whyNot()); return; }
            src.sendFeedback(Component.literal(
                seen.count() + " persone hanno usato la mod almeno una volta; "
                    + CapeSyncHttp.players().size() + " hanno un cape adesso")
                .withStyle(ChatFormatting.AQUA));
            // At most 20 names are listed. With 35 people, 20 lines are shown, followed by "...e
            // altri 15".
            int shown = Math.min(20, seen.people().size());
            for (int i = 0; i < shown; i++) {
                GalleryClient.Seen.One one = seen.people().get(i);
                // 86,400,000 ms is one day. Integer division rounds down, so anyone seen within
                // the last 24 hours shows 0 days.
                long days = (System.currentTimeMillis() - one.at()) / 86_400_000L;
                src.sendFeedback(Component.literal(one.name()
                    + " - da " + days + " g"
                    + (one.build().isEmpty() ? "" : ", versione " + one.build()))
                    .withStyle(ChatFormatting.WHITE));
            }
            // The tail line appears only when the list was cut short.
            if (seen.people().size() > shown) {
                src.sendFeedback(Component.literal("...e altri "
                    + (seen.people().size() - shown) + " (i piu' recenti per primi)")
                    .withStyle(ChatFormatting.GRAY));
            }
        });
        return 1;
    }

    /** List the donations still waiting to be assigned. */
    private static int donations(CommandContext<FabricClientCommandSource> c) {
        FabricClientCommandSource src = c.getSource();
        src.sendFeedback(Component.literal("chiedo le donazioni in attesa...")
            .withStyle(ChatFormatting.GRAY));
        GalleryClient.donations(list -> {
            // Null means the request failed, while an empty list means it succeeded with nothing
            // waiting; the two get different messages.
            if (list == null) { src.sendFeedback(whyNot()); return; }
            if (list.isEmpty()) {
                src.sendFeedback(Component.literal("nessuna donazione in attesa")
                    .withStyle(ChatFormatting.GRAY));
                return;
            }
            for (GalleryClient.Donation d : list) {
                long days = (System.currentTimeMillis() - d.at()) / 86_400_000L;
                // Names that are empty or start with "?" are shown as "senza nome". An empty
                // sender is shown as "?".
                src.sendFeedback(Component.literal((
                    (d.name().startsWith("?") || d.name().isEmpty()
                        ? "senza nome" : d.name())
                    + " - " + d.amount() + " da "
                    + (d.from().isEmpty() ? "?" : d.from())
                    + ", " + days + " g fa"
                    + (d.message().isEmpty() ? "" : " - \"" + d.message() + "\"")))
                    .withStyle(ChatFormatting.WHITE));
            }
            src.sendFeedback(Component.literal(
                "per assegnarle, segna il donatore dalla lista giocatori")
                .withStyle(ChatFormatting.GRAY));
        });
        return 1;
    }

    /**
     * arg is null when no name was typed.
     */
    private static int info(CommandContext<FabricClientCommandSource> c, String arg) {
        FabricClientCommandSource src = c.getSource();
        String self = net.minecraft.client.Minecraft.getInstance().getUser().getName();

        // Only the owner may look at someone else; the ownership list is
        // loaded first when it is not there yet
        if (arg != null && !arg.isBlank() && !arg.equalsIgnoreCase(self)) {
            // An owner gets the report at once, with no refresh needed.
            if (GalleryClient.owns(self)) return report(src, arg, self);
            // The ownership list has not been fetched yet. Refresh it and decide in the callback.
            // The command returns before that answer arrives.
            if (!GalleryClient.loaded()) {
                GalleryClient.refresh(false, () -> {
                    if (GalleryClient.owns(self)) report(src, arg, self);
                    else src.sendFeedback(onlyYourself());
                });
                return 1;
            }
            // The list is loaded and this user is not an owner.
            src.sendFeedback(onlyYourself());
            return 1;
        }

        // No name, a blank name or one's own name in any letter case all lead to the self report.
        return report(src, self, self);
    }

    private static Component onlyYourself() {
        return Lang.text("capesmod.info.only_yourself").withStyle(ChatFormatting.RED);
    }

    /** "  cape: something" */
    private static Component line(String key, Component value) {
        return Component.literal("  ")
            .append(Lang.text(INFO_KEY + key).withStyle(ChatFormatting.GRAY))
            .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
            .append(value);
    }

    /** A localized fragment with the given color. */
    private static net.minecraft.network.chat.MutableComponent word(
            String key, ChatFormatting color, Object... args) {
        return Lang.text(INFO_KEY + key, args).withStyle(color);
    }

    /** Sends the info report about one player. */
    private static int report(FabricClientCommandSource src, String player, String self) {
        // The comparison ignores case, matching the check in info().
        boolean me = player.equalsIgnoreCase(self);

        src.sendFeedback(Component.literal("━━ ").withStyle(ChatFormatting.DARK_AQUA)
            .append(Lang.text("capesmod.info.title")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
            .append(Component.literal(" " + CapesModClient.VERSION + " ━━")
                .withStyle(ChatFormatting.DARK_AQUA)));

        src.sendFeedback(line("player",
            Component.literal(player).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)
                .append(Component.literal(" "))
                .append(me ? word("you", ChatFormatting.GREEN)
                           : word("someone_else", ChatFormatting.YELLOW))));

        // capeWords() turns a null lookup into the "unknown" wording.
        src.sendFeedback(line("cape", capeWords(CapeSyncHttp.lookup(player))));

        // Donor flair is local for yourself and comes from the service for
        // everyone else
        Flair flair = me
            ? (CapesConfig.isDonor() ? Flair.local() : null)
            : CapeSyncHttp.flairOf(player);
        src.sendFeedback(line("donor", flairWords(flair)));

        // Client version and privacy are known only for yourself. For others, the service's build
        // record and the local block list are shown instead.
        if (me) {
            String min = CapeSyncHttp.minBuild();
            src.sendFeedback(line("version", Component.literal(CapesModClient.VERSION)
                .withStyle(ChatFormatting.WHITE)
                .append(min.isEmpty() ? Component.empty()
                    : word("version_min", ChatFormatting.DARK_GRAY, min))));

            Component priv = switch (CapesConfig.getPrivacy()) {
                case EVERYONE -> word("privacy.everyone", ChatFormatting.WHITE);
                case LIST -> word("privacy.list", ChatFormatting.YELLOW,
                    CapesConfig.getAllowedViewers().size());
                case NOBODY -> word("privacy.nobody", ChatFormatting.YELLOW);
            };
            src.sendFeedback(line("privacy", priv));
        } else {
            // The build they run, when the service knows it
            String b = CapeSyncHttp.playerBuilds().get(player.toLowerCase(Locale.ROOT));
            // The build map is read with the name lowercased under Locale.ROOT; null means the
            // service reported no build.
            src.sendFeedback(line("version", b == null
                ? word("version_unknown", ChatFormatting.DARK_GRAY)
                : Component.literal(b).withStyle(ChatFormatting.WHITE)));

            String target = player;
            boolean blocked = BlockedPlayers.isBlocked(target);
            src.sendFeedback(line("blocked", blocked
                ? word("blocked.yes", ChatFormatting.RED)
                : word("no", ChatFormatting.WHITE)));
        }

        Tag tag = tagReport(player, me);
        src.sendFeedback(line("tag", tag.summary()));
        if (!tag.detail().isEmpty())
            src.sendFeedback(Component.literal("    " + tag.detail())
                .withStyle(ChatFormatting.DARK_GRAY));

        // A build time of 0 means no snapshot has been received yet.
        long built = CapeSyncHttp.snapshotBuiltAt();
        int entries = CapeSyncHttp.players().size();
        src.sendFeedback(line("service", built == 0L
            ? word("service.never", ChatFormatting.RED)
            : word("service.list", ChatFormatting.WHITE, entries,
                ago(System.currentTimeMillis() - built))));
        return 1;
    }

    private static String ago(long ms) {
        // A negative gap is clamped to 0. Under 120 s, seconds are shown; otherwise whole minutes,
        // e.g. 150,000 ms gives 150 s, shown as 2 minutes.
        long s = Math.max(0, ms / 1000);
        return s < 120 ? Lang.raw(INFO_KEY + "seconds", s) : Lang.raw(INFO_KEY + "minutes", s / 60);
    }

    /** The cape in plain words, never a bare enum. */
    private static Component capeWords(SharedCape c) {
        // Null means the player has no entry in the synced list.
        if (c == null) return word("cape.unknown", ChatFormatting.DARK_GRAY);
        // The switch covers every kind and has no default, so a new kind will not compile until it
        // gets a case.
        net.minecraft.network.chat.MutableComponent line = switch (c.kind()) {
            case NONE -> word("cape.none", ChatFormatting.WHITE);
            case CUSTOM -> word("cape.custom", ChatFormatting.WHITE);
            case OPTIFINE -> c.id().isEmpty()
                ? word("cape.optifine", ChatFormatting.WHITE)
                : word("cape.optifine_of", ChatFormatting.WHITE, c.id());
            case VANILLA_OWN -> word("cape.mojang", ChatFormatting.WHITE);
            case VANILLA_PRESET -> word("cape.preset", ChatFormatting.WHITE);
        };
        // The name that identifies THIS cape, when known
        String title = switch (c.kind()) {
            // A custom cape's id is its hash; titleOf() maps it to a friendly name.
            case CUSTOM -> titleOf(c.id());
            case VANILLA_PRESET -> c.id();
            default -> "";
        };
        if (!title.isEmpty())
            line.append(Component.literal(" «" + title + "»").withStyle(ChatFormatting.WHITE));
        // A back texture adds a suffix to whichever kind was shown.
        if (!c.back().isEmpty()) line.append(word("cape.back", ChatFormatting.GRAY));
        return line;
    }

    /** @return the friendly name of a custom cape, "" when not known */
    private static String titleOf(String hash) {
        // Gallery titles are tried first, skipping blank ones. After that, local custom capes are
        // matched by the hash of their id.
        for (GalleryClient.Entry e : GalleryClient.entries())
            if (e.hash().equalsIgnoreCase(hash) && !e.title().isBlank()) return e.title();
        for (String id : CapesConfig.listCustomCapeIds())
            if (hash.equalsIgnoreCase(CapeSyncHttp.hashOfCustomCape(id))) {
                CapesConfig.CustomCapeInfo info = CapesConfig.readCustomCapeInfo(id);
                // The first local id whose hash matches ends the search, even when its info cannot
                // be read.
                return info == null ? "" : info.title();
            }
        return "";
    }

    private static Component flairWords(Flair f) {
        // Null flair and non-donors both read as a plain "no".
        if (f == null || !f.donor()) return word("no", ChatFormatting.WHITE);
        net.minecraft.network.chat.MutableComponent line =
            word("yes", ChatFormatting.LIGHT_PURPLE);
        line.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
            .append(f.badge().isEmpty()
                ? word("badge.none", ChatFormatting.GRAY)
                : word("badge", ChatFormatting.GRAY, f.badge()));
        line.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
            .append(f.title().isEmpty()
                ? word("flair_title.none", ChatFormatting.GRAY)
                : word("flair_title", ChatFormatting.GRAY, f.title()));
        return line;
    }

    /**
     * summary is the colored headline. An empty detail means no second line is sent.
     */
    private record Tag(Component summary, String detail) {}

    /** Where the title was last drawn for the player, "" when not known. */
    private static String spotReport(String player) {
        Flair.TitleSpot s = FlairRenderer.lastSpot(player);
        return s == null ? ""
            : Lang.raw(INFO_KEY + "spot." + s.name().toLowerCase(Locale.ROOT));
    }

    /**
     * What the title situation is, as a colored summary plus the details:
     * displayed name, team, invisibility and the other names over the head.
     */
    private static Tag tagReport(String player, boolean me) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // No world is loaded, so there is no one to inspect.
        if (mc.level == null) return new Tag(word("tag.no_world", ChatFormatting.DARK_GRAY), "");

        net.minecraft.client.player.AbstractClientPlayer body = null;
        // The first loaded player whose profile name matches, ignoring case.
        for (net.minecraft.client.player.AbstractClientPlayer p : mc.level.players())
            if (p.getGameProfile().name().equalsIgnoreCase(player)) { body = p; break; }

        // The player is not in the loaded world, so there is no entity whose tag could be
        // examined.
        if (body == null) return new Tag(word("tag.away", ChatFormatting.DARK_GRAY), "");

        // The team controls whether the head tag is drawn at all; the
        // displayed name is whatever the tag would say
        net.minecraft.world.scores.PlayerTeam team = body.getTeam();
        java.util.List<String> bits = new java.util.ArrayList<>();
        // The detail is built before the findings, so every result below carries the same context
        // line.
        bits.add(Lang.raw(INFO_KEY + "tag.shown_as", body.getDisplayName().getString()));
        bits.add(team == null ? Lang.raw(INFO_KEY + "tag.no_team")
            : Lang.raw(INFO_KEY + "tag.team", team.getName(), team.getNameTagVisibility().name));
        if (body.isInvisible()) bits.add(Lang.raw(INFO_KEY + "tag.invisible"));
        java.util.List<String> over = NameHolders.namesOver(body);
        if (!over.isEmpty())
            bits.add(Lang.raw(INFO_KEY + "tag.over", String.join(", ", over)));
        String detail = String.join(" · ", bits);

        // The strongest finding first
        if (NameHolders.shownAsSomeoneElse(player))
            return new Tag(word("tag.someone_else", ChatFormatting.YELLOW), detail);
        // When the server hides the tag, report the name seen over the head, plus where it was
        // drawn, if one was found.
        if (NameHolders.tagHiddenByServer(body)) {
            String top = NameHolders.seenOver(player);
            return new Tag(top != null
                ? word("tag.hung", ChatFormatting.WHITE, top).append(spotReport(player))
                : word("tag.hidden_nothing", ChatFormatting.YELLOW), detail);
        }
        // Your own player stops here; the renderer's record is read only for others.
        if (me) return new Tag(word("tag.self", ChatFormatting.WHITE), detail);

        // Otherwise, what the renderer last saw for this player
        String seen = FlairRenderer.lastSeen(player);
        // Null means the renderer has no record for this player yet.
        if (seen == null) return new Tag(word("tag.not_yet", ChatFormatting.DARK_GRAY), detail);
        Tag drawn = switch (seen) {
            case "shown" -> new Tag(word("tag.drawn", ChatFormatting.GREEN).append(spotReport(player)), detail);
            case "none" -> new Tag(word("tag.nothing", ChatFormatting.WHITE), detail);
            case "hidden" -> new Tag(word("tag.server_hides", ChatFormatting.YELLOW), detail);
            // Any other value is treated as "renamed:" plus a name. "renamed:Bob" shows Bob.
            default -> new Tag(word("tag.renamed", ChatFormatting.YELLOW,
                seen.substring("renamed:".length())), detail);
        };
        return drawn;
    }

    /** Adds or removes a moderator through the service. */
    private static int moderator(CommandContext<FabricClientCommandSource> c, boolean grant) {
        String who = StringArgumentType.getString(c, "name");
        FabricClientCommandSource src = c.getSource();

        src.sendFeedback(Lang.text("capesmod.command.moderator.working", who)
            .withStyle(ChatFormatting.GRAY));

        // The outcome arrives asynchronously. Only the exact string "ok" counts as success.
        GalleryClient.moderator(grant, who, result -> {
            if ("ok".equals(result)) {
                src.sendFeedback(Lang.text(grant
                    ? "capesmod.command.moderator.added"
                    : "capesmod.command.moderator.removed", who)
                    .withStyle(ChatFormatting.GREEN));
            } else {
                src.sendFeedback(Lang.text("capesmod.command.moderator.refused", reason(result))
                    .withStyle(ChatFormatting.RED));
            }
        });
        return 1;
    }

    /** {@code /capesmod release <name>} */
    private static int release(CommandContext<FabricClientCommandSource> c) {
        String player = StringArgumentType.getString(c, "name");
        // The reply arrives later. "ok" and "free" get their own messages, and everything else
        // goes through reason().
        GalleryClient.release(player, "", result -> {
            Component out = switch (result) {
                case "ok" -> Lang.text("capesmod.command.release.done", player)
                    .withStyle(ChatFormatting.GREEN);
                case "free" -> Lang.text("capesmod.command.release.free", player)
                    .withStyle(ChatFormatting.GRAY);
                default -> Lang.text("capesmod.command.moderator.refused", reason(result))
                    .withStyle(ChatFormatting.RED);
            };
            c.getSource().sendFeedback(out);
        });
        return 1;
    }

    /** The service's refusal reasons in words. */
    private static Component reason(String result) {
        // An "error:" prefix is stripped first, so "error:absent" and "absent" read the same.
        // Unknown reasons are shown verbatim.
        String r = result.startsWith("error:") ? result.substring("error:".length()) : result;
        return switch (r) {
            case "no-such-account" -> Lang.text("capesmod.command.moderator.no_account");
            // A non-moderator gets the same owner-only wording as "owner only".
            case "not-a-moderator" -> Lang.text("capesmod.command.moderator.owner_only");
            // All of these mean the account was not proven
            case "absent", "unproven", "challenge", "profile", "certificate" ->
                Lang.text("capesmod.command.moderator.unproven");
            case "owner only" -> Lang.text("capesmod.command.moderator.owner_only");
            case "blacklisted" -> Lang.text("capesmod.command.moderator.barred");
            default -> Component.literal(r);
        };
    }
}
