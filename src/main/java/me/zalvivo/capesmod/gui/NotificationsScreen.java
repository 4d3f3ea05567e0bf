/*
 * Shows the player's cape submissions with their outcome, time, reviewer and reason. On init the
 * screen loads the entries from Submissions, marks them seen, and calls Submissions.check. tick
 * repeats that check every ASK_TICKS ticks. A check that reports a positive count reloads the list
 * and marks it seen again. Rendering stacks one row per entry until the screen height runs out,
 * and closing returns to the parent screen.
 */
package me.zalvivo.capesmod.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.Submissions;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Lists the player's cape submissions and their review status. */
public class NotificationsScreen extends Screen {
	private static final int TEXT_WHITE = 0xFFFFFFFF;
	private static final int TEXT_GRAY = 0xFFAAAAAA;
	private static final int MARGIN = 20;
	private static final int ROW_H = 24;
	private static final int ICON = 18;
	private static final Identifier ACCEPTED = Identifier.withDefaultNamespace(
		"textures/gui/sprites/pending_invite/accept.png"
	);
	private static final Identifier REJECTED = Identifier.withDefaultNamespace(
		"textures/gui/sprites/pending_invite/reject.png"
	);
	/**
	 * Times use the system zone and carry no year.
	 */
	private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(
		ZoneId.systemDefault()
	);

	private final Screen parent;
	private List<Submissions.Entry> entries = List.of();
	private int sinceAsked;
	/**
	 * At the client's 20 ticks per second, 600 ticks re-checks about every 30 seconds.
	 */
	private static final int ASK_TICKS = 600;

	public NotificationsScreen(Screen parent) {
		super(Lang.text("capesmod.notifications.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Entries are loaded before the first frame, so the list shows cached data at once without
		// waiting for the check.
		show();
		addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose()).bounds(MARGIN, 8, 20, 20).build());
		ask();
	}

	@Override
	public void tick() {
		super.tick();
		if (++sinceAsked >= ASK_TICKS) {
			ask();
		}
	}

	private void ask() {
		// Resetting the counter here makes both init and the periodic tick restart the 600-tick
		// wait.
		sinceAsked = 0;
		Submissions.check(n -> {
			// A check that reports zero leaves the shown list unchanged.
			if (n > 0) {
				show();
			}
		});
	}

	private void show() {
		entries = Submissions.all();
		// Each reload marks all entries seen, so having the screen open clears the unread state.
		Submissions.markAllSeen();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		ChristmasGui.backdrop(g, width, height);
		Ui.header(g, "bell", title, Lang.text("capesmod.ui.notices.text"));
		if (entries.isEmpty()) {
			g.centeredText(font, Lang.text("capesmod.notifications.empty"), width / 2, 60, TEXT_GRAY);
			// The base render still runs in the empty case, so the back button is drawn.
			Frame.base(this, () -> super.extractRenderState(g, mouseX, mouseY, partialTick));
			return;
		}
		int y = 40;
		for (Submissions.Entry entry : entries) {
			// Rows that would end past height - 12 are skipped. For example, at height 240 rows
			// start at 40, 64 and so on up to 184, which gives 7 rows.
			if (y + ROW_H > height - 12) {
				break;
			}
			Ui.panel(g, 0, y - 3, width, ROW_H - 2, 7, 0xFF16171D, 0x14FFFFFF);
			int x = MARGIN;
			// Pending entries get no icon. "approved" gets the accept sprite and any other decided
			// state gets the reject sprite.
			if (!entry.pending()) {
				g.blit(
					RenderPipelines.GUI_TEXTURED,
					"approved".equals(entry.state()) ? ACCEPTED : REJECTED,
					x,
					y,
					0.0F,
					0.0F,
					ICON,
					ICON,
					ICON,
					ICON
				);
			}
			// x advances even without an icon, so all text lines up in one column.
			x += ICON + 6;
			String line =
				switch (entry.state()) {
					case "approved" -> Lang.raw("capesmod.notifications.approved", entry.title());
					case "rejected" -> Lang.raw("capesmod.notifications.rejected", entry.title());
					case "blacklisted" -> Lang.raw("capesmod.notifications.blacklisted", entry.title());
					case "removed" -> Lang.raw("capesmod.notifications.removed", entry.title());
					// Pending and any unlisted state share the pending message.
					default -> Lang.raw("capesmod.notifications.pending", entry.title());
				};
			g.text(font, Component.literal(line), x, y + 1, TEXT_WHITE, false);
			// Pending entries show when they were offered, and decided ones show when they were
			// decided.
			long when = entry.pending() ? entry.offeredAt() : entry.decidedAt();
			String sub =
				WHEN.format(Instant.ofEpochMilli(when)) +
				(entry.by().isEmpty() ? "" : "  -  " + Lang.raw("capesmod.card.by", entry.by())) +
				(entry.reason().isEmpty() ? "" : "  -  " + entry.reason());
			g.text(font, Component.literal(sub), x, y + 12, TEXT_GRAY, false);
			y += ROW_H;
		}
		Frame.base(this, () -> super.extractRenderState(g, mouseX, mouseY, partialTick));
	}

	@Override
	public void onClose() {
		minecraft.setScreenAndShow(parent);
	}
}
