package me.zalvivo.capesmod.sync;

import com.mojang.math.Transformation;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;

/**
 * Who a floating name tag belongs to, and where a title can be drawn
 * around the name lines stacked over an entity.
 */
public final class NameHolders {
	/** How close, horizontally squared, a tag may stand to its holder, and how far below or above their feet. */
	private static final double REACH_SQ = 1.0;
	/**
	 * The tag's height minus the player's feet must lie within [-0.5, 3.0]. Horizontally it must
	 * be within 1 block, since REACH_SQ is squared.
	 */
	private static final double MIN_ABOVE = -0.5;
	private static final double MAX_ABOVE = 3.0;

	/** How close two name lines may stand before they count as crowding each other. */
	private static final double LINE_GAP = 0.45;

	/** The height of one name line in world units. */
	private static final double LINE_HEIGHT = 0.225;

	/** How far a lifted title is raised, in world units. */
	public static final float LIFT = 0.275F;

	/** Extra room a lifted title needs above the lift itself. */
	private static final double LIFT_MARGIN = 0.05;

	/** How long a tag's text stays current after it was last seen. */
	private static final long FRESH_MS = 5000;

	/** The player a tag names. */
	public record Owner(UUID id, String name) {
	}

	/** A name tag's text, and when it was seen. */
	private record Seen(String text, long at) {
	}

	/** Last seen tag texts, keyed by lower-cased player name. */
	private static final Map<String, Seen> seen = new ConcurrentHashMap<>();

	/** How long the set of disguised players is reused before it is rebuilt. */
	private static final long DISGUISE_CHECK_MS = 100;

	/** Lower-cased names of the players currently riding a tag that names somebody else. */
	private static volatile Set<String> disguised = Set.of();
	/**
	 * Starts at zero, so the first game-thread call always builds the set.
	 */
	private static volatile long disguisedAt;

	private NameHolders() {
	}

	/** Whether the player's team settings hide their name tag from the local player. */
	public static boolean tagHiddenByServer(Player player) {
		PlayerTeam team = player.getTeam();
		if (team == null) return false;
		LocalPlayer local = Minecraft.getInstance().player;
		PlayerTeam own = local == null ? null : local.getTeam();
		return switch (team.getNameTagVisibility()) {
			case ALWAYS -> false;
			case NEVER -> true;
			// With no team of our own, neither HIDE_FOR_ setting hides anything.
			case HIDE_FOR_OTHER_TEAMS -> own != null && !team.isAlliedTo(own);
			case HIDE_FOR_OWN_TEAM -> own != null && team.isAlliedTo(own);
		};
	}

	@Nullable
	public static Owner ownerOf(Entity display, @Nullable String text) {
		Minecraft mc = Minecraft.getInstance();
		// Players carry their own tag; only other entities with text can stand in for one.
		if (mc.level == null || display instanceof Player || text == null) return null;
		String said = text.trim();
		if (said.isEmpty()) return null;
		// The nearest player standing under the tag.
		Player nearest = null;
		// Starting at REACH_SQ rejects anything beyond 1 block. A later player at the same
		// distance replaces an earlier one.
		double nearestSq = REACH_SQ;
		for (AbstractClientPlayer player : mc.level.players()) {
			double dx = display.getX() - player.getX();
			double dz = display.getZ() - player.getZ();
			double sq = dx * dx + dz * dz;
			double above = display.getY() - player.getY();
			if (sq > nearestSq || above < MIN_ABOVE || above > MAX_ABOVE) continue;
			// The tag must contain the player's name.
			if (!said.contains(nameOf(player))) continue;
			// Only players whose own tag the server hides are considered.
			if (!tagHiddenByServer(player)) continue;
			nearest = player;
			nearestSq = sq;
		}
		if (nearest == null) return null;
		String name = nameOf(nearest);
		// Recorded only when an owner is found. seenOver reads it back by lower-cased name.
		seen.put(name.toLowerCase(Locale.ROOT), new Seen(said, System.currentTimeMillis()));
		return new Owner(nearest.getUUID(), name);
	}

