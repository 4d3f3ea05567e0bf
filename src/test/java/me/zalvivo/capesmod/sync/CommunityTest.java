package me.zalvivo.capesmod.sync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import me.zalvivo.capesmod.StandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The community, in the framed look, with two players on the stand-in services: Alice owns the
 * gallery, Bob shares capes and reports them.
 */
class CommunityTest {
    @TempDir
    Path dir;
    private Players players;

    @AfterEach
    void stop() {
        players.close();
    }

    /** Players on one run of the stand-in services, each in a game folder of its own under the run's folder. */
    static final class Players implements AutoCloseable {
        /** The framed look's rail: where its places are drawn. */
        static final String CAPES = "click 40 73", SKIN = "click 40 105", PLAYERS = "click 40 190", NOTICES = "click 40 207",
                BACKUP = "click 40 241", STAFF = "click 40 292";
        final Path dir;
        final StandIn.Services services;
        private final List<StandIn> clients = new ArrayList<>();

        Players(Path dir, String... more) throws Exception {
            this.dir = dir;
            this.services = StandIn.services(dir, "Alice", more);
        }

        /**
         * A player started in the framed look, once its first snapshot came and, on a first start
         * (its settings are new, so it announces), once it announced.
         */
        StandIn play(String name, String... more) throws Exception {
            return on(name, name, more);
        }

        /** The same on a machine of the player's own (its game folder and its machine secret). */
        StandIn on(String machine, String name, String... more) throws Exception {
            Path settings = dir.resolve(machine).resolve("config/capesmod/settings.properties");
            boolean first = !Files.exists(settings);
            if (first) {
                Files.createDirectories(settings.getParent());
                Files.writeString(settings, "syncApiUrl=" + services.url() + "\nguiStyle=new\n");
            }
            StandIn client = StandIn.start(dir.resolve(machine), name, services, more);
            clients.add(client);
            client.await("[capesmod-sync-http] INFO capesmod - Snapshot");
            // A player who cannot prove the account (other arguments) may be refused a name another machine holds.
            if (first && more.length == 0) client.await("[capesmod-sync-http] INFO capesmod - Announced");
            return client;
        }

        /** A player on the mod's home screen (after the lines given), once the gallery and its staff are known. */
        StandIn home(String name, String before, String... more) throws Exception {
            StandIn client = on(name, name, more);
            client.type(before + "key K");
            client.await("[capesmod-gallery] INFO capesmod - Gallery:");
            return client;
        }

        /** A player's whole session from the home screen: the lines typed, then everything printed once it quit. */
        String session(String name, String script) throws Exception {
            StandIn client = home(name, "");
            client.type(script);
            return client.output();
        }

        /** A cape PNG of one colour, 64x32, in the run's folder. */
        Path cape(String name, int rgb) throws Exception {
            BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF000000 | rgb);
            Path file = dir.resolve(name + ".png");
            ImageIO.write(image, "png", file.toFile());
            return file;
        }

        /** Whether a {@code look} printed this text on the screen. */
        static boolean shows(String out, String text) {
            return Pattern.compile("(?m)^\\[look\\]   text \\d+,\\d+ " + Pattern.quote(text) + "$").matcher(out).find();
        }

        @Override
        public void close() {
            clients.forEach(StandIn::stop);
            services.stop();
        }
    }

    @Test
    void theGalleryIsBrowsedSearchedWornAndSavedAndTheOwnerRemovesACape() throws Exception {
        players = new Players(dir);
        // The owner's own share needs nobody's approval: Capes, the card's share icon, a title.
        StandIn alice = players.home("Alice", "");
        alice.type(Players.CAPES + "\nwait 5\ndrop " + players.cape("red", 0xC81E1E) + "\nwait 30\nclick 28\nwait 2\ntype 0 Red sky\nclick 1");
        alice.await("[toast] Community gallery | It is already in the gallery.");
        alice.output();

        String community = Players.CAPES + "\nwait 5\nclick 13\nwait 30\n";
        String out = players.session("Bob", community + "look\ntype 17 zzz\nwait 2\nlook\npress BACKSPACE\npress BACKSPACE\npress BACKSPACE\n"
                + "wait 2\nclick 27\nwait 20\nclick 28\nwait 20");
        assertTrue(Players.shows(out, "Red sky") && Players.shows(out, "by Alice"), out);
        assertTrue(Players.shows(out, "No capes match your search."), out);
        assertTrue(out.contains("[toast] Now wearing | Red sky") && out.contains("[toast] Community gallery | Saved to your capes."), out);
        assertTrue(Files.readString(dir.resolve("Bob/config/capesmod/settings.properties")).contains("mode=CUSTOM"));

        StandIn owner = players.home("Alice", "join\nwait 10\n");
        owner.type(community + "click 29\nwait 2\nclick 0\nwait 30\nlook");
        out = owner.output();
        assertTrue(out.contains("[toast] Community gallery | Removed from the gallery."), out);
        assertFalse(Players.shows(out.substring(out.lastIndexOf("[look] screen")), "Red sky"), out);
    }

    /** Alice wears a custom cape of her own: one that can be reported. */
    static void aliceWearsACape(Players players) throws Exception {
        StandIn alice = players.home("Alice", "");
        alice.type(Players.CAPES + "\nwait 5\ndrop " + players.cape("red", 0xC81E1E) + "\nwait 30");
        alice.await("[capesmod-sync-http] INFO capesmod - Announced CUSTOM/");
        alice.output();
    }

    @Test
    void thePlayerListIsSearchedReportsAreSentAndWithdrawnAndTheOwnerMarksADonor() throws Exception {
        players = new Players(dir);
        aliceWearsACape(players);
        String out = players.session("Bob", Players.PLAYERS + "\nwait 30\nlook\ntype 1 ali\nwait 5\nlook\nclick 2\nwait 2\nclick 0\nwait 30\nlook"
                + "\nclick 2\nwait 30\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "alice") && Players.shows(looks[1], "bob"), out);
        assertTrue(Players.shows(looks[2], "alice") && !Players.shows(looks[2], "bob"), out);
        assertTrue(Players.shows(looks[3], "[reported]") && Players.shows(looks[3], "Cape of alice reported. Thank you."), out);
        assertTrue(!Players.shows(looks[4], "[reported]") && Players.shows(looks[4], "Report on alice withdrawn."), out);

        // The owner's rows carry a heart first: Bob's is widget 5.
        out = players.session("Alice", Players.PLAYERS + "\nwait 30\nclick 5\nwait 30\nlook\npress ESCAPE\n/capesync\nwait 40\n/capesmod info bob\nwait 20");
        assertTrue(Players.shows(out, "bob is now a donor."), out);
        assertTrue(out.contains("[chat]   Donor: yes"), out);
    }
}
