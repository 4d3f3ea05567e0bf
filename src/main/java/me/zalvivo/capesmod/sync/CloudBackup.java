package me.zalvivo.capesmod.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The cloud copy of this account: its settings and the capes it owns.
 *
 * <p>Restoring never overwrites capes, it only brings back the missing ones.
 * Removing a cape here does not remove it from the backup;
 * {@link #forget(Runnable)} is the only way to clear it, and it is a separate
 * action.</p>
 *
 * <p>State moves through {@link #tick()}, one request at a time; the slow work
 * never runs on the render thread.</p>
 */
public final class CloudBackup {
	/** The result of {@link #importFile(String, Runnable)}, for the screen to explain. */
	public enum Import { STARTED, NOT_A_BACKUP, BUSY }

	/**
	 * Reads an exported backup and brings it here: settings, capes included.
	 * Missing capes are fetched from the server. The result appears in the
	 * chat and in {@link #lastImported()}.
	 */
	public static Import importFile(String json, @Nullable Runnable whenDone) {
		// A bare payload and a full server reply that wraps it under "payload" are both accepted;
		// only a "capes" array makes it a backup.
		final JsonObject payload;
		try {
			JsonObject read = JsonParser.parseString(json).getAsJsonObject();
			JsonElement inner = read.has("payload") ? read.get("payload") : read;
			if (!inner.isJsonObject()
					|| !inner.getAsJsonObject().has("capes")
					|| !inner.getAsJsonObject().get("capes").isJsonArray())
				return Import.NOT_A_BACKUP;
			payload = inner.getAsJsonObject();
		}
		catch (RuntimeException notJson) {
			return Import.NOT_A_BACKUP;
		}
		// Checked after parsing, so a file that is not a backup is reported as such even while
		// busy.
		if (busy)
			return Import.BUSY;
		busy = true;
		// The screen sees -1 until land sets the count.
		lastImported = -1;
		// A file always brings its settings along.
		apply(payload, true, true, whenDone);
		return Import.STARTED;
	}

	/** How many capes the last {@link #importFile} brought here, or -1 while it has not finished. */
	public static int lastImported() {
		return lastImported;
	}

	public enum State { OFF, ASKING, LINKED, UNLINKED, PROBLEM }

	/** Waiting between requests, in milliseconds. */
	private static final long FIRST_LOOK_MS = 6_000L;
	private static final long SAVE_DELAY_MS = 5_000L;
	private static final long SAVE_GAP_MS = 60_000L;
	private static final long RETRY_MS = 5 * 60_000L;

	/** Runs the network and disk work off the render thread. */
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "capesmod-backup");
		t.setDaemon(true);
		return t;
	});

	private static volatile State state = State.OFF;
	private static volatile long remoteAt;
	private static volatile int remoteCapes;
	private static volatile long savedAt;
	private static volatile String problem = "";
	private static volatile boolean busy;
	/** Result of the last {@link #importFile(String, Runnable)}, for the screen that imported. */
	private static volatile int lastImported = -1;

	private static volatile boolean waitingOnUploads;
	private static boolean looked;
	private static long dirtySince;
	private static long lastLook;
	private static long startedAt;

	/**
	 * What the server had and this computer could not take in. They travel
	 * with every save, so a cape does not fall out of the backup.
	 */
	private static final java.util.Map<String, JsonObject> unreached =
			new java.util.concurrent.ConcurrentHashMap<>();

	/** The account {@link #unreached} was gathered for: a capes file is not another account's. */
	private static String servedAccount = "";

	private CloudBackup() {}

	public static State state() {
		return state;
	}

	public static long remoteAt() {
		return remoteAt;
	}

	public static int remoteCapes() {
		return remoteCapes;
	}

	public static long savedAt() {
		return savedAt;
	}

	public static String problem() {
		return problem;
	}

	public static boolean busy() {
		return busy;
	}

	/** Lets the next tick look at the backup again straight away. */
	public static void retry() {
		looked = false;
		// Zeroing lastLook lifts the retry wait; moving startedAt back lifts the first-look wait.
		lastLook = 0;
		startedAt = System.currentTimeMillis() - FIRST_LOOK_MS;
	}

	/**
	 * Marks this computer's capes or settings as changed. The backup follows
	 * on a later tick and does nothing without sync.
	 */
	public static void touch() {
		// Each touch moves the save back: touched at t, the save comes no sooner than t + 5 s and
		// 60 s after the last save.
		dirtySince = System.currentTimeMillis();
	}

	public static void tick() {
		if (!CapeSyncHttp.enabled()) {
			state = State.OFF;
			return;
		}
		long now = System.currentTimeMillis();
		if (startedAt == 0)
			startedAt = now;

		// One request at a time; an account change is also only noticed once the request is done.
		if (busy)
			return;

		// A different account on this pc: nothing gathered for the previous
		// one rides along.
		String account = accountId();
		if (!account.equals(servedAccount)) {
			servedAccount = account;
			unreached.clear();
			CapesConfig.dropActiveCapeIfMissing();
			looked = false;
			dirtySince = 0;
			lastLook = 0;
			savedAt = 0;
			remoteAt = 0;
			remoteCapes = 0;
			startedAt = now;
			state = State.OFF;
		}

		if (!looked) {
			// lastLook starts at 0, so the first look only waits out FIRST_LOOK_MS.
			if (now - startedAt < FIRST_LOOK_MS || now - lastLook < RETRY_MS)
				return;
			lastLook = now;
			restore(false, null);
		}
		else if (state == State.LINKED && dirtySince != 0) {
			if (now - dirtySince < SAVE_DELAY_MS || now - savedAt < SAVE_GAP_MS)
				return;
			save(null);
		}
	}

	/**
	 * Reads the backup and brings here the capes that are missing. Settings
	 * only come along when asked, on a new account, on an untouched config, or
	 * when the backup is newer than this computer's settings.
	 */
	public static void restore(boolean always, @Nullable Runnable whenDone) {
		// The callback still runs, on the render thread, so a waiting screen is never left
		// hanging.
		if (busy || !CapeSyncHttp.enabled()) {
			finish(whenDone);
			return;
		}
		busy = true;
		state = State.ASKING;
		GalleryClient.backupRead(reply -> {
			if (reply == null || reply.has("error")) {
				busy = false;
				problem = reply == null ? "offline" : text(reply, "error");
				state = unprovable(problem) ? State.UNLINKED : State.PROBLEM;
				// Not looked: tick asks again once RETRY_MS has passed.
				looked = false;
				finish(whenDone);
				return;
			}
			looked = true;
			problem = "";
			state = State.LINKED;
			remoteAt = reply.has("at") ? reply.get("at").getAsLong() : 0;
			JsonObject payload = reply.has("payload") && reply.get("payload").isJsonObject()
					? reply.getAsJsonObject("payload") : null;
			if (payload == null) {
				remoteCapes = 0;
				busy = false;
				// No backup yet: this computer's settings are the account's, so the backup made
				// from them is not taken for another account's at the next start.
				String account = accountId();
				if (!account.isEmpty())
					CapesConfig.setLastAccount(account);
				// Marking this computer changed makes the next tick create it.
				touch();
				finish(whenDone);
				return;
			}
			// busy stays set until land clears it.
			apply(payload, always, false, whenDone);
		});
	}

	/**
	 * The problems that mean this pc cannot prove its account rather than
	 * that the server failed.
	 */
	private static boolean unprovable(String error) {
		// Error texts are matched exactly.
		return switch (error) {
			case "unproven", "account not proven", "no-signature",
					"no-keypair", "no-profile", "no-account" -> true;
			default -> false;
		};
	}

	/** Writes this computer's state to the backup. */
	public static void save(@Nullable Runnable whenDone) {
		if (busy || !CapeSyncHttp.enabled()) {
			finish(whenDone);
			return;
		}
		busy = true;
		// Cleared before sending, so a touch during the save sets it again and brings another
		// save.
		dirtySince = 0;
		// The payload is gathered off the render thread; the request is sent from it.
		CompletableFuture.supplyAsync(CloudBackup::payloadOfThisComputer, EXECUTOR)
				.thenAccept(payload -> Minecraft.getInstance().execute(() -> GalleryClient.backupSave(payload, reply -> {
					busy = false;
					if (reply == null || reply.has("error")) {
						problem = reply == null ? "offline" : text(reply, "error");
						state = unprovable(problem) ? State.UNLINKED : State.PROBLEM;
						// Counted as a save, so the next try waits its turn.
						savedAt = System.currentTimeMillis();
						looked = false;
						touch();
						finish(whenDone);
						return;
					}
					problem = "";
					state = State.LINKED;
					savedAt = System.currentTimeMillis();
					remoteAt = reply.has("at") ? reply.get("at").getAsLong() : savedAt;
					// A reply without a count keeps the previous one.
					remoteCapes = reply.has("capes") ? reply.get("capes").getAsInt() : remoteCapes;
					// Once the pending capes are published, the next save records them by their
					// published hash.
					if (waitingOnUploads)
						touch();
					finish(whenDone);
				})));
	}

	/** Deletes the backup. Never automatic: it is the only way to clear it. */
	public static void forget(@Nullable Runnable whenDone) {
		if (busy || !CapeSyncHttp.enabled()) {
			finish(whenDone);
			return;
		}
		busy = true;
		GalleryClient.backupForget(reply -> {
			busy = false;
			// A failed forget leaves every local record as it was.
			if (reply != null && !reply.has("error")) {
				unreached.clear();
				remoteAt = 0;
				remoteCapes = 0;
				savedAt = 0;
				dirtySince = 0;
			}
			finish(whenDone);
		});
	}

	/** A cape waiting to get in, image already fetched. */
	private record Incoming(String hash, String title, String author, byte[] png, JsonObject entry) {}

	/**
	 * Takes in the missing capes and, when {@link #land} allows it, the
	 * settings too. The network and the disk never run on the render thread.
	 */
	private static void apply(JsonObject payload, boolean always, boolean fromFile,
			@Nullable Runnable whenDone) {
		// Entries that are not objects are dropped.
		final java.util.List<JsonObject> capes = new java.util.ArrayList<>();
		if (payload.has("capes") && payload.get("capes").isJsonArray())
			for (JsonElement e : payload.getAsJsonArray("capes"))
				if (e.isJsonObject())
					capes.add(e.getAsJsonObject());
		// A file's count is not the server's.
		if (!fromFile)
			remoteCapes = capes.size();

		CompletableFuture.runAsync(() -> {
			java.util.Map<String, String> known = hashesHere();
			java.util.List<Incoming> incoming = new java.util.ArrayList<>();
			java.util.Map<String, JsonObject> keep = new java.util.HashMap<>();
			for (JsonObject entry : capes) {
				String hash = text(entry, "hash");
				// Capes already here are never fetched or overwritten.
				if (hash.isEmpty() || known.containsKey(hash))
					continue;
				byte[] png = null;
				try {
					// Blocks the backup thread, so the fetches go one after another.
					png = CapeSyncHttp.loadSharedCape(hash).join();
				}
				catch (RuntimeException refused) {
					CapesLog.warn("A cape from the backup could not be fetched: {}", refused.toString());
				}
				// Null or empty counts as not fetched; the entry is kept for the next save.
				if (png == null || png.length == 0)
					keep.put(hash, entry);
				else
					incoming.add(new Incoming(hash, text(entry, "title"), text(entry, "author"), png, entry));
			}
			if (!keep.isEmpty())
				CapesLog.warn("{} capes of the backup could not be brought here: kept in the backup all the same", keep.size());

			Minecraft.getInstance().execute(() -> {
				// The server's list replaces what was gathered; a file only adds to it.
				if (!fromFile)
					unreached.clear();
				unreached.putAll(keep);
				land(payload, known, incoming, always, fromFile, whenDone);
			});
		}, EXECUTOR);
	}

	/** Writes the fetched capes and takes in the settings, on the render thread. */
	private static void land(JsonObject payload, java.util.Map<String, String> known,
			java.util.List<Incoming> incoming, boolean always, boolean fromFile,
			@Nullable Runnable whenDone) {
		int added = 0;
		for (Incoming c : incoming) {
			try {
				String id = CapesConfig.importCustomCape(c.png());
				if (!c.title().isEmpty())
					CapesConfig.writeCustomCapeInfo(id, c.title(), c.author());
				// Lets the active cape be found among capes written just now.
				known.put(c.hash(), id);
				added++;
			}
			catch (IOException refused) {
				CapesLog.warn("A cape from the backup could not be written: {}", refused.toString());
				// A cape that could not be written stays in the backup.
				unreached.put(c.hash(), c.entry());
			}
		}

		String account = accountId();
		// An empty account is never new.
		boolean newAccount = !account.isEmpty() && !account.equals(CapesConfig.getLastAccount());
		// Settings come along when asked, on a new account, on an untouched
		// config, or when the backup is newer than this computer's settings.
		boolean takesSettings = always || newAccount || CapesConfig.isPristine()
				|| remoteAt > CapesConfig.getSettingsAt();
		if (takesSettings && payload.has("settings") && payload.get("settings").isJsonObject()) {
			CapesConfig.applySettings(payload.getAsJsonObject("settings"));
			// The active cape follows the settings, when it is here.
			String active = text(payload, "active");
			// An active cape that is not here leaves the current one in place.
			String local = active.isEmpty() ? null : known.get(active);
			if (local != null)
				CapesConfig.setActiveCustomCapeId(local);
		}

		// A file does not mark the account as restored.
		if (!account.isEmpty() && newAccount && !fromFile)
			CapesConfig.setLastAccount(account);

		if (added > 0 || takesSettings)
			CapesLog.info("Backup restored: {} capes added, settings {}", added,
					takesSettings ? "taken over" : "kept");
		if (fromFile) {
			lastImported = added;
			// A file restore is always someone's decision: it is said.
			Notices.say(Component.literal(Lang.raw("capesmod.backup.imported", added))
					.withStyle(ChatFormatting.GRAY));
		}
		else if (added > 0)
			// Only when something changed.
			Notices.say(Component.literal(Lang.raw(takesSettings
					? "capesmod.backup.restored" : "capesmod.backup.restored_capes", added))
					.withStyle(ChatFormatting.GRAY));
		else if (takesSettings && always)
			// Someone asked, and the settings did come back: that is said too.
			Notices.say(Component.literal(Lang.raw("capesmod.backup.restored_settings"))
					.withStyle(ChatFormatting.GRAY));
		// Cleared last, after lastImported is set; the touch saves the merged state.
		busy = false;
		touch();
		finish(whenDone);
	}

	/** The capes this computer already has, by their hash. */
	private static java.util.Map<String, String> hashesHere() {
		java.util.Map<String, String> result = new java.util.HashMap<>();
		for (String id : CapesConfig.listCustomCapeIds()) {
			String hash = CapeSyncHttp.hashOfCustomCape(id);
			if (hash != null)
				result.putIfAbsent(hash, id);
		}
		return result;
	}

	/**
	 * Runs on the backup thread.
	 */
	private static JsonObject payloadOfThisComputer() {
		JsonObject payload = new JsonObject();
		payload.add("settings", CapesConfig.exportSettings());
		JsonArray capes = new JsonArray();
		String active = CapesConfig.getActiveCustomCapeId();
		String activeHash = "";
		boolean waiting = false;
		// Two local ids can hold the same cape: it is recorded once.
		java.util.Set<String> recorded = new java.util.HashSet<>();
		for (String id : CapesConfig.listCustomCapeIds()) {
			// The published hash is preferred; an unpublished cape falls back to its local hash.
			String hash = CapeSyncHttp.publishedCustomCape(id);
			if (hash == null) {
				waiting = true;
				// Not published yet: recorded by its local hash.
				hash = CapeSyncHttp.hashOfCustomCape(id);
				if (hash == null)
					continue;
			}
			if (!recorded.add(hash))
				continue;
			JsonObject cape = new JsonObject();
			cape.addProperty("hash", hash);
			CapesConfig.CustomCapeInfo info = CapesConfig.readCustomCapeInfo(id);
			if (info != null) {
				cape.addProperty("title", info.title());
				cape.addProperty("author", info.author());
			}
			capes.add(cape);
			if (id.equals(active))
				activeHash = hash;
		}
		for (var kept : unreached.entrySet())
			if (recorded.add(kept.getKey()))
				capes.add(kept.getValue().deepCopy());
		payload.add("capes", capes);
		// Empty when the active cape is not listed or has no hash.
		payload.addProperty("active", activeHash);
		// While a cape is still unpublished, a successful save marks the
		// backup as changed again.
		waitingOnUploads = waiting;
		return payload;
	}

	private static String accountId() {
		try {
			// Lowercased so the same profile always compares equal; no session gives "".
			return MojangSession.profileId().toLowerCase(java.util.Locale.ROOT);
		}
		catch (RuntimeException noAccount) {
			return "";
		}
	}

	private static String text(JsonObject root, String key) {
		// Missing or non-primitive values read as "".
		return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsString() : "";
	}

	private static void finish(@Nullable Runnable r) {
		if (r != null)
			Minecraft.getInstance().execute(r);
	}
}
