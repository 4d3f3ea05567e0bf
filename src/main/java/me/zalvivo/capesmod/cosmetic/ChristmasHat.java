package me.zalvivo.capesmod.cosmetic;

import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.NameHolders;
import me.zalvivo.capesmod.sync.Notices;
import me.zalvivo.capesmod.sync.ServiceClock;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * The seasonal hats: the Christmas hat from December to Jan 6 and the witch hat around Halloween, each shown when its
 * toggle is on, with a one-time chat line per season.
 */
public final class ChristmasHat {
    /** How far the name tag is lifted over the Christmas hat. */
    public static final float TAG_LIFT = 0.26F;
    /** How far the name tag is lifted over the witch hat, which stands taller. */
    public static final float WITCH_TAG_LIFT = 0.4F;
    /** Heights of the hat area checked for covering name holders. */
    private static final double LOW = -0.12;
    /**
     * The witch hat checks a taller area for covering name holders, to match its larger tag lift.
     */
    private static final double HIGH = 0.44;
    private static final double WITCH_HIGH = 0.56;

    /** The name tag's lift for the hat currently on. */
    public static float tagLift() {
        return witch() ? WITCH_TAG_LIFT : TAG_LIFT;
    }

    private ChristmasHat() {
    }

    /** Halloween runs Oct 20 through Nov 2. */
    public static boolean halloween() {
        LocalDate today = ServiceClock.today();
        // The && tests bind before ||, so this is Oct 20 to Nov 2, both days included.
        return today.getMonth() == Month.OCTOBER && today.getDayOfMonth() >= 20
                || today.getMonth() == Month.NOVEMBER && today.getDayOfMonth() <= 2;
    }

    /** Whether the witch hat is the one worn right now (Halloween, and they want it on). */
    public static boolean witch() {
        return halloween() && CapesConfig.isWitchHat();
    }

    /** Whether any hat is on right now: the witch one at Halloween, or the Christmas one in its season. */
    private static boolean anyHat() {
        // At most one of the two seasons matches any given day, so only one hat is ever on.
        return witch() || season() && CapesConfig.isChristmasHat();
    }

    /** Whether today falls in the Christmas season. */
    public static boolean season() {
        return seasonEnd(ServiceClock.today()) != null;
    }

    /** The season's last day (Jan 6) when today is inside the season, null otherwise. */
    private static LocalDate seasonEnd(LocalDate today) {
        if (today.getMonth() == Month.DECEMBER) {
            // Every December day belongs to the season that ends on Jan 6 of the following year.
            return LocalDate.of(today.getYear() + 1, 1, 6);
        }
        if (today.getMonth() == Month.JANUARY && today.getDayOfMonth() <= 6) {
            return LocalDate.of(today.getYear(), 1, 6);
        }
        return null;
    }

    /**
     * Announces the hat in chat once per season while the Christmas hat toggle is on, after the Halloween check.
     */
    public static void announce() {
        // The two date ranges never overlap, so at most one announcement can fire on a given day.
        announceHalloween();
        LocalDate end = seasonEnd(ServiceClock.today());
        if (end == null || !CapesConfig.isChristmasHat()) {
            return;
        }
        // The season is keyed by its end date, so December and early January share one key and
        // announce only once.
        String stretch = end.toString();
        // Halloween uses the same stored slot with a "halloween-" key. The seasons never overlap,
        // so neither key suppresses the other.
        if (stretch.equals(CapesConfig.getChristmasTold())) {
            return;
        }
        // The shown start is Dec 1 of the year before the end date.
        LocalDate start = LocalDate.of(end.getYear() - 1, 12, 1);
        // The season is marked as told before the message goes out, so it is never repeated within
        // the season.
        CapesConfig.setChristmasTold(stretch);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("d MMMM",
                Locale.forLanguageTag(Lang.raw("capesmod.christmas.locale")));
        Notices.say(Component.literal(Lang.raw("capesmod.chat.prefix")).withStyle(ChatFormatting.AQUA)
                .append(Component.literal(Lang.raw("capesmod.christmas.announce", day.format(start), day.format(end)))
                        .withStyle(ChatFormatting.RED)));
    }

    /** The Halloween twin of the Christmas announce: once per year while the witch hat toggle is on. */
    private static void announceHalloween() {
        if (!halloween() || !CapesConfig.isWitchHat()) {
            return;
        }
        int year = ServiceClock.today().getYear();
        String stretch = "halloween-" + year;
        if (stretch.equals(CapesConfig.getChristmasTold())) {
            return;
        }
        CapesConfig.setChristmasTold(stretch);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("d MMMM",
                Locale.forLanguageTag(Lang.raw("capesmod.christmas.locale")));
        Notices.say(Component.literal(Lang.raw("capesmod.chat.prefix")).withStyle(ChatFormatting.AQUA)
                .append(Component.literal(Lang.raw("capesmod.halloween.announce",
                        day.format(LocalDate.of(year, 10, 20)), day.format(LocalDate.of(year, 11, 2))))
                        .withStyle(ChatFormatting.GOLD)));
    }

    /** Whether a hat goes on this player: never for the invisible, nor when something covers the hat's spot. */
    public static boolean wornBy(Player player, boolean invisible) {
        // An invisible player stops the check at once. The covered check runs last.
        return !invisible
                && anyHat()
                && usesMod(player)
                && !NameHolders.covered(player, LOW, witch() ? WITCH_HIGH : HIGH);
    }

    /** The local player always, others when the sync service knows them. */
    private static boolean usesMod(Player player) {
        // The local player is matched by reference. Others need a non-null lookup by scoreboard
        // name.
        return player == Minecraft.getInstance().player
                || CapeSyncHttp.lookup(player.getScoreboardName()) != null;
    }
}
