package me.zalvivo.capesmod.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.Notices;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * What the server says the player owns. Until the server has sent an ownership list,
 * everything is allowed.
 */
public final class Purchases {
    private Purchases() {}

    /** The store page. */
    public static final String STORE_URL = "https://www.shop.example/store";

    /**
     * Each field is swapped whole for an immutable copy, never changed in place.
     */
    private static volatile Set<String> owned = Set.of();
    private static volatile Set<String> packs = Set.of();
    private static volatile Map<String, String> prices = Map.of();
    private static volatile boolean known;

    /** True while the server reports the store as under maintenance. */
    private static volatile boolean maintenance;

    /** Gifted items mapped to the giver's name (empty for a staff grant). */
    private static volatile Map<String, String> giftedBy = Map.of();

    /** After a store visit, ask the server again every 20 seconds for up to 15 minutes. */
    private static final long WATCH_EVERY_MS = 20_000;
    private static final long WATCH_FOR_MS = 900_000;
    /**
     * A value of 0 means no store watch is running.
     */
    private static long watchUntil;
    private static long nextLook;

    /** Items to thank for once the player is in a world. */
    private static final List<String> unthanked = new ArrayList<>();
    /**
     * Set by the first thankNew call that gets past its checks, so firstSync holds for one call
     * per process.
     */
    private static boolean freshNoted;

    /** Whether the server has sent an ownership list. */
    public static boolean known() {
        return known;
    }

    /** Whether the server reports the store as under maintenance. */
    public static boolean maintenance() {
        return maintenance;
    }

    public static boolean owns(String id) {
        // Null and empty ids are never owned.
        return id != null && !id.isEmpty() && owned.contains(id);
    }

    /** Allowed when ownership is not known yet, or when the item is owned. */
    public static boolean allows(String id) {
        // After the first list arrives, only owned ids pass, and null or empty never does.
        return !known || owns(id);
    }

    /**
     * Records the server's ownership message. Returns whether anything changed; the first
     * reading always counts as a change.
     */
    public static boolean remember(JsonObject message) {
        // Without an "owned" array the whole message is ignored, including gifts, prices and
        // maintenance, and known is unchanged.
        if (message == null || !message.has("owned") || !message.get("owned").isJsonArray()) return false;
        Set<String> next = new HashSet<>();
        for (JsonElement element : message.getAsJsonArray("owned")) {
            // Non-primitive entries are skipped. Numbers are kept in their string form.
            if (element.isJsonPrimitive()) next.add(element.getAsString());
        }
        Set<String> nextPacks = new HashSet<>();
        if (message.has("packs") && message.get("packs").isJsonArray()) {
            for (JsonElement element : message.getAsJsonArray("packs")) {
                if (element.isJsonPrimitive()) nextPacks.add(element.getAsString());
            }
        }
        Map<String, String> nextPrices = new HashMap<>();
        if (message.has("prices") && message.get("prices").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : message.getAsJsonObject("prices").entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    nextPrices.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        Map<String, String> fresh = new HashMap<>();
        if (message.has("gifts") && message.get("gifts").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : message.getAsJsonObject("gifts").entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject info = entry.getValue().getAsJsonObject();
                boolean staff = info.has("staff") && info.get("staff").isJsonPrimitive()
                        && info.get("staff").getAsBoolean();
                String from = info.has("from") && info.get("from").isJsonPrimitive()
                        ? info.get("from").getAsString() : "";
                // Staff grants are stored without a giver name.
                fresh.put(entry.getKey(), staff ? "" : from);
            }
        }
        // Replaced on every message, and an absent "gifts" gives an empty map. Gift changes alone
        // do not count toward the return value.
        giftedBy = Map.copyOf(fresh);
        // An absent field means no maintenance.
        boolean nextMaintenance = message.has("storeMaintenance")
                && message.get("storeMaintenance").isJsonPrimitive()
                && message.get("storeMaintenance").getAsBoolean();
        // Compared against the previous values, so this must run before the fields below are
        // overwritten.
        boolean changed = !known || !next.equals(owned) || !nextPacks.equals(packs)
                || !nextPrices.equals(prices) || nextMaintenance != maintenance;
        maintenance = nextMaintenance;
        owned = Set.copyOf(next);
        packs = Set.copyOf(nextPacks);
        prices = Map.copyOf(nextPrices);
        // Written last. A thread that reads known as true also sees the sets written before it.
        known = true;
        return changed;
    }

