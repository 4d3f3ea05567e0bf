/*
 * Asks the server whether a donation is waiting for the current account and records donor status
 * when the answer is yes. The first ask waits fifteen seconds after the first tick or an account
 * change, and later asks come at most hourly. Nothing is asked once the config reports a donor or
 * sync is off.
 */
package me.zalvivo.capesmod.sync;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.config.CapesConfig;

/**
 * Asks the server, now and then, whether a donation is waiting for this
 * account, and makes it a donor when one is.
 */
public final class DonorClaim {
	private static final long FIRST_ASK_MS = 15_000;
	private static final long ASK_AGAIN_MS = 60 * 60_000;

	private static long askedAt;
	private static long startedAt;
	private static String askedFor = "";

	private DonorClaim() {}

	public static void tick() {
		if (CapesConfig.isDonor() || !CapeSyncHttp.enabled())
			return;

		String account = account();
		// A new account resets both timers, so it waits the first delay afresh.
		if (!account.equals(askedFor)) {
			askedFor = account;
			askedAt = 0;
			startedAt = 0;
		}

		long now = System.currentTimeMillis();
		if (startedAt == 0)
			startedAt = now;

		if (now - startedAt < FIRST_ASK_MS)
			return;
		// Zero means not yet asked, so the hourly gap cannot hold back the first ask.
		if (askedAt != 0 && now - askedAt < ASK_AGAIN_MS)
			return;
		// Stamped before the reply arrives, so a refused or failed ask also waits the hour.
		askedAt = now;

		GalleryClient.donorClaim(granted -> {
			if (granted) {
				CapesLog.info("A donation was waiting for this account: donor from now on");
				CapeSyncHttp.rememberDonor(true);
			}
		});
	}

	private static String account() {
		try {
			return MojangSession.profileId();
		}
		catch (RuntimeException noSession) {
			return "";
		}
	}
}