	/** Where a title goes over a tag carrying this text, counting its lines. */
	public static Flair.TitleSpot spotFor(Entity display, String text) {
		// One line plus one per newline. Two lines give a height of 2 * 0.25 - 0.025 = 0.475.
		int lines = 1 + (int) text.chars().filter(c -> c == '\n').count();
		return titleSpot(display, bottomOf(display), lines * 0.25 - 0.025);
	}

	/** Where a title goes over a player's own name line, or over a header when there is one. */
	public static Flair.TitleSpot spotFor(Player player, boolean header) {
		return titleSpot(player, bottomOf(player), header ? 0.5 : LINE_HEIGHT);
	}

	/**
	 * Picks the title spot from the name lines around: a line just below
	 * crowds it, and the nearest line above decides whether there is room
	 * to lift it over the entity's own text of the given height.
	 */
	private static Flair.TitleSpot titleSpot(Entity entity, double bottom, double height) {
		// A box 2 wide and 3 tall, centred on the entity's text start.
		AABB around = new AABB(entity.getX(), bottom, entity.getZ(), entity.getX(), bottom, entity.getZ())
			.inflate(1.0, 1.5, 1.0);
		boolean crowded = false;
		double nearestAbove = Double.MAX_VALUE;
		for (Entity other : entity.level().getEntities(entity, around, NameHolders::isNameLine)) {
			double lift = bottomOf(other) - bottom;
			// Only a line less than LINE_GAP below crowds the title. A line at exactly the same
			// height is neither below nor above and is ignored.
			if (lift < 0 && lift > -LINE_GAP) {
				crowded = true;
				continue;
			}
			if (lift > 0) nearestAbove = Math.min(nearestAbove, lift);
		}
		if (crowded) {
			// When crowded, the title goes above only if no line sits within 0.45 overhead.
			// Otherwise none is drawn.
			return nearestAbove < LINE_GAP ? Flair.TitleSpot.NONE : Flair.TitleSpot.ABOVE;
		}
		// Lifting needs clear space of height + 0.275 + 0.05. Over a single player line that is
		// 0.225 + 0.325 = 0.55.
		return nearestAbove >= height + LIFT + LIFT_MARGIN ? Flair.TitleSpot.LIFTED : Flair.TitleSpot.BELOW;
	}

	/** The height a tag's text starts at. */
	private static double bottomOf(Entity tag) {
		// A text display is drawn from its own position.
		if (tag instanceof Display.TextDisplay) return tag.getY();
		// Other names are drawn half a block above the entity's box.
		return tag.getY() + tag.getBbHeight() + 0.5;
	}

	/** Whether an entity shows a line of text over it. */
	private static boolean isNameLine(Entity e) {
		// The local player's own tag never counts, nor a player whose tag the server hides.
		if (e instanceof Player player) return e != Minecraft.getInstance().player
			&& !tagHiddenByServer(player);
		if (e instanceof Display.TextDisplay text) return textOf(text) != null;
		return e.hasCustomName() && e.isCustomNameVisible();
	}

	/** The text a display is drawing, or null when it draws nothing. */
	@Nullable
	public static String textOf(Display.TextDisplay display) {
		if (display.textRenderState() == null) return null;
		String text = display.textRenderState().text().getString().trim();
		return text.isEmpty() ? null : text;
	}

	/** The vertical offset of the display's transformation, in world units. */
	private static double raisedBy(Display.TextDisplay display) {
		Display.RenderState state = display.renderState();
		// Reads the transformation at the end of its interpolation (progress 1). The vertical
		// translation is taken from the matrix.
		return state == null ? 0.0 : state.transformation().get(1f).getMatrix().m31();
	}

	/** Whether the player counts as named: always with the fallback, otherwise by a recently seen tag the server hides. */
	public static boolean named(Player player, boolean fallback) {
		if (fallback) return true;
		return tagHiddenByServer(player) && seenOver(nameOf(player)) != null;
	}

