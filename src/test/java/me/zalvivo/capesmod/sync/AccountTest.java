/*
 * Runs scripted game clients through CommunityTest's Players helper against one run of the
 * services, then checks what the clients print, what lands in their config folders and what the
 * web service answers. Every test builds its own Players in the temporary folder, and stop closes
 * it, which ends all of its clients and the services. web plays the website's part with direct
 * HTTP calls. capesOn and settings read a machine's folder, so the assertions check the disk as
 * well as the screen.
 */
package me.zalvivo.capesmod.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.zalvivo.capesmod.StandIn;
import me.zalvivo.capesmod.sync.CommunityTest.Players;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account pages of the framed look on the stand-in services: backup, site account, hearts, web login. */
class AccountTest {
    /** An access token Mojang does not know: the player cannot prove the account. */
    private static final String UNPROVEN = "--accessToken";

    /**
     * One fresh folder per test, holding each machine's game folder, the services' files and any
     * files the test writes.
     */
    @TempDir
    Path dir;
    /**
     * Assigned at the top of every test; stop closes it, which stops every client it started and
     * then the services.
     */
    private Players players;

    @AfterEach
    void stop() {
        players.close();
    }

    /** What the web service answers a POST (or, with no body, a GET) on its own port. */
    private String web(String path, String body) throws Exception {
        // The URI is path appended to services.url() by plain concatenation, as in "favorites/set"
        // or "web/login?token=...".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(players.services.url() + path));
        // Only a null body picks GET; any other body, even an empty string, is sent as a POST.
        request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body));
        // Only the body comes back, whatever the status, so callers test its text (such as
        // "\"ok\"") rather than a status code.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Files.walk descends into subfolders too, so nested PNGs count; it throws if custom_capes
     * does not exist yet, and the try block closes the stream.
     */
    private int capesOn(String machine) throws Exception {
        try (Stream<Path> files = Files.walk(dir.resolve(machine).resolve("config/capesmod/custom_capes"))) {
            return (int) files.filter(file -> file.toString().endsWith(".png")).count();
        }
    }

    /**
     * Red is dropped, then a long wait lets the backup save by itself; the three looks are
     * expected to show that backup, none after clicks 5 and 0, and a new one after click 2.
     */
    @Test
    void theBackupIsSavedByItselfAndByHandRestoredOnAnotherMachineForgottenAndImported() throws Exception {
        players = new Players(dir);
        Path red = players.cape("red", 0xC81E1E);
        Path blue = players.cape("blue", 0x1E1EC8);
        StandIn alice = players.home("Alice", "");
        alice.type(Players.CAPES + "\nwait 5\ndrop " + red + "\nwait 260\n" + Players.BACKUP + "\nwait 10\nlook\nclick 5\nwait 2\nclick 0\nwait 20\nlook\n"
                + "click 2\nwait 20\nlook\n" + Players.CAPES + "\nwait 5\ndrop " + blue);
        // Waiting for blue's upload makes sure the last drop reached the services before output
        // ends the session.
        alice.await("[capesmod-sync-http] INFO capesmod - Uploaded custom cape " + CapeSyncHttp.sha256Hex(Files.readAllBytes(blue)));
        String out = alice.output();
        // Text before the first look lands in looks[0], so looks[1] to looks[3] are the three
        // looks in order.
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "Backup linked to this account") && Players.shows(looks[1], "Backup: 1 capes, saved just now."), out);
        assertTrue(Players.shows(looks[2], "No backup saved yet."), out);
        assertTrue(Players.shows(looks[3], "Backup: 1 capes, saved just now."), out);

        // Another machine of the same account: the backup comes back by itself, and by hand.
        StandIn laptop = players.on("laptop", "Alice");
        // The laptop's settings are new, so the account's backup (red) is restored on its own at
        // start.
        laptop.await("[main] INFO capesmod - Backup restored: 1 capes added, settings taken over");
        Path file = dir.resolve("backup.json");
        // A hand-written backup naming only blue, by its hash; red is already on the laptop, so
        // the import adds exactly one cape.
        Files.writeString(file, "{\"capes\": [{\"hash\": \"" + CapeSyncHttp.sha256Hex(Files.readAllBytes(blue)) + "\", \"title\": \"Blue\"}]}");
        laptop.type("key K\nwait 2\n" + Players.BACKUP + "\nwait 5\nclick 3\nwait 20\ndrop " + file + "\nwait 40\nlook");
        out = laptop.output();
        // A second restore adds nothing, because red is already there.
        assertTrue(out.contains("[main] INFO capesmod - Backup restored: 0 capes added, settings taken over"), out);
        assertTrue(Players.shows(out, "Backup imported: 1 capes added."), out);
        // Two PNGs: red from the automatic restore and blue from the import.
        assertEquals(2, capesOn("laptop"));
        assertTrue(Files.readString(dir.resolve("laptop/config/capesmod/settings.properties")).contains("mode=CUSTOM"));

        // Her own machine made the account's first backup: at its next start its newer choice (blue) stays.
        String worn = settings("Alice").getProperty("activeCustomCapeId");
        // The long wait gives the start-up backup check time to run before the look.
        out = players.session("Alice", Players.BACKUP + "\nwait 160\nlook");
        assertTrue(Players.shows(out, "Backup linked to this account") && !out.contains("settings taken over"), out);
        assertEquals(worn, settings("Alice").getProperty("activeCustomCapeId"));
    }

    /**
     * Reads the file as it is at the call, so each call sees the latest settings the client wrote.
     */
    private Properties settings(String machine) throws Exception {
        Properties settings = new Properties();
        settings.load(Files.newBufferedReader(dir.resolve(machine).resolve("config/capesmod/settings.properties")));
        return settings;
    }

    /** Carol, whom Mojang does not know, makes a site account with a password from the backup page. */
    private StandIn register() throws Exception {
        // Passing extra arguments keeps on from waiting for "Announced", which an unproven player
        // may never print.
        StandIn carol = players.home("Carol", "", UNPROVEN, "nope");
        // The password goes into both fields 0 and 1, so the two entries match.
        carol.type(Players.BACKUP + "\nwait 30\nlook\nclick 6\nwait 5\ntype 0 secret99x\ntype 1 secret99x\nclick 2\nwait 30\nlook");
        return carol;
    }

    @Test
    void aPlayerWithoutAMicrosoftAccountRegistersOnTheSiteAndLinksASecondMachine() throws Exception {
        players = new Players(dir);
        // output ends Carol's first session, so the laptop below is her only running client.
        String out = register().output();
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "You have no site account yet. Create one to"), out);
        assertTrue(Players.shows(looks[2], "Site account Carol created.") && Players.shows(looks[2], "Signed in to the site as Carol."), out);

        // A new folder means new settings and a new machine secret, under the same name and still
        // unproven.
        StandIn carol = players.on("laptop", "Carol", UNPROVEN, "nope");
        // A wrong password first: the refusal is drawn below the Sign in button, not on it.
        carol.type("key K\nwait 20\n" + Players.BACKUP + "\nwait 30\nlook\nclick 6\nwait 5\ntype 1 wrong99x\nclick 2\nwait 30\nlook\n"
                + "press ESCAPE\nwait 5\nclick 6\nwait 5\ntype 1 secret99x\nclick 2\nwait 30\nlook");
        out = carol.output();
        looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "The site already has an account named Carol:"), out);
        // Group 1 is the y of the Sign in button and group 2 the y of the refusal text; [\s\S]*
        // lets the match span lines.
        Matcher refusal = Pattern.compile("\"Sign in\" at \\d+,(\\d+)[\\s\\S]* text \\d+,(\\d+) The site refused: wrong password").matcher(looks[2]);
        // For example, a button at y 150 needs the refusal at y 170 or lower down.
        assertTrue(refusal.find() && Integer.parseInt(refusal.group(2)) >= Integer.parseInt(refusal.group(1)) + 20, looks[2]);
        assertTrue(Players.shows(looks[3], "Signed in as Carol.") && Players.shows(looks[3], "Signed in to the site as Carol."), out);
    }

    @Test
    void heartsOnTheSiteBringCapesIntoTheFolderAndADeletedOneLosesItsHeart() throws Exception {
        players = new Players(dir);
        Path blue = players.cape("blue", 0x1E1EC8);
        // The SHA-256 of the file's bytes is how the services and the site name this cape.
        String hash = CapeSyncHttp.sha256Hex(Files.readAllBytes(blue));
        StandIn bob = players.home("Bob", "");
        bob.type(Players.CAPES + "\nwait 5\ndrop " + blue);
        bob.await("[capesmod-sync-http] INFO capesmod - Uploaded custom cape " + hash);
        bob.output();

        // The site hearts and unhearts for Carol's site account, which knows her machine by its secret.
        StandIn carol = register();
        // Carol's client now runs on the Capes page, where the toasts below appear.
        carol.type(Players.CAPES + "\nwait 5");
        Properties settings = settings("Carol");
        // Left open so that the same prefix ends with "true}" to heart or "false}" to unheart.
        String heart = "{\"secret\": \"" + settings.getProperty("syncSecret") + "\", \"hash\": \"" + hash + "\", \"on\": ";
        // Taken once the site account holds Carol's machine, a moment after she registers.
        for (int i = 0; i < 60 && !web("favorites/set", heart + "true}").contains("\"ok\""); i++) Thread.sleep(500);
        // The heart shows up as a toast and as a PNG in her folder.
        carol.await("[toast] Hearts from the website | \"Untitled\" was added to your capes.");
        assertEquals(1, capesOn("Carol"));
        // Unhearting takes the file away again.
        web("favorites/set", heart + "false}");
        carol.await("[toast] Hearts from the website | \"Untitled\" was unhearted and taken out.");
        assertEquals(0, capesOn("Carol"));

        // Hearted again, and the loop then waits up to 60 × 500 ms, 30 s, for the file to arrive.
        web("favorites/set", heart + "true}");
        for (int i = 0; i < 60 && capesOn("Carol") == 0; i++) Thread.sleep(500);
        // The card's delete icon, as Carol deletes it here.
        carol.type("wait 10\nclick 29\nwait 40");
        // output ends the session, so the delete has had its whole wait before the folder is
        // counted.
        carol.output();
        assertEquals(0, capesOn("Carol"));
        // Deleting the card also cleared the site's favorites list for her secret.
        assertTrue(web("favorites/get", "{\"secret\": \"" + settings.getProperty("syncSecret") + "\"}").startsWith("{\"favorites\":[],"));
    }

    @Test
    void theWebsiteOpensSignedInAsThePlayer() throws Exception {
        players = new Players(dir);
        StandIn alice = players.home("Alice", "");
        // Two clicks each open the site: click 3 on the home screen, then click 1 on the backup
        // page.
        alice.type("wait 5\nclick 3\nwait 20\n" + Players.BACKUP + "\nwait 5\nclick 1\nwait 20");
        List<String> opened = alice.output().lines().filter(line -> line.startsWith("[open] https://localhost/web/login?token=")).toList();
        assertEquals(2, opened.size(), opened::toString);
        // From the backup page the site opens on the backup.
        assertTrue(opened.get(1).endsWith("&to=backup"), opened::toString);
        String link = opened.get(0);
        // The offset 6 skips the characters of "token=", and the token runs to the end of the
        // link.
        String token = link.substring(link.indexOf("token=") + 6);
        // A null body makes this a GET; the first use signs in as Alice.
        assertTrue(web("web/login?token=" + token, null).contains("\"name\":\"Alice\""));
        // The link works once.
        assertTrue(web("web/login?token=" + token, null).contains("\"error\":\"not found\""));
    }
}
