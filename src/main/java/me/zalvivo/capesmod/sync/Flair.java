package me.zalvivo.capesmod.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.zalvivo.capesmod.config.CapesConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Badge and title a player shows beside the name: a heart or crown
 * badge and a coloured title (bold, italic, at most 20 characters) for
 * donors, and tags for anyone who holds them.
 */
public record Flair(boolean donor, String badge, String title, int color, boolean bold, boolean italic) {
    /** No badge, no title. */
    public static final Flair NONE = new Flair(false, "", "", 0xFFFFFF, false, false);

    /** Tags handed out by the server instead of a heart; they need no
     *  donor. */
    public static final List<String> TAGS = List.of("beta", "bug_bronze", "bug_silver", "bug_gold");

    /** Longest title, in characters. */
    public static final int TITLE_MAX = 20;

    /** Heart badges a donor may wear; any other key is shown as a full
     *  heart. */
    public static final List<String> HEARTS = List.of(
            "full", "half", "full_blinking", "half_blinking",
            "hardcore_full", "hardcore_half", "hardcore_full_blinking", "hardcore_half_blinking",
            "poisoned_full", "poisoned_half", "poisoned_full_blinking", "poisoned_half_blinking",
            "poisoned_hardcore_full", "poisoned_hardcore_half", "poisoned_hardcore_full_blinking", "poisoned_hardcore_half_blinking",
            "withered_full", "withered_half", "withered_full_blinking", "withered_half_blinking",
            "withered_hardcore_full", "withered_hardcore_half", "withered_hardcore_full_blinking", "withered_hardcore_half_blinking",
            "absorbing_full", "absorbing_half", "absorbing_full_blinking", "absorbing_half_blinking",
            "absorbing_hardcore_full", "absorbing_hardcore_half", "absorbing_hardcore_full_blinking", "absorbing_hardcore_half_blinking",
            "frozen_full", "frozen_half", "frozen_full_blinking", "frozen_half_blinking",
            "frozen_hardcore_full", "frozen_hardcore_half", "frozen_hardcore_full_blinking", "frozen_hardcore_half_blinking",
            "container", "container_blinking", "container_hardcore", "container_hardcore_blinking");

    /** The crown badge: a dedicated icon instead of a heart. */
    public static final String CROWN = "crown";

    /** Icon of the crown badge. */
    public static final Identifier CROWN_ICON =
            Identifier.fromNamespaceAndPath("capesmod", "textures/gui/crown.png");

    /** Fallback icon: a full heart. */
    public static final Identifier HEART_ICON = heartTexture("full");

    /** A null badge or title becomes empty. */
    public Flair {
        badge = badge == null ? "" : badge;
        title = title == null ? "" : title;
    }

    /** Icon of a tag. */
    public static Identifier tagTexture(String badge) {
        return Identifier.fromNamespaceAndPath("capesmod", "textures/gui/tags/" + badge + ".png");
    }

    public boolean empty() {
        return !hasBadge() && !hasTitle();
    }

    public boolean hasBadge() {
        // && binds before ||: a heart or the crown needs donor status, while a tag shows without
        // it. A donor's unknown key is no badge here, though badgeTexture() would draw a full
        // heart for it.
        return donor && (HEARTS.contains(badge) || CROWN.equals(badge)) || TAGS.contains(badge);
    }

    public boolean hasTitle() {
        return donor && !title.isEmpty();
    }

    /** Icon of the badge; an unknown one shows a full heart. */
    public Identifier badgeTexture() {
        return badgeTexture(badge);
    }

    /** Size of the badge icon in pixels. */
    public static int badgePixels(String badge) {
        // Crown icons are 16 pixels and tag icons 64. Every other key is drawn as a 9-pixel heart.
        return CROWN.equals(badge) ? 16 : TAGS.contains(badge) ? 64 : 9;
    }

    /** Crowns are drawn a little larger than hearts. */
    public static float badgeScale(String badge) {
        return CROWN.equals(badge) ? 1.25f : 1.0f;
    }

    /** Icon for any key, also for the badge picker; unknown keys show a
     *  full heart. */
    public static Identifier badgeTexture(String badge) {
        if (CROWN.equals(badge)) return CROWN_ICON;
        if (TAGS.contains(badge)) return tagTexture(badge);
        return heartTexture(HEARTS.contains(badge) ? badge : "full");
    }

    /** Icon of a heart by its key. */
    public static Identifier heartTexture(String badge) {
        return Identifier.fromNamespaceAndPath("capesmod", "textures/gui/hearts/" + badge + ".png");
    }

    /** The title with its colour, bold and italic. */
    public Component titleComponent() {
        MutableComponent component = Component.literal(title);
        // Only the low 24 bits count: 0xFF112233 is drawn as 0x112233.
        int rgb = color & 0xFFFFFF;
        return component.withStyle(style -> style.withColor(TextColor.fromRgb(rgb)).withBold(bold).withItalic(italic));
    }

    /** Tags the server lists for the own player. */
    public static List<String> ownTags() {
        String own = CapeSyncHttp.tagsOf(Minecraft.getInstance().getUser().getName());
        List<String> tags = new ArrayList<>();
        // An empty answer splits into one empty string, which is no tag, so the list is then
        // empty. Unknown tags are dropped.
        for (String tag : own.split(",")) {
            if (TAGS.contains(tag)) tags.add(tag);
        }
        return tags;
    }

    public static boolean holdsTag(String badge) {
        return ownTags().contains(badge);
    }

