/*
 * Exercises the mod inside running worlds: tests start the services (and a game server when
 * players must meet), write each client's settings, drive the clients with typed scripts, and
 * assert on what each client's look printed was drawn on every player. Static helpers are shared
 * with other test classes: cape builds PNG cape pictures, drawnOn extracts the lines under one
 * player in the last look, sync refreshes clients from the service, idOf gives the offline profile
 * id and fills reads screen art counts. The server and services fields are the only state kept
 * across a test; the teardown stops whichever were started. Settings must be written after the
 * services are assigned, since they embed the services' url.
 */
package me.zalvivo.capesmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading the mod, and the world a player joins: others in it, and what is drawn on each of them. */
class WorldTest {
    @TempDir
    Path dir;

    /**
     * Only set by tests that need players to meet on a game server.
     */
    private StandIn server;
    private StandIn.Services services;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        // Null when a test needs no services or failed before starting them.
        if (services != null) services.stop();
    }

    /** A cape picture of 64 by 32 per frame, one colour a frame (so no wing art). */
    static Path cape(Path file, int... colours) throws Exception {
        // Frames are stacked vertically, 32 rows each: two colours give a 64 by 64 picture, red on
        // top and blue below.
        BufferedImage image = new BufferedImage(64, 32 * colours.length, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            // colours[y / 32] picks the frame of each row; the OR forces full opacity, since the
            // colours are given without alpha.
            for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF000000 | colours[y / 32]);
        }
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    /** What the last look drew on a player: the lines under "player NAME", one per line. */
    static String drawnOn(String out, String name) {
        // Searching for the header with " at" avoids matching a longer name that starts with this
        // one; lastIndexOf takes the latest look.
        int at = out.lastIndexOf("[look]   player " + name + " at");
        // No look ever listed the player, so nothing is drawn.
        if (at < 0) return "";
        StringBuilder drawn = new StringBuilder();
        for (String line : out.substring(at).split("\n")) {
            // Drawn lines carry an 11-character prefix ("[look]" and five spaces), stripped here.
            if (line.startsWith("[look]     ")) drawn.append(line.substring(11)).append('\n');
            else if (drawn.length() > 0 || !line.startsWith("[look]   player " + name)) break;
        }
        return drawn.toString();
    }

    /** A client's settings before it starts: the web service (when there is one) and the lines. */
    private Path settings(String name, String lines) throws Exception {
        Path file = dir.resolve(name).resolve("config/capesmod/settings.properties");
        Files.createDirectories(file.getParent());
        // Without services a fixed loopback url is used so the client has no reachable web
        // service.
        Files.writeString(file, "syncApiUrl=" + (services == null ? "http://127.0.0.1:9/" : services.url()) + "\n" + lines);
        // The game directory is returned, not the file, so it can go straight to StandIn.start.
        return dir.resolve(name);
    }

    /** /capesync on each client (what the service knows, fetched again), until each says it is done. */
    static void sync(StandIn... clients) throws Exception {
        // All commands are typed before any is awaited, so the clients sync at the same time.
        for (StandIn client : clients) client.type("/capesync");
        // await also accepts a "Capes synced" line from an earlier sync, so this is only reliable
        // on a client's first sync.
        for (StandIn client : clients) client.await("[chat] Capes synced");
    }

    /** The id the stand-in services know an offline player by. */
    static String idOf(String name) {
        // The offline id is the name-based UUID of "OfflinePlayer:" plus the name; dropping the
        // dashes gives the same 32 lower-case hex digits as MojangSession.profileId.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    @Test
    void loadingReadsTheSettingsBeginsTheLogAndRegistersKAndG() throws Exception {
        Path grants = Files.writeString(dir.resolve("grants.json"), "{\"packs\": [\"kitten\"]}");
        services = StandIn.services(dir.resolve("services"), "Alice", "--grants", grants.toString());
        // A look already chosen and the pet call on a key: the welcome screen is skipped, and the
        // settings name the key G.
        StandIn alice = StandIn.start(settings("Alice", "guiStyle=new\nallayCall=KEY\n"), "Alice", services);
        alice.type("join");
        alice.await("[capesmod-sync-http] INFO capesmod - Announced");
        // The same clicks the Christmas test uses to reach the settings, where the pet key line
        // appears.
        alice.type("key K\nwait 2\nlook\nclick 40 258\nwait 2\nclick 2\nwait 2\nlook");
        String out = alice.output();

        // With a look chosen, K opens the home screen, where a fresh start shows the welcome
        // screen.
        assertTrue(out.contains("[look] screen HomeScreen"), out);
        assertTrue(out.contains("\"Call the pet: key G\""), out);
        // The mod's log is written inside the game's config directory.
        assertTrue(Files.readString(dir.resolve("Alice/config/capesmod/capesmod.log")).contains("Capes ready (build "));
    }

    @Test
    void capesReachTheOtherClientThroughTheServerAlone() throws Exception {
        // The web service is unreachable: only the server's capesmod:update carries the choices.
        Path optifine = dir.resolve("optifine");
        cape(optifine.resolve("Alice.png"), 0xCC2020);
        cape(optifine.resolve("Bob.png"), 0x2020CC);
        // The services serve these pictures as OptiFine capes; the owner "Nobody" plays no part
        // here.
        services = StandIn.services(dir.resolve("services"), "Nobody", "--optifine", optifine.toString());
        server = StandIn.server(dir.resolve("server"));
        String unreachable = "syncApiUrl=http://127.0.0.1:9/\nmode=OPTIFINE\n";
        for (String name : new String[] {"Alice", "Bob"}) {
            Files.createDirectories(dir.resolve(name + "/config/capesmod"));
            // Written before each start, so start keeps these settings with the unreachable url.
            Files.writeString(dir.resolve(name + "/config/capesmod/settings.properties"), unreachable);
        }

        StandIn alice = StandIn.start(dir.resolve("Alice"), "Alice", services);
        alice.type("join " + server.address());
        alice.await("[join]");
        // Bob comes later: he learns Alice's cape, and Alice learns his.
        StandIn bob = StandIn.start(dir.resolve("Bob"), "Bob", services);
        bob.type("join " + server.address());
        bob.await("[join]");
        bob.type("wait 40\nlook");
        alice.type("wait 40\nlook");
        // Both looks are awaited before either input is closed, so neither client quits before
        // both have looked.
        bob.await("[look] world");
        alice.await("[look] world");
        String seen = bob.output();
        String other = alice.output();

        // The trailing newline makes the texture match exact rather than a prefix.
        assertTrue(drawnOn(seen, "Alice").contains("cape capesmod:optifine/alice\n"), seen);
        assertTrue(drawnOn(other, "Bob").contains("cape capesmod:optifine/bob\n"), other);
        assertTrue(Files.readString(dir.resolve("Bob/config/capesmod/capesmod.log")).contains("Cape of Alice: OptiFine cape of Alice"));
    }

    @Test
    void customCapeChosenOnOneClientIsDrawnOnHerInTheOthersWorld() throws Exception {
        services = StandIn.services(dir.resolve("services"), "Alice");
        server = StandIn.server(dir.resolve("server"));
        Path png = cape(dir.resolve("green.png"), 0x20CC20);
        StandIn bob = StandIn.start(dir.resolve("Bob"), "Bob", services);
        bob.type("join " + server.address());
        StandIn alice = StandIn.start(dir.resolve("Alice"), "Alice", services);
        // After joining, the script opens the mod's screens, clicks through to the cape upload and
        // drops the PNG file on it.
        alice.type("join " + server.address() + "\nwait 20\nkey K\nwait 2\nclick 0\nwait 2\nclick 40 73\nwait 2\ndrop " + png);
        String announced = alice.await("[capesmod-sync-http] INFO capesmod - Announced CUSTOM/");
        // Keeps the word characters after "CUSTOM/": "... Announced CUSTOM/ab12 ..." gives "ab12",
        // the id of the shared texture.
        String hash = announced.replaceAll("^.*CUSTOM/(\\w+).*$", "$1");
        bob.type("wait 20\nlook");
        String seen = bob.output();
        // Alice is ended too, so her process does not outlive the test.
        alice.output();

        assertTrue(drawnOn(seen, "Alice").contains("cape capesmod:shared/" + hash + "\n"), seen);
    }

    @Test
    void ownAnimatedCapeIsDrawnInThirdPersonWithTheGamesElytraUnderItsPlainWings() throws Exception {
        Path optifine = dir.resolve("optifine");
        // Two frames stacked: an animated cape.
        cape(optifine.resolve("Alice.png"), 0xCC2020, 0x2020CC);
        services = StandIn.services(dir.resolve("services"), "Nobody", "--optifine", optifine.toString());
        String out = StandIn.client(settings("Alice", "mode=OPTIFINE\n"), "Alice", services,
                "join\nwait 40\nkey F5\nwait 10\nlook\nwear elytra\nwait 2\nlook");

        // The first third-person look, taken before the elytra is worn.
        int first = out.indexOf("[look] world, camera THIRD_PERSON_BACK");
        // Cutting at the next world look keeps drawnOn on the first look; it needs that second
        // look to have been printed.
        String cape = drawnOn(out.substring(0, out.indexOf("[look] world", first + 1)), "Alice");
        // The uploads count shows the animated texture was uploaded; its value is not checked.
        assertTrue(cape.matches("(?s).*cape capesmod:optifine/alice uploads=\\d+\n.*"), out);
        // Under an elytra the cape's wings are plain, so the game's own elytra is drawn.
        assertTrue(drawnOn(out, "Alice").contains("elytra minecraft:textures/entity/equipment/wings/elytra.png"), out);
    }

    @Test
    void cosmeticsAndFlairAreDrawnOnTheOwnPlayerAndSeenByTheOther() throws Exception {
        // Alice is a donor of the service; the store items and Bob's tag come from the grants.
        Path data = Files.createDirectories(dir.resolve("data"));
        String alice = idOf("Alice");
        // The services' state lists Alice as a donor under the id they know her by, which is why
        // the thank-you line is awaited below.
        Files.writeString(data.resolve("state.json"), "{\"donors\": {\"" + alice + "\": {\"id\": \"" + alice + "\", \"name\": \"Alice\"}}}");
        // Items and tags are granted per player name; the settings below wear only granted items.
        Path grants = Files.writeString(dir.resolve("grants.json"), "{\"owned\": {\"Alice\": [\"ears.bunny\", \"bandana.green\","
                + " \"wings.demon\"], \"Bob\": [\"halo.gold\"]}, \"tags\": {\"Bob\": \"beta\"}}");
        services = StandIn.services(dir.resolve("services"), "Nobody", "--data", data.toString(), "--grants", grants.toString());
        server = StandIn.server(dir.resolve("server"));
        StandIn bob = StandIn.start(settings("Bob", "wearHalo=halo.gold\nbadge=beta\n"), "Bob", services);
        bob.type("join " + server.address());
        StandIn own = StandIn.start(settings("Alice", "wearEars=ears.bunny\nwearBandana=bandana.green\nwearWings=wings.demon\n"
                + "badge=crown\ntitle=The Great\ntitleColor=#ff8800\ntitleBold=true\n"), "Alice", services);
        own.type("join " + server.address());
        own.await("[chat] [Capes] Thank you for your donation!");
        bob.await("[capesmod-sync-http] INFO capesmod - Announced");
        // Both refresh what the service knows, then Alice looks at herself from behind.
        sync(own, bob);
        // F5 switches Alice to third person so her own cosmetics are drawn.
        own.type("wait 20\nkey F5\nwait 2\nlook");
        bob.type("wait 20\nlook");
        own.await("[look] world");
        bob.await("[look] world");
        String seen = bob.output();
        String mine = own.output();

        // Alice's cosmetics, title and badge must look the same from her own view and from Bob's.
        for (String out : new String[] {seen, mine}) {
            String onAlice = drawnOn(out, "Alice");
            assertTrue(onAlice.contains("geometry entity_cutout[capesmod:textures/ears_bunny.png]"), out);
            assertTrue(onAlice.contains("geometry entity_cutout[capesmod:textures/bandana_green.png]"), out);
            assertTrue(onAlice.contains("geometry entity_cutout[capesmod:textures/wings_demon.png]"), out);
            assertTrue(onAlice.contains("text The Great [#ff8800 bold]"), out);
            assertTrue(onAlice.contains("geometry entity_cutout[capesmod:textures/gui/crown.png]"), out);
        }
        // Her own name tag is drawn by the mod, as a preview of what the others see.
        assertTrue(drawnOn(mine, "Alice").contains("text Alice\n"), mine);
        // In Bob's view her name tag is drawn by the game, not by the mod.
        assertTrue(drawnOn(seen, "Alice").contains("nametag Alice"), seen);
        assertTrue(drawnOn(mine, "Bob").contains("geometry entity_cutout[capesmod:textures/halo_gold.png]"), mine);
        assertTrue(drawnOn(mine, "Bob").contains("geometry entity_cutout[capesmod:textures/gui/tags/beta.png]"), mine);
    }

    /** The fills counted in each screen look's art line, in order. */
    static List<Integer> fills(String out) {
        List<Integer> counts = new ArrayList<>();
        // Matches lines like "[look]   art 1234 fills"; the closing bracket needs no escape
        // outside a character class.
        Matcher m = Pattern.compile("\\[look]   art (\\d+) fills").matcher(out);
        while (m.find()) counts.add(Integer.parseInt(m.group(1)));
        return counts;
    }

    @Test
    void christmasBringsTheHatTheChatLineAndTheFestiveLookTheSettingsTurnOff() throws Exception {
        // The service's clock says it is Christmas time, whatever this machine's says.
        Path grants = Files.writeString(dir.resolve("grants.json"), "{\"packs\": [\"kitten\"]}");
        // The date goes to the services, so the season follows it and not this machine's clock.
        services = StandIn.services(dir.resolve("services"), "Nobody", "--grants", grants.toString(), "--today", "2026-12-20");
        StandIn alice = StandIn.start(settings("Alice", "guiStyle=new\n"), "Alice", services);
        // The F5 key is pressed three times: a third-person look, then back to first person.
        alice.type("join\nwait 40\nkey F5\nwait 2\nlook\nkey F5\nkey F5");
        alice.await("[capesmod-sync-http] INFO capesmod - Announced");
        // The festive look is switched off in the settings' Other tab (there since she may have pets).
        alice.type("key K\nwait 2\nclick 40 258\nwait 2\nclick 2\nwait 2\nlook\nclick 12\nwait 2\nlook");
        String out = alice.output();

        assertTrue(out.contains("[chat] [Capes] Christmas hats are on from 1 December to 6 January!"), out);
        String worn = drawnOn(out, "Alice");
        assertTrue(worn.contains("geometry entity_cutout[capesmod:textures/santa_hat.png]") && !worn.contains("witch_hat"), out);
        // The settings show the festive look switched off after click 12.
        assertTrue(out.contains("\"Christmas look: No\""), out);
        // The snow is gone once the festive look is off.
        List<Integer> fills = fills(out);
        // Snow makes the first screen look over a thousand fills busier than the look after the
        // toggle.
        assertTrue(fills.get(0) > fills.get(1) + 1000, out);
    }

    @Test
    void halloweenBringsTheWitchHatTheChatLineAndTheSpookyFrame() throws Exception {
        services = StandIn.services(dir.resolve("services"), "Nobody", "--today", "2026-10-25");
        String out = StandIn.client(settings("Alice", "guiStyle=new\n"), "Alice", services,
                "join\nwait 60\nkey F5\nwait 2\nlook\nkey F5\nkey F5\nkey K\nwait 2\nlook");

        assertTrue(out.contains("[chat] [Capes] Witch hats are on from 20 October to 2 November!"), out);
        String worn = drawnOn(out, "Alice");
        assertTrue(worn.contains("geometry entity_cutout[capesmod:textures/witch_hat.png]") && !worn.contains("santa_hat"), out);
        // The Halloween frame's corner web appears in the screen look after K.
        assertTrue(out.contains("capesmod:textures/gui/halloween/web_tl.png"), out);
    }

    @Test
    void privateCapeOpensOnlyForTheAllowedViewerEvenOnAServerWithTheMod() throws Exception {
        Path optifine = dir.resolve("optifine");
        cape(optifine.resolve("Alice.png"), 0xCC2020);
        services = StandIn.services(dir.resolve("services"), "Nobody", "--optifine", optifine.toString());
        server = StandIn.server(dir.resolve("server"));
        StandIn bob = StandIn.start(dir.resolve("Bob"), "Bob", services);
        StandIn carol = StandIn.start(dir.resolve("Carol"), "Carol", services);
        bob.type("join " + server.address());
        carol.type("join " + server.address());
        bob.await("[capesmod-sync-http] INFO capesmod - Announced");
        carol.await("[capesmod-sync-http] INFO capesmod - Announced");
        // Only Bob is allowed to see Alice's cape; Carol, also on the modded server, is not.
        StandIn alice = StandIn.start(settings("Alice", "mode=OPTIFINE\nprivacy=LIST\nallowedViewers=Bob\n"), "Alice", services);
        alice.type("join " + server.address());
        alice.await("[capesmod-sync-http] INFO capesmod - Announced OPTIFINE/Alice");
        // Bob and Carol announced before Alice, so they fetch again to learn her choice.
        sync(bob, carol);
        bob.type("wait 20\nlook");
        carol.type("wait 20\nlook");
        String allowed = bob.output();
        String other = carol.output();
        alice.output();

        assertTrue(drawnOn(allowed, "Alice").contains("cape capesmod:optifine/alice"), allowed);
        // Carol still sees Alice as a player, just without a cape.
        assertTrue(other.contains("[look]   player Alice"), other);
        assertFalse(drawnOn(other, "Alice").contains("cape "), other);
    }

    @Test
    void blockingAPlayerHidesTheirCapeAndCosmetics() throws Exception {
        Path optifine = dir.resolve("optifine");
        cape(optifine.resolve("Alice.png"), 0xCC2020);
        Path grants = Files.writeString(dir.resolve("grants.json"), "{\"owned\": {\"Alice\": [\"halo.gold\"]}}");
        services = StandIn.services(dir.resolve("services"), "Nobody", "--optifine", optifine.toString(), "--grants", grants.toString());
        server = StandIn.server(dir.resolve("server"));
        StandIn alice = StandIn.start(settings("Alice", "mode=OPTIFINE\nwearHalo=halo.gold\n"), "Alice", services);
        alice.type("join " + server.address());
        alice.await("[capesmod-sync-http] INFO capesmod - Announced OPTIFINE/Alice");
        StandIn bob = StandIn.start(dir.resolve("Bob"), "Bob", services);
        // Bob sees her, then blocks her in the player list (her row comes first, his own last).
        bob.type("join " + server.address() + "\nwait 60\nlook\nkey K\nwait 2\nclick 0\nwait 2\nclick 40 190\nwait 20\nclick 3\nwait 2\nlook"
                + "\npress ESCAPE\nwait 2\npress ESCAPE\nwait 2\nlook");
        String out = bob.output();
        alice.output();

        assertTrue(out.contains("[look] screen PlayerListScreen"), out);
        // The output before the first screen look holds only the world look from before blocking.
        String before = drawnOn(out.substring(0, out.indexOf("[look] screen")), "Alice");
        assertTrue(before.contains("cape capesmod:optifine/alice") && before.contains("halo_gold.png"), out);
        assertTrue(out.contains("Alice is blocked: you no longer see their cape."), out);
        String after = drawnOn(out, "Alice");
        // drawnOn takes the last look, the one after blocking and closing the screens.
        assertFalse(after.contains("cape ") || after.contains("halo_gold.png"), out);
        // The block is saved in Bob's config under the lower-case name.
        assertTrue(Files.readString(dir.resolve("Bob/config/capesmod/blocked_players.json")).contains("\"alice\""));
    }
}
