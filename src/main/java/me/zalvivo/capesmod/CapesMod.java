package me.zalvivo.capesmod;

import me.zalvivo.capesmod.sync.CapeSyncPayloads;
import me.zalvivo.capesmod.sync.CapeSyncServer;

import net.fabricmc.api.ModInitializer;

public class CapesMod implements ModInitializer {

    @Override
    public void onInitialize() {
        // Payload types are registered before the server sync is initialised.
        CapeSyncPayloads.register();
        CapeSyncServer.init();
    }
}