    /** Starts asking the server again after a store visit. */
    public static void watch() {
        long now = System.currentTimeMillis();
        watchUntil = now + WATCH_FOR_MS;
        nextLook = now + WATCH_EVERY_MS;
    }

    /** Delivers pending thanks and re-announces to the server while watching. */
    public static void tick() {
        // Thanks wait until a player exists, so chat lines are not sent from the menu.
        if (!unthanked.isEmpty() && Minecraft.getInstance().player != null) {
            thank(List.copyOf(unthanked));
            unthanked.clear();
        }
        if (watchUntil == 0) return;
        long now = System.currentTimeMillis();
        if (now > watchUntil) {
            watchUntil = 0;
            return;
        }
        // The first re-announce comes 20 seconds after watch(), then at most one every 20 seconds.
        if (now >= nextLook) {
            nextLook = now + WATCH_EVERY_MS;
            CapeSyncClient.announce();
        }
    }

    /**
     * Thanks the player for owned items this account has not been thanked for yet. On the first
     * sync of a fresh install ({@link CapesConfig#isFreshInstall}) they are only marked as thanked.
     */
    public static void thankNew() {
        String me = Minecraft.getInstance().getUser() == null
                ? "" : Minecraft.getInstance().getUser().getName();
        if (!known || me == null || me.isEmpty()) return;
        String account = me.toLowerCase(Locale.ROOT);
        // This must be read before freshNoted is set on the next line.
        boolean firstSync = !freshNoted;
        freshNoted = true;
        List<String> fresh = new ArrayList<>();
        // Sorted so the thank-you list has a stable order.
        for (String id : owned.stream().sorted().toList()) {
            if (!CapesConfig.isThanked(account, id)) fresh.add(id);
        }
        if (fresh.isEmpty()) return;
        // Ids are recorded before the fresh-install check, so on that first sync they are stored
        // silently and never thanked later.
        CapesConfig.rememberThanked(account, fresh);
        if (firstSync && CapesConfig.isFreshInstall()) return;
        // A new purchase arrived, so the store watch can stop.
        watchUntil = 0;
        if (Minecraft.getInstance().player != null) {
            thank(fresh);
        } else {
            unthanked.addAll(fresh);
        }
    }