	/**
	 * Whether a name line that does not name this player overlaps the band
	 * between the two heights above the player's head.
	 */
	public static boolean covered(Player player, double fromAbove, double toAbove) {
		double sky = player.getY() + player.getBbHeight() + fromAbove;
		double top = player.getY() + player.getBbHeight() + toAbove;
		// Inflating by 1 also widens the band by one block each way vertically before entities are
		// gathered. The exact overlap test below uses the unwidened band.
		AABB column = new AABB(player.getX(), sky, player.getZ(), player.getX(), top, player.getZ())
			.inflate(1.0, 1.0, 1.0);
		for (Entity e : player.level().getEntities(player, column,
			other -> !(other instanceof Player) && isNameLine(other) && !namesHim(other, player))) {
			double band;
			double tall;
			if (e instanceof Display.TextDisplay display) {
				String text = textOf(display);
				band = e.getY() + raisedBy(display);
				// A display's text runs upward from its raised position, 0.25 per line.
				tall = band + (1 + (text == null ? 0 : text.chars().filter(c -> c == '\n').count())) * 0.25;
			} else {
				tall = bottomOf(e);
				// Other names are treated as one LINE_HEIGHT tall, ending at bottomOf.
				band = tall - LINE_HEIGHT;
			}
			// Strict overlap, so a line that only touches the band edge does not cover it.
			if (band < top && tall > sky) return true;
		}
		return false;
	}

	/** Whether a name line contains this player's name. */
	private static boolean namesHim(Entity e, Player player) {
		String text = e instanceof Display.TextDisplay display ? textOf(display)
			: e.hasCustomName() ? e.getCustomName().getString() : null;
		return text != null && text.contains(nameOf(player));
	}

	/**
	 * The top, above the head, of the name lines that carry this player's
	 * name, or zero when there are none or their lowest line is not below
	 * the given bound.
	 */
	public static double ownLineTop(Player player, double lowerBound) {
		double bottom = player.getY() + player.getBbHeight();
		AABB column = new AABB(player.getX(), bottom - 0.5, player.getZ(), player.getX(), bottom + 3.0, player.getZ())
			.inflate(1.0, 0.0, 1.0);
		double top = 0;
		double lowest = Double.MAX_VALUE;
		for (Entity e : player.level().getEntities(player, column,
			other -> !(other instanceof Player) && isNameLine(other) && namesHim(other, player))) {
			double band;
			double tall;
			if (e instanceof Display.TextDisplay display) {
				// A display's text starts at its position plus its transformation's offset, a quarter block per line.
				String text = textOf(display);
				band = e.getY() + raisedBy(display);
				tall = band + (1 + (text == null ? 0 : text.chars().filter(c -> c == '\n').count())) * 0.25;
			} else {
				tall = bottomOf(e);
				band = tall - LINE_HEIGHT;
			}
			// Both values are relative to the top of the player's box. top starts at zero, so
			// lines entirely below the head leave it at zero.
			top = Math.max(top, tall - bottom);
			lowest = Math.min(lowest, band - bottom);
		}
		// The spot used for this player last frame decides how much room the title takes.
		if (top > 0) {
			Flair.TitleSpot live = FlairRenderer.lastSpot(nameOf(player));
			// A title drawn below takes another quarter block under the lowest line.
			if (live == Flair.TitleSpot.BELOW) lowest -= 0.25;
			// If even that lowest point is not below the bound, the lines are not counted at all.
			if (lowest >= lowerBound) return 0;
			if (live == Flair.TitleSpot.LIFTED || live == Flair.TitleSpot.ABOVE) top += LIFT;
		}
		return top;
	}

