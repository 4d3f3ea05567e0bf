/*
 * Checks that choosing a halo, wings or pet is saved to the settings and announced to a loopback
 * sync server, and that other players' synced wear turns into layer variants. The server keeps
 * every /announce body in announced, answers /snapshot with SNAPSHOT and all other paths with an
 * empty object. Setup waits until Alex's halo is known from the snapshot. Tests share the client
 * for "Steve", the settings and the server, and each wait also ticks CapeSyncHttp. Teardown
 * restores the sync URL and drops the level the pet test set.
 */
package me.zalvivo.capesmod.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CapeSyncHttp;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Halo, wings and a pet on the head: chosen here, announced to and synced from a service on loopback. */
class WornCosmeticsTest {

    private static final UUID ME = UUID.fromString("1f1e1d1c-1b1a-1918-1716-151413121110");
    /**
     * Alex wears known halo, ears, wings and pet ids with petHead "1"; Bob has a halo id no
     * variant matches, and petHead "0".
     */
    private static final String SNAPSHOT = "{\"capes\":{"
            + "\"Alex\":{\"kind\":\"NONE\",\"wear\":{\"halo\":\"halo.pink\",\"ears\":\"ears.bunny\","
            + "\"wings\":\"wings.demon\",\"pet\":\"pet.otter\",\"petHead\":\"1\"}},"
            + "\"Bob\":{\"kind\":\"NONE\",\"wear\":{\"halo\":\"halo.nonesuch\",\"pet\":\"pet.otter\",\"petHead\":\"0\"}}}}";

    /**
     * Written on the server's threads and read on the test thread, hence a copy-on-write list. It
     * keeps the announces of all tests, so each search filters by content.
     */
    private static final List<JsonObject> announced = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static Minecraft minecraft;
    private static String syncApiUrl;

    @BeforeAll
    static void start() throws IOException {
        if (System.getProperty("fabric.gameDir") == null) {
            System.setProperty("fabric.gameDir", Files.createTempDirectory("capes").toString());
        }
        minecraft = new Minecraft(new User("Steve", ME, "token"));
        CapesConfig.load();
        // The first use of the machine's secret saves the settings on the announcing thread: done
        // here, so no such save races the reloads below.
        CapesConfig.getSyncSecret();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // An announce is parsed and kept, then answered with "{}" like every other path except
            // /snapshot.
            if (exchange.getRequestURI().getPath().equals("/announce")) {
                announced.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject());
            }
            byte[] body = (exchange.getRequestURI().getPath().equals("/snapshot") ? SNAPSHOT : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            // Every path gets 200 with its exact length, so no request fails.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        syncApiUrl = CapesConfig.getSyncApiUrl();
        CapesConfig.setSyncApiUrl("http://127.0.0.1:" + server.getAddress().getPort());
        CapeSyncHttp.refresh(null);
        // wornBy stays empty until the snapshot is fetched, so the tests can read Alex's and Bob's
        // wear at once.
        await(() -> !CapeSyncHttp.wornBy("Alex", "halo").isEmpty());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        CapesConfig.setSyncApiUrl(syncApiUrl);
        // Clears the level the pet test put on the shared client.
        minecraft.level = null;
    }

    @Test
    void choosingAHaloSavesAndAnnouncesItAndTakesOffTheEars() {
        // Starts with no halo, ears on and a bandana on; choosing a halo must then clear the ears
        // but keep the bandana.
        CapesConfig.setWear("", "ears.white", "bandana.gray");
        HaloLayer.Halo.choose(HaloLayer.Variant.GLITTER.ordinal());
        // Read back from the settings file, so the choice was saved.
        CapesConfig.load();
        assertEquals(HaloLayer.Variant.GLITTER.ordinal(), HaloLayer.Halo.chosen());
        assertEquals("", CapesConfig.getWearEars());
        assertEquals("bandana.gray", CapesConfig.getWearBandana());
        // The local player's choice is returned for its own name, looked up in lower case.
        assertEquals(HaloLayer.Variant.GLITTER.ordinal(), HaloLayer.Halo.variantFor("steve"));
        // Waits for an announce whose wear has halo.glitter; that same body must show the ears
        // emptied.
        JsonObject wear = announcedWear(w -> w.get("halo").getAsString().equals("halo.glitter"));
        assertEquals("", wear.get("ears").getAsString());

        // -1 takes the halo off and leaves the bandana alone.
        HaloLayer.Halo.choose(-1);
        assertEquals(-1, HaloLayer.Halo.chosen());
        assertEquals("bandana.gray", CapesConfig.getWearBandana());
    }