    /** Choices for the tag picker: none, beta and the bug tag held
     *  (gold if none is held). */
    public static List<String> tagChoices() {
        List<String> own = ownTags();
        String bug = "bug_gold";
        for (String badge : own) {
            // Of several bug tags held, the last listed is offered. With none held, bug_gold is
            // still offered.
            if (badge.startsWith("bug_")) bug = badge;
        }
        return List.of("", "beta", bug);
    }

    /** The tag worn now, if it is still held. */
    public static String wornTag() {
        String banner = CapesConfig.getBadge();
        return TAGS.contains(banner) && ownTags().contains(banner) ? banner : "";
    }

    /** Wears a held tag; an empty one takes the worn tag off. */
    public static void wearTag(String badge) {
        // A tag must be held to be worn. Taking one off only acts while a tag is worn, so an empty
        // call never clears a heart or crown badge.
        if (!badge.isEmpty() ? !ownTags().contains(badge) : !TAGS.contains(CapesConfig.getBadge())) return;
        CapesConfig.setBadge(badge);
        CapeSyncClient.announce();
    }

    /** Own flair out of the config. A tag no longer held is dropped. */
    public static Flair local() {
        String badge = CapesConfig.getBadge();
        if (TAGS.contains(badge) && !ownTags().contains(badge)) badge = "";
        if (!CapesConfig.isDonor()) {
            // Without donor status only a tag is shown.
            return TAGS.contains(badge)
                    ? new Flair(false, badge, "", 0xFFFFFF, false, false)
                    : NONE;
        }
        return new Flair(true, badge, clean(CapesConfig.getTitle()),
                parseColor(CapesConfig.getTitleColor()),
                CapesConfig.isTitleBold(), CapesConfig.isTitleItalic());
    }

    /** Flair of a seen player: our own from the config, blocked or
     *  unknown players none, others from the cape server. */
    public static Flair forPlayer(@Nullable UUID id, @Nullable String name) {
        if (name == null || name.isEmpty()) return NONE;
        String own = Minecraft.getInstance().getUser().getName();
        // Our own name, in any case, takes the config flair and is checked before the block list.
        if (own != null && own.equalsIgnoreCase(name)) return local();
        if (BlockedPlayers.isBlocked(id, name)) return NONE;
        Flair flair = CapeSyncHttp.flairOf(name);
        return flair == null ? NONE : flair;
    }

    /** Only printable characters, no colour codes, whitespace squeezed,
     *  at most {@link #TITLE_MAX} characters. */
    public static String clean(String title) {
        if (title == null) return "";
        StringBuilder out = new StringBuilder();
        boolean skipColour = false;
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (skipColour) { skipColour = false; continue; }
            // The section sign and the character after it are both left out. A section sign at the
            // very end is simply dropped.
            if (c == '\u00a7') { skipColour = true; continue; }
            // Control characters become spaces, then runs of whitespace are squeezed:
            // "§6Gold\nKing" gives "Gold King".
            out.append(c < 0x20 || c == 0x7f ? ' ' : c);
        }
        String squeezed = out.toString().replaceAll("\\s+", " ").trim();
        // The cut comes after squeezing and trimming, so up to 20 characters of text remain. A cut
        // may leave a trailing space.
        return squeezed.length() > TITLE_MAX ? squeezed.substring(0, TITLE_MAX) : squeezed;
    }

    /** Hex colour to RGB; anything else is white. */
    public static int parseColor(String hex) {
        if (hex == null) return 0xFFFFFF;
        // "#ff8800" and "ff8800" both give 0xFF8800, while the short form "#f80" gives white.
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        if (h.length() != 6) return 0xFFFFFF;
        try {
            return Integer.parseInt(h, 16);
        } catch (NumberFormatException e) {
            return 0xFFFFFF;
        }
    }

    /** RGB as a hex label in the form "{@code #rrggbb}". */
    public static String hex(int rgb) {
        // 0xFF8800 gives "#ff8800" and 0x0000FF gives "#0000ff". The upper byte is ignored.
        return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
    }

    /** The bold and italic bit of the title style as one number. */
    public static int styleBits(boolean bold, boolean italic) {
        // Bold is bit 1 and italic bit 2, so both give 3 and italic alone gives 2.
        return (bold ? 1 : 0) | (italic ? 2 : 0);
    }

    /** RGB of a chat colour - {@code null} for formattings that are no
     *  colour. */
    @Nullable
    public static Integer colorOf(ChatFormatting formatting) {
        // Formattings such as BOLD or RESET have no colour and give null.
        TextColor color = TextColor.fromLegacyFormat(formatting);
        return color == null ? null : color.getValue();
    }

    /** Lower-case name of the formatting. */
    public static String nameOf(ChatFormatting formatting) {
        return formatting.name().toLowerCase(Locale.ROOT);
    }

    /** Nearest chat colour to an RGB colour. */
    public static ChatFormatting nearestFormatting(int rgb) {
        ChatFormatting best = ChatFormatting.WHITE;
        long bestDistance = Long.MAX_VALUE;
        for (ChatFormatting formatting : ChatFormatting.values()) {
            Integer color = colorOf(formatting);
            if (color == null) continue;
            // This is the squared distance over the three channels, and the first colour in enum
            // order wins a tie. 0xFF8800 is 34 from GOLD (0xFFAA00) in green only, giving 1156,
            // against 2601 + 7225 = 9826 for RED (0xFF5555), so GOLD wins.
            long dr = ((color >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            long dg = ((color >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            long db = (color & 0xFF) - (rgb & 0xFF);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = formatting;
            }
        }
        return best;
    }

    /** Where the title stands relative to the name. */
    public enum TitleSpot { LIFTED, BELOW, ABOVE, NONE }
}
