package me.zalvivo.capesmod.gui.classic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import me.zalvivo.capesmod.StandIn;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classic look's gallery, staff and donor screens, with the services and Alice as the gallery
 * owner (widget numbers as in {@link ClassicLookTest}). Staff screens are reached from the
 * Community tab (17): its Review button (26) opens the review queue, whose top row has the reports
 * (4), the log (5) and the blacklist (6).
 */
class ClassicLookMoreTest {
    @TempDir
    Path dir;

    private StandIn.Services services;
    private Path cape;

    @BeforeEach
    void start() throws IOException {
        services = StandIn.services(dir.resolve("services"), "Alice");
        cape = png("cape.png", 64, 32);
    }

    @AfterEach
    void stop() {
        services.stop();
    }

    /** A player's game folder with the classic look chosen and the services' address. */
    private Path classic(String name) throws IOException {
        Path settings = dir.resolve(name).resolve("config/capesmod/settings.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "guiStyle=classic\nsyncApiUrl=" + services.url() + "\n");
        return dir.resolve(name);
    }

    private Path png(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, 0xFF2E8B57);
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    /** What a client prints once the services answered its announce ("CUSTOM/" follows once its cape is uploaded). */
    private static final String ANNOUNCED = "[capesmod-sync-http] INFO capesmod - Announced ";

    /** A client that keeps running, with the classic screen open; with a cape, the test cape is imported and worn. */
    private StandIn player(String name, boolean withCape) throws IOException {
        StandIn player = StandIn.start(classic(name), name, services);
        player.type("join\nwait 20\nkey K\nwait 2" + (withCape ? "\nclick 16\ndrop " + cape : ""));
        return player;
    }

    /** Types the lines, then waits for a printed line starting with {@code awaited}. */
    private static void step(StandIn player, String lines, String awaited) throws Exception {
        player.type(lines);
        player.await(awaited);
    }

    /** From the classic screen to the review queue, once the gallery has named the moderators. */
    private static void review(StandIn alice) throws Exception {
        step(alice, "click 17", "[capesmod-gallery] INFO capesmod - Gallery:");
        alice.type("wait 2\nclick 26\nwait 30");
    }

    private static String look(String out, int n) {
        return out.split("\\[look\\] screen ")[n];
    }

    @Test
    void sharedCapeIsReviewedByTheOwnerAndItsAuthorHearsOfIt() throws Exception {
        StandIn bob = player("Bob", true);
        StandIn alice = player("Alice", false);
        bob.await(ANNOUNCED + "CUSTOM/");
        // The publish button of Bob's cape asks for a title.
        step(bob, "click 35\nwait 2\ntype 0 Green Flag\nclick 1", "[toast] Community gallery | Sent: it waits for review.");
        step(bob, "click 9\nwait 5\nlook\npress ESCAPE", "[look]   text 44,41 \"Green Flag\" is waiting for review");
        alice.await(ANNOUNCED);
        review(alice);
        alice.type("look\nclick 8\nwait 20\nclick 5\nwait 20\nlook");
        String out = alice.output();
        assertTrue(look(out, 1).contains("text 59,135 Green Flag") && look(out, 1).contains("by Bob"), out);
        assertTrue(look(out, 2).contains("Alice -> approved  Green Flag (Bob)"), out);
        // The decision reaches Bob (in chat, and his screen's notifications when it opens again).
        step(bob, "press ESCAPE\nwait 2\nkey K", "[chat] [Capes] \"Green Flag\" is in the gallery");
        bob.type("wait 2\nclick 9\nwait 5\nlook");
        out = bob.output();
        assertTrue(out.contains("\"Green Flag\" is in the gallery"), out);
    }

    @Test
    void galleryCapeIsSearchedWornAndRemovedByTheOwner() throws Exception {
        StandIn alice = player("Alice", true);
        alice.await(ANNOUNCED + "CUSTOM/");
        // The owner's own share goes straight into the gallery.
        step(alice, "click 35\nwait 2\ntype 0 Sea Banner\nclick 1", "[toast] Community gallery | It is already in the gallery.");
        step(alice, "click 17", "[capesmod-gallery] INFO capesmod - Gallery: 1 cape(s)");
        step(alice, "wait 2\ntype 24 sea\nwait 2\nlook\ntype 24 x\nwait 2\nlook\nkey BACKSPACE\nclick 34", "[toast] Now wearing | Sea Banner");
        step(alice, "click 36\nwait 2\nclick 0", "[capesmod-gallery] INFO capesmod - Gallery: 0 cape(s)");
        alice.type("wait 2\nlook");
        String out = alice.output();
        assertTrue(look(out, 1).contains("text 59,141 Sea Banner") && look(out, 1).contains("by Alice"), look(out, 1));
        assertTrue(look(out, 2).contains("No capes match your search."), look(out, 2));
        assertTrue(out.contains("[toast] Community gallery | Removed from the gallery."), out);
        assertTrue(look(out, 3).contains("The gallery is empty for now."), look(out, 3));
    }

    @Test
    void reportedCapeIsBlockedFromTheReportsScreen() throws Exception {
        StandIn alice = player("Alice", true);
        StandIn bob = player("Bob", false);
        alice.await(ANNOUNCED + "CUSTOM/");
        bob.await(ANNOUNCED);
        // Alice's row comes first in Bob's list: its report button asks to confirm; its lock
        // blocks her here.
        bob.type("click 8\nwait 20\nclick 4\nwait 2\nclick 0\nwait 40\nlook\nclick 5\nwait 2\nlook");
        String reported = bob.output();
        assertTrue(look(reported, 1).contains("Cape of alice reported. Thank you.") && look(reported, 1).contains("[reported]"), reported);
        assertTrue(look(reported, 2).contains("alice is blocked: you no longer see their cape.")
                && look(reported, 2).contains("[blocked]"), reported);
        review(alice);
        // Reports (4): Block (4) asks why; then the blocked capes (3), and Unblock (4) confirmed.
        alice.type("click 4\nwait 20\nlook\nclick 4\nwait 2\ntype 0 rude\nkey ENTER\nwait 20\nclick 3\nwait 20\nlook"
                + "\nclick 4\nwait 2\nclick 0\nwait 20\nlook");
        String out = alice.output();
        assertTrue(look(out, 1).contains("Reports (1)") && look(out, 1).contains("Reported by Bob"), out);
        assertTrue(look(out, 2).contains("Cape of alice blocked.") && look(out, 2).contains("Blocked capes (1)"), look(out, 2));
        assertTrue(look(out, 3).contains("No blocked capes."), look(out, 3));
    }

    @Test
    void blacklistBarsAPlayerWithAReasonAndLiftsTheBar() throws Exception {
        // Bob has played with the mod: the name has an account.
        StandIn bob = player("Bob", false);
        StandIn alice = player("Alice", false);
        bob.await(ANNOUNCED);
        bob.output();
        alice.await(ANNOUNCED);
        review(alice);
        // Bob is barred, then let back; the staff cannot be barred.
        alice.type("click 6\nwait 10\ntype 3 Bob\nclick 4\nwait 2\ntype 0 spam\nkey ENTER\nwait 40\nlook\nclick 5\nwait 2\nclick 0\nwait 40"
                + "\nlook\ntype 3 Alice\nclick 4\nwait 2\ntype 0 test\nkey ENTER\nwait 40\nlook");
        String out = alice.output();
        assertTrue(look(out, 1).contains("Bob is blacklisted.") && look(out, 1).contains("text 48,78 spam"), look(out, 1));
        assertTrue(look(out, 2).contains("Nobody is blacklisted."), look(out, 2));
        assertTrue(look(out, 3).contains("Staff members cannot be blacklisted."), look(out, 3));
    }

    /** Alice, the owner, makes herself a donor in the player list; the next announce tells her so. */
    private StandIn donor() throws Exception {
        StandIn alice = player("Alice", false);
        alice.await(ANNOUNCED);
        step(alice, "click 8\nwait 10\nclick 4\nwait 10\nlook\npress ESCAPE\nclick 34", "[chat] [Capes] Thank you for your donation!");
        return alice;
    }

    @Test
    void ownerMadeDonorInThePlayerListPicksTheCrownBadge() throws Exception {
        StandIn alice = donor();
        // Settings, its Donor tab, the badge button, then the crown (the owner's own badge).
        alice.type("click 11\nwait 2\nclick 3\nclick 4\nwait 5\nclick 4\npress ESCAPE\nwait 2\nlook");
        String out = alice.output();
        assertTrue(out.contains("Alice is now a donor."), out);
        assertTrue(out.contains("Button \"Badge: Crown\""), out);
        assertTrue(Files.readString(dir.resolve("Alice/config/capesmod/settings.properties")).contains("badge=crown"));
    }

    @Test
    void capeMakerMakesAndSavesACapeForADonor() throws Exception {
        Path picture = png("picture.png", 64, 64);
        StandIn alice = donor();
        // The Cape maker tab is live once the screen opens again as a donor's.
        step(alice, "press ESCAPE\nwait 2\nkey K\nwait 2\nclick 20\nwait 2\ndrop " + picture + "\nwait 5\nclick 11",
                "[capesmod-generator] INFO capesmod - Generated a cape");
        alice.type("wait 2\nclick 12\nwait 5\nlook");
        String out = alice.output();
        assertTrue(out.contains("[look] screen CapeGeneratorScreen \"Cape maker\""), out);
        assertTrue(out.contains("Saved and worn."), out);
    }
}
