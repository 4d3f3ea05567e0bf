/*
 * Checks that a preset cape chosen in one client's settings is announced to the services and drawn
 * with the same texture both in another client's view and in her own third-person view, on a
 * shared server.
 */
package me.zalvivo.capesmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.zalvivo.capesmod.cape.VanillaCapes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A preset of the game's capes, fetched from Mojang's texture server and drawn on its wearer. */
class PresetCapeTest {
    @TempDir
    Path dir;

    @Test
    void aPresetIsDrawnOnItsWearerForHerAndForTheOther() throws Exception {
        StandIn.Services services = StandIn.services(dir.resolve("services"), "Nobody");
        StandIn server = StandIn.server(dir.resolve("server"));
        try {
            Path alice = dir.resolve("Alice");
            Files.createDirectories(alice.resolve("config/capesmod"));
            Files.writeString(alice.resolve("config/capesmod/settings.properties"),
                    "syncApiUrl=" + services.url() + "\nmode=VANILLA_PRESET\nvanillaPresetId=migrator\n");
            StandIn her = StandIn.start(alice, "Alice", services);
            her.type("join " + server.address());
            her.await("[capesmod-sync-http] INFO capesmod - Announced VANILLA_PRESET/migrator");
            // Runs Bob's whole script and returns once he quits, after his look at Alice.
            String bob = StandIn.client(dir.resolve("Bob"), "Bob", services, "join " + server.address() + "\nwait 60\nlook");
            // F5 leaves first person, so her own look shows her cape.
            her.type("key F5\nwait 2\nlook");
            String own = her.output();
            String texture = "capesmod:mojang/" + VanillaCapes.byId("migrator").textureHash();
            assertTrue(WorldTest.drawnOn(bob, "Alice").contains("cape " + texture), bob);
            assertTrue(WorldTest.drawnOn(own, "Alice").contains("cape " + texture), own);
        } finally {
            server.stop();
            services.stop();
        }
    }
}
