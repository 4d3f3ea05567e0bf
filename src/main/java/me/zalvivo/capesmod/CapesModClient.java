/*
 * Client entry point that loads the config, starts the sync and notice services, and registers the
 * updater shutdown hook, screen integration, a command and two key mappings. All subsystems are
 * then driven from one end-of-tick callback that calls each one's tick in a fixed order. After
 * those calls, the callback drains presses of the open-screen key. A config change is pushed out
 * through a listener that announces to the sync client and marks the cloud backup.
 */
package me.zalvivo.capesmod;

import com.mojang.blaze3d.platform.InputConstants;

import me.zalvivo.capesmod.cape.CapeAnimator;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.Purchases;
import me.zalvivo.capesmod.gui.SkinCustomizationIntegration;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.pet.PetRelay;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.CapeSyncHttp;
import me.zalvivo.capesmod.sync.CloudBackup;
import me.zalvivo.capesmod.sync.DonorClaim;
import me.zalvivo.capesmod.sync.Favorites;
import me.zalvivo.capesmod.sync.Notices;
import me.zalvivo.capesmod.sync.SpAccount;
import me.zalvivo.capesmod.update.Updater;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public class CapesModClient implements ClientModInitializer {

	public static final String MOD_ID = "capesmod";

	public static final String BUILD = "20261123b";

	/**
	 * Computed once at class initialisation from the loaded mod metadata, falling back to "0.0.0"
	 * if the mod container is not found.
	 */
	public static final String VERSION = releaseNumber();

	public static final boolean COSMETICS = false;

	// Mod version without the build metadata after '+'.
	private static String releaseNumber() {
		String full = FabricLoader.getInstance().getModContainer(MOD_ID)
				.map(ModContainer::getMetadata)
				.map(meta -> meta.getVersion().getFriendlyString())
				.orElse("0.0.0");
		// A version of "1.4.2+build7" yields "1.4.2"; a '+' at index 0 or no '+' at all keeps the
		// whole string.
		int plus = full.indexOf('+');
		return plus > 0 ? full.substring(0, plus) : full;
	}

	private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
	private static KeyMapping openScreenKey;
	public static KeyMapping allayCallKey;

	@Override
	public void onInitializeClient() {
		CapesLog.begin("Capes ready (build " + BUILD + ") - what is drawn on each player is in config/" + MOD_ID + "/" + MOD_ID + ".log");

		CapesConfig.load();
		CapeSyncClient.init();
		Notices.init();
		// The listener is set only after CapeSyncClient.init() has run, so any config change it
		// reacts to reaches an already initialised sync client.
		CapesConfig.setChangeListener(() -> {
			CapeSyncClient.announce();
			CloudBackup.touch();
		});

		Updater.tidy();
		// Updater.install runs while the client is stopping, after Updater.tidy has run at
		// startup.
		ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> Updater.install());

		SkinCustomizationIntegration.register();

		CapesCommand.register();

		openScreenKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.capesmod.open_screen", InputConstants.KEY_K, CATEGORY));
		allayCallKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.capesmod.allay_call", InputConstants.KEY_G, CATEGORY));

		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			CapeAnimator.tickAll();
			CapeSyncClient.tick();
			CapeSyncHttp.tick();
			Notices.tick();
			Purchases.tick();
			Pets.tick();
			PetRelay.tick();
			CloudBackup.tick();
			SpAccount.tick();
			Favorites.tick();
			DonorClaim.tick();
			Updater.tick();

			// Looping drains every queued press so none carry over to later ticks; a press while a
			// screen is already open is consumed and ignored.
			while (openScreenKey.consumeClick()) {
				if (mc.gui.screen() == null) {
					mc.setScreenAndShow(Frame.main());
				}
			}
		});
	}
}