    /**
     * Each gifted item gets its own line, and an empty giver selects the staff wording. All other
     * items share one combined message.
     */
    private static void thank(List<String> fresh) {
        List<String> team = new ArrayList<>();
        for (String id : fresh) {
            String from = giftedBy.get(id);
            if (from == null) {
                team.add(id);
                continue;
            }
            String line = from.isEmpty()
                    ? Lang.raw("capesmod.thanks.gift_staff", label(id))
                    : Lang.raw("capesmod.thanks.gift", from, label(id));
            Notices.say(Component.literal(Lang.raw("capesmod.chat.prefix"))
                    .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(line).withStyle(ChatFormatting.LIGHT_PURPLE)));
        }
        if (team.isEmpty()) return;
        // For example, two items use the "many" key with their labels joined by ", ".
        String names = String.join(", ", team.stream().map(Purchases::label).toList());
        Notices.say(Component.literal(Lang.raw("capesmod.chat.prefix"))
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal(Lang.raw(
                        team.size() == 1 ? "capesmod.thanks.one" : "capesmod.thanks.many", names))
                        .withStyle(ChatFormatting.GOLD)));
    }

    /** The readable name of a purchasable id. */
    public static String label(String id) {
        // Checked in order: halo, ears, bandana, wings, then pet. Ids that match none are returned
        // unchanged.
        int halo = haloIndex(id);
        if (halo >= 0) {
            return Lang.raw("capesmod.thanks.halo",
                    Lang.raw(HaloLayer.Variant.of(halo).key()));
        }
        int ears = earsIndex(id);
        if (ears >= 0) {
            HeadWearLayer.Ears e = HeadWearLayer.Ears.of(ears);
            // Headphones are named on their own, not as a pair of ears.
            return e.headphones() ? Lang.raw(e.key())
                    : Lang.raw("capesmod.thanks.ears", Lang.raw(e.key()));
        }
        int bandana = bandanaIndex(id);
        if (bandana >= 0) {
            return Lang.raw("capesmod.thanks.bandana",
                    Lang.raw(HeadWearLayer.Bandana.of(bandana).key()));
        }
        int wings = wingsIndex(id);
        if (wings >= 0) return Lang.raw(WingsLayer.Wings.of(wings).key());
        int kind = Pets.Kind.indexOf(id);
        if (kind >= 0) {
            // Only cat pets go through the pet template.
            Pets.Kind pet = Pets.Kind.of(kind);
            if (!pet.cat()) return Lang.raw(pet.key());
            return Lang.raw("capesmod.thanks.pet", Lang.raw(pet.key()));
        }
        return id;
    }

    /** The wire id of a halo variant. */
    public static String haloId(int ordinal) {
        HaloLayer.Variant variant = HaloLayer.Variant.of(ordinal);
        // The id is the prefix plus the lower-cased enum constant name. An ordinal with no variant
        // gives "".
        return variant == null ? "" : "halo." + variant.name().toLowerCase(Locale.ROOT);
    }

    public static String earsId(int ordinal) {
        HeadWearLayer.Ears variant = HeadWearLayer.Ears.of(ordinal);
        return variant == null ? "" : "ears." + variant.name().toLowerCase(Locale.ROOT);
    }

    public static String bandanaId(int ordinal) {
        HeadWearLayer.Bandana variant = HeadWearLayer.Bandana.of(ordinal);
        return variant == null ? "" : "bandana." + variant.name().toLowerCase(Locale.ROOT);
    }

    public static String wingsId(int ordinal) {
        WingsLayer.Wings variant = WingsLayer.Wings.of(ordinal);
        return variant == null ? "" : "wings." + variant.name().toLowerCase(Locale.ROOT);
    }

    /** The wings variant behind a paid id, or -1 when the id belongs to nothing. */
    public static int wingsIndex(String id) {
        // A linear scan over every variant, so an id resolves only if it is exactly what wingsId
        // builds.
        for (WingsLayer.Wings variant : WingsLayer.Wings.values()) {
            if (wingsId(variant.ordinal()).equals(id)) return variant.ordinal();
        }
        return -1;
    }

    /** The halo variant behind a paid id, or -1 when the id belongs to nothing. */
    public static int haloIndex(String id) {
        for (HaloLayer.Variant variant : HaloLayer.Variant.values()) {
            if (haloId(variant.ordinal()).equals(id)) return variant.ordinal();
        }
        return -1;
    }

    public static int earsIndex(String id) {
        for (HeadWearLayer.Ears v : HeadWearLayer.Ears.values()) {
            if (earsId(v.ordinal()).equals(id)) return v.ordinal();
        }
        return -1;
    }

    public static int bandanaIndex(String id) {
        for (HeadWearLayer.Bandana v : HeadWearLayer.Bandana.values()) {
            if (bandanaId(v.ordinal()).equals(id)) return v.ordinal();
        }
        return -1;
    }

    /** Whether the server lists this pack; a missing pack id counts as visible. */
    public static boolean packVisible(String packId) {
        // Before the first list arrives, packs is empty, so any named pack is hidden until then.
        return packId == null || packId.isEmpty() || packs.contains(packId);
    }

    /**
     * The server's price text for a purchasable id; empty when the server has spoken but named
     * no price for it.
     */
    public static String price(String id) {
        if (id.isEmpty()) return "";
        String heard = prices.get(id);
        if (heard != null) return heard;
        // Once the server has spoken, only its prices count, even for ids that have a default
        // below.
        if (known) return "";
        // Before the server has spoken, fall back to default prices.
        if (id.startsWith("pet.")) return "\u20AC5.49";
        if (id.startsWith("wings.")) return "\u20AC4.99";
        // Pet and wings prefixes are checked first, so "wings.glitter" still costs €4.99.
        return id.contains("glitter") || id.equals("bandana.heart")
                || id.startsWith("ears.phones") ? "\u20AC3.99" : "\u20AC2.99";
    }
}
