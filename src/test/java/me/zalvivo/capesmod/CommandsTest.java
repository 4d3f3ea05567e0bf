/*
 * Drives the mod's chat commands end to end in separate processes: each test starts the services
 * with a gallery owner, launches clients through play, types commands through says and asserts on
 * the printed chat and log lines. The services handle and the started clients are shared with the
 * teardown, which stops them so no child process outlives a test. A game directory is named after
 * its player, so playing the same name again reuses its settings and machine. The services must be
 * assigned before play runs, since play reads their url.
 */
package me.zalvivo.capesmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chat commands, typed by two players on the stand-in services: Alice owns the gallery, Bob
 * does not.
 */
class CommandsTest {
    @TempDir
    Path dir;
    private StandIn.Services services;
    /**
     * Every client play starts, kept so the teardown can end any that a failing test left running.
     */
    private final List<StandIn> clients = new ArrayList<>();

    @AfterEach
    void stop() {
        clients.forEach(StandIn::stop);
        if (services != null) services.stop();
    }

    /**
     * A player started on the services in the framed look, once its first snapshot came (a first
     * start also announces: its settings are new); with other arguments (an access token Mojang
     * does not know), on a machine of its own elsewhere.
     */
    private StandIn play(String name, String... more) throws Exception {
        // Extra arguments give a different directory, and with it a different APPDATA and sync
        // secret: play("Bob", "--accessToken", "nope") runs in Bob-elsewhere, not in Bob.
        Path game = dir.resolve(name + (more.length == 0 ? "" : "-elsewhere"));
        Path settings = game.resolve("config/capesmod/settings.properties");
        boolean first = !Files.exists(settings);
        if (first) {
            Files.createDirectories(settings.getParent());
            // Written here first, so StandIn.start finds the file and keeps it instead of writing
            // its own one-line settings.
            Files.writeString(settings, "syncApiUrl=" + services.url() + "\nguiStyle=new\n");
        }
        StandIn client = StandIn.start(game, name, services, more);
        clients.add(client);
        // The first start on a player's own machine is ready once it has announced, and any other
        // start once its first snapshot came: a first play("Bob") waits for "Announced", while a
        // second play("Bob") or any start with extra arguments waits for "Snapshot".
        client.await("[capesmod-sync-http] INFO capesmod - " + (first && more.length == 0 ? "Announced" : "Snapshot"));
        return client;
    }

    /** Types the lines, waits for the line that starts with {@code expected}, and quits. */
    private static String says(StandIn client, String lines, String expected) throws Exception {
        client.type(lines);
        // await scans everything printed since start, so a matching line printed earlier also
        // satisfies it; expected has to be a line only the typed commands produce.
        client.await(expected);
        // The returned text is the whole session, so lines printed after the awaited one are still
        // there to assert on.
        return client.output();
    }

    @Test
    void capesyncCountsTheSyncedPlayers() throws Exception {
        services = StandIn.services(dir, "Alice");
        // Bob plays once so the service has seen him before Alice syncs.
        says(play("Bob"), "quit", "[quit]");
        String out = says(play("Alice"), "/capesync", "[chat] Capes synced:");
        assertTrue(out.contains("[chat] Syncing everyone's capes...") && out.contains("[chat] Capes synced: 2 players."), out);
    }

    @Test
    void infoReportsYourselfAndOthersOnlyToTheOwner() throws Exception {
        services = StandIn.services(dir, "Alice");
        // The first lookup is refused and the second prints a report; awaiting its Service line
        // means both commands were answered.
        String bob = says(play("Bob"), "/capesmod info Alice\n/capesmod info", "[chat]   Service:");
        assertTrue(bob.contains("[chat] You can only look yourself up.") && bob.contains("[chat]   Player: Bob (you)"), bob);
        assertFalse(bob.contains("Player: Alice"), bob);
        // The report echoes the name as typed, lower case here, and Bob has no cape.
        String alice = says(play("Alice"), "/capesmod info bob", "[chat]   Service:");
        assertTrue(alice.contains("[chat]   Player: bob (another player)") && alice.contains("[chat]   Cape: none"), alice);
    }

    @Test
    void onlyTheOwnerNamesModeratorsAndTheyGetTheStaffLists() throws Exception {
        services = StandIn.services(dir, "Alice");
        String bob = says(play("Bob"), "/capesmod moderator add Bob", "[chat] The service refused:");
        assertTrue(bob.contains("[chat] The service refused: only the gallery owner can do that"), bob);
        says(play("Alice"), "/capesmod moderator add Bob", "[chat] Bob is now a moderator.");
        bob = says(play("Bob"), "/capesmod seen", "[chat] 2 persone");
        assertTrue(bob.contains("[chat] Alice - da 0 g, versione 2.0.0"), bob);
        says(play("Alice"), "/capesmod moderator remove Bob", "[chat] Bob is no longer a moderator.");
        bob = says(play("Bob"), "/capesmod seen", "[chat] il servizio");
        assertTrue(bob.contains("[chat] il servizio ha risposto: not-a-moderator"), bob);
    }