    @Test
    void choosingWingsSavesAndAnnouncesThem() {
        // Wings are checked the same way: saved, read back after a reload, and found in an
        // announce.
        WingsLayer.Wear.choose(WingsLayer.Wings.BUTTERFLY.ordinal());
        CapesConfig.load();
        assertEquals(WingsLayer.Wings.BUTTERFLY.ordinal(), WingsLayer.Wear.chosen());
        announcedWear(w -> w.get("wings").getAsString().equals("wings.butterfly"));

        WingsLayer.Wear.choose(-1);
        // Taking the wings off stores an empty id.
        assertEquals("", CapesConfig.getWearWings());
    }

    @Test
    void anotherPlayersSyncedWearGivesTheVariants() {
        // Alex's synced ids map to PINK, DEMON and BUNNY, and both "alex" and "Alex" find the
        // entry.
        assertEquals(HaloLayer.Variant.PINK.ordinal(), HaloLayer.Halo.variantFor("alex"));
        assertEquals(WingsLayer.Wings.DEMON.ordinal(), WingsLayer.Wear.wingsFor("Alex"));
        assertEquals(HeadWearLayer.Ears.BUNNY.ordinal(), HeadWearLayer.Wear.earsFor("Alex"));
        // An id the client does not know, and a player the service does not list, wear nothing.
        assertEquals(-1, HaloLayer.Halo.variantFor("Bob"));
        assertEquals(-1, WingsLayer.Wear.wingsFor("Nobody"));
    }

    @Test
    void aPetSitsOnTheHeadByTheSettingForYouAndByTheSyncedSlotForOthers() {
        // Three players in a new level, each pairing a UUID with a name the snapshot or the client
        // uses, so sitsOnHead can be asked by UUID.
        ClientLevel level = new ClientLevel();
        minecraft.level = level;
        UUID alex = UUID.randomUUID(), bob = UUID.randomUUID();
        level.addEntity(new AbstractClientPlayer(level, new GameProfile(ME, "Steve")));
        level.addEntity(new AbstractClientPlayer(level, new GameProfile(alex, "Alex")));
        level.addEntity(new AbstractClientPlayer(level, new GameProfile(bob, "Bob")));

        // For the own player the setting decides, as long as a pet is worn.
        CapesConfig.setWearPet("pet.bombay");
        CapesConfig.setPetOnHead(true);
        assertTrue(Pets.sitsOnHead(ME));
        CapesConfig.setPetOnHead(false);
        assertFalse(Pets.sitsOnHead(ME));
        // No pet worn: nothing rides, whatever the setting says.
        CapesConfig.setPetOnHead(true);
        CapesConfig.setWearPet("");
        assertFalse(Pets.sitsOnHead(ME));

        // Others follow the synced petHead: "1" for Alex and "0" for Bob. A UUID found in no
        // entity gives false.
        assertTrue(Pets.sitsOnHead(alex));
        assertFalse(Pets.sitsOnHead(bob));
        assertFalse(Pets.sitsOnHead(UUID.randomUUID()));
        // Turns the setting off again in the shared settings.
        CapesConfig.setPetOnHead(false);
    }

    /** The wear of the first announce the service got that matches, waiting up to fifteen seconds. */
    private static JsonObject announcedWear(Predicate<JsonObject> wanted) {
        // A one-element array lets the lambda hand a match out; await polls until one is set.
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            for (JsonObject body : announced) {
                if (body.has("wear") && wanted.test(body.getAsJsonObject("wear"))) found[0] = body.getAsJsonObject("wear");
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs client ticks (and the sync's, which sends an announce held back by its gap) until done. */
    private static void await(BooleanSupplier done) {
        // 15 000 ms deadline. done is checked first, so a condition that is already true costs no
        // tick; each round then ticks both and sleeps 20 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in time");
            minecraft.tick();
            CapeSyncHttp.tick();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