	/**
	 * Whether the named player rides a tag naming somebody else. The set of
	 * such players is rebuilt on the game thread at most every
	 * {@link #DISGUISE_CHECK_MS} milliseconds.
	 */
	public static boolean shownAsSomeoneElse(String name) {
		Minecraft mc = Minecraft.getInstance();
		long now = System.currentTimeMillis();
		// Only the game thread rebuilds the set; other callers read the last one.
		if (!mc.isSameThread() || now - disguisedAt < DISGUISE_CHECK_MS) {
			return !disguised.isEmpty() && name != null && disguised.contains(name.toLowerCase(Locale.ROOT));
		}
		disguisedAt = now;
		Set<String> riding = new HashSet<>();
		if (mc.level != null) {
			for (AbstractClientPlayer player : mc.level.players()) {
				if (player != mc.player && ridesAnotherName(player)) {
					riding.add(nameOf(player).toLowerCase(Locale.ROOT));
				}
			}
		}
		// The set is built fully before being published through the volatile field, so readers
		// never see it half-filled.
		disguised = riding;
		return !riding.isEmpty() && name != null && riding.contains(name.toLowerCase(Locale.ROOT));
	}

	/** Whether this player, whose own tag the server hides, carries a passenger label that looks like another name. */
	private static boolean ridesAnotherName(AbstractClientPlayer player) {
		if (!tagHiddenByServer(player)) return false;
		String name = nameOf(player).toLowerCase(Locale.ROOT);
		// Any label that contains the player's own name means they are not disguised.
		boolean showsAName = false;
		for (Entity rider : player.getIndirectPassengers()) {
			String text = rider instanceof Display.TextDisplay display ? textOf(display)
				: rider.hasCustomName() && rider.isCustomNameVisible() ? rider.getCustomName().getString() : null;
			if (text == null) continue;
			// Here the comparison ignores case. One label with the player's own name rules out a
			// disguise, whatever the other labels say.
			if (text.toLowerCase(Locale.ROOT).contains(name)) return false;
			showsAName |= text.lines().anyMatch(line -> A_NAME.matcher(line.trim()).find());
		}
		return showsAName;
	}

	/** A word of 3 to 16 word characters with at least one letter, ending a line: the shape a player name takes. */
	private static final Pattern A_NAME = Pattern.compile("(?:^|\\s)(?=\\w*[A-Za-z])\\w{3,16}$");

	/** The text last read off this player's tag, or null when none showed recently. */
	@Nullable
	public static String seenOver(String name) {
		Seen seen = NameHolders.seen.get(name.toLowerCase(Locale.ROOT));
		// Entries older than 5000 ms are ignored but stay in the map until overwritten.
		return seen != null && System.currentTimeMillis() - seen.at <= FRESH_MS ? seen.text : null;
	}

	/** Descriptions of every non-player entity standing over a player, lowest first. */
	public static List<String> namesOver(Player player) {
		AABB column = new AABB(player.getX(), player.getY() - 1, player.getZ(), player.getX(), player.getY() + 4, player.getZ())
			.inflate(1.5, 0.0, 1.5);
		// A 3 x 5 x 3 column from one block below the feet, sorted bottom to top.
		return player.level().getEntities(player, column, e -> !(e instanceof Player)).stream()
			.sorted(Comparator.comparingDouble(Entity::getY))
			.map(e -> describe(e, player))
			.toList();
	}

	private static String describe(Entity e, Player player) {
		String what;
		if (e.hasCustomName()) {
			what = "'" + e.getDisplayName().getString() + "'" + (e.isCustomNameVisible() ? "" : " (nome nascosto)");
		} else if (e instanceof Display.TextDisplay display) {
			String text = display.textRenderState() == null ? "testo ?" : "testo '" + display.textRenderState().text().getString() + "'";
			what = text + String.format(Locale.ROOT, " (disegnato %+.2f)", raisedBy(display));
		} else {
			what = "(senza nome)";
		}
		return e.getType().toShortString() + " " + what + String.format(Locale.ROOT, " a %+.2f", e.getY() - player.getY())
			+ (e.isInvisible() ? " (invisibile)" : "")
			+ (e.getVehicle() == player ? " (passeggero)" : "");
	}

	/** The player's profile name. */
	public static String nameOf(Player player) {
		return player.getGameProfile().name();
	}
}