    @Test
    void aRefusalReadsAsWordsWhenTheLanguageIsChosen() throws Exception {
        services = StandIn.services(dir, "Alice");
        // With the file already present, play treats this as a later start and waits for a
        // snapshot, not the announce.
        Files.createDirectories(dir.resolve("Bob/config/capesmod"));
        Files.writeString(dir.resolve("Bob/config/capesmod/settings.properties"),
                "syncApiUrl=" + services.url() + "\nguiStyle=new\nlanguage=ENGLISH\n");
        String bob = says(play("Bob"), "/capesmod moderator add Bob", "[chat] The service refused:");
        assertTrue(bob.contains("[chat] The service refused: only the gallery owner can do that"), bob);
    }

    @Test
    void releaseFreesANameForAnotherMachine() throws Exception {
        services = StandIn.services(dir, "Alice");
        says(play("Bob"), "quit", "[quit]");
        // Elsewhere, without Bob's proof, the name is refused while Bob's machine holds it.
        says(play("Bob", "--accessToken", "nope"), "wait 1", "[capesmod-sync-http] WARN capesmod - Announce of NONE refused with 409: {\"error\":\"name-taken\"");
        // The second reply is the one awaited, so both replies are in the output.
        String alice = says(play("Alice"), "/capesmod release Bob\n/capesmod release Bob", "[chat] Nothing to release");
        assertTrue(alice.contains("[chat] Released the claim on the name Bob."), alice);
        assertTrue(alice.contains("[chat] Nothing to release: no claim on the name Bob."), alice);
        // The same elsewhere directory, now with settings, so play waits for a snapshot; "join"
        // then triggers an announce that succeeds.
        String elsewhere = says(play("Bob", "--accessToken", "nope"), "join", "[capesmod-sync-http] INFO capesmod - Announced");
        assertTrue(elsewhere.contains("as 'Bob' - name held by secret alone"), elsewhere);
    }

    @Test
    void seenListsEveryoneWhoEverAnnounced() throws Exception {
        services = StandIn.services(dir, "Alice");
        says(play("Bob"), "quit", "[quit]");
        String out = says(play("Alice"), "/capesmod seen", "[chat] Alice - da");
        assertTrue(out.contains("[chat] 2 persone hanno usato la mod almeno una volta;"), out);
        assertTrue(out.contains("[chat] Bob - da 0 g, versione 2.0.0"), out);
    }

    @Test
    void donationsListsTheOnesWaiting() throws Exception {
        // The donation is stamped now, so its age reads 0 days; the file must exist before the
        // services start, since its path is handed to them there.
        Files.writeString(dir.resolve("grants.json"), "{\"donations\": [{\"name\": \"Bob\", \"amount\": \"5.49\", \"from\": \"paypal\","
                + " \"message\": \"for the capes\", \"at\": " + System.currentTimeMillis() + "}]}");
        services = StandIn.services(dir, "Alice", "--grants", dir.resolve("grants.json").toString());
        String out = says(play("Alice"), "/capesmod donations", "[chat] per assegnarle");
        assertTrue(out.contains("[chat] Bob - 5.49 da paypal, 0 g fa - \"for the capes\""), out);
    }

    @Test
    void joiningSaysTheSeasonAndThatANewerReleaseIsOutWithItsStoreLink() throws Exception {
        services = StandIn.services(dir, "Alice", "--release", "2.1.0");
        String out = says(play("Alice"), "join\nwait 20", "[chat link]");
        assertTrue(out.contains("[chat] [Capes] You have version 2.0.0. Version 2.1.0 is out on CurseForge: download it"), out);
        assertTrue(out.contains("[chat link] download it -> https://www.curseforge.com/"), out);
        // The season follows the services' date, which is this machine's.
        LocalDate today = LocalDate.now();
        // && binds tighter than ||, so this is all of December or the first six days of January,
        // else the late-October-to-early-November window, else no season.
        String season = today.getMonth() == Month.DECEMBER || today.getMonth() == Month.JANUARY && today.getDayOfMonth() <= 6
                ? "Christmas hats are on from 1 December to 6 January!"
                : today.getMonth() == Month.OCTOBER && today.getDayOfMonth() >= 20 || today.getMonth() == Month.NOVEMBER && today.getDayOfMonth() <= 2
                ? "Witch hats are on from 20 October to 2 November!" : null;
        // Outside both windows no hat line may appear at all.
        assertTrue(season == null ? !out.contains("hats are on from") : out.contains("[chat] [Capes] " + season), out);
    }
}
