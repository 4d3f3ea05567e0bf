package me.zalvivo.capesmod.cape;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.sync.MojangSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;

/**
 * OptiFine's own way of changing a cape: the account joins the session server under a fresh
 * server id, and OptiFine's cape page, handed that id, checks the join and lets the owner edit.
 */
public final class OptifineCapeEditor {

	private static final String CAPE_PAGE = "https://optifine.net/capeChange";

	private static final SystemToast.SystemToastId FAILED_TOAST = new SystemToast.SystemToastId();

	private OptifineCapeEditor() {
	}

	/** Opens the cape page after the game's link confirmation, which comes back to the parent. */
	public static void open(Screen parent) {
		Minecraft minecraft = Minecraft.getInstance();
		String name = minecraft.getUser().getName();
		String profile = MojangSession.profileId();
		// The join waits on the session server, so it runs off the client thread.
		CompletableFuture.supplyAsync(MojangSession::handshake, Util.backgroundExecutor())
				.thenAccept(serverId -> minecraft.execute(() -> {
					if (serverId == null) {
						SystemToast.add(minecraft.gui.toastManager(), FAILED_TOAST,
								Lang.text("capesmod.tab.optifine"), Lang.text("capesmod.optifine.change_failed"));
						return;
					}
					// Left alone when the player has moved on meanwhile.
					if (minecraft.gui.screen() != parent) return;
					CapesLog.info("Opening OptiFine's cape page for {}", name);
					ConfirmLinkScreen.confirmLinkNow(parent, URI.create(CAPE_PAGE + "?u=" + profile
							+ "&n=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&s=" + serverId), true);
				}));
	}
}
