package me.zalvivo.capesmod.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zalvivo.capesmod.StandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pets that follow players, and the games the players nearby see through the pet room. */
class PetRoomTest {
    private static final String PET = "world geometry entity_cutout[capesmod:pets/pet_munchkin_0]";
    private static final String BALL = "world geometry entity_cutout[capesmod:pets/pet_ball_0]";

    @TempDir
    Path dir;

    private StandIn server;
    private StandIn.Services services;

    /** The services, with Alice owning a kitten, and her settings wearing it. */
    @BeforeEach
    void start() throws Exception {
        Path grants = Files.writeString(dir.resolve("grants.json"), "{\"owned\": {\"Alice\": [\"pet.munchkin\"]}, \"packs\": [\"kitten\"]}");
        services = StandIn.services(dir.resolve("services"), "Alice", "--grants", grants.toString());
        Path file = dir.resolve("Alice/config/capesmod/settings.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "syncApiUrl=" + services.url() + "\nguiStyle=new\nwearPet=pet.munchkin\n");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        services.stop();
    }

    /** Where the kitten was drawn in each look, from the camera: x, y, z and its vertex count. */
    static List<double[]> pets(String out) {
        List<double[]> at = new ArrayList<>();
        Matcher m = Pattern.compile(Pattern.quote(PET) + " vertices=(\\d+) at (\\S+),(\\S+),(\\S+)").matcher(out);
        while (m.find()) {
            at.add(new double[] {Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)),
                    Integer.parseInt(m.group(1))});
        }
        return at;
    }

    /** "face YAW PITCH" toward the middle of the kitten a look drew last, then a right click. */
    static String clickPet(String look) {
        double[] pet = pets(look).getLast();
        double yaw = Math.toDegrees(Math.atan2(-pet[0], pet[2]));
        double pitch = Math.toDegrees(Math.atan2(-(pet[1] + 0.35), Math.hypot(pet[0], pet[2])));
        return String.format(Locale.ROOT, "face %.1f %.1f\nuse", yaw, pitch);
    }

    /** A client of the game server, joined; Alice with her kitten, others without. */
    private StandIn join(String name) throws Exception {
        if (server == null) server = StandIn.server(dir.resolve("server"));
        StandIn client = StandIn.start(dir.resolve(name), name, services);
        client.type("join " + server.address());
        client.await("[capesmod-sync-http] INFO capesmod - Announced");
        return client;
    }

    @Test
    void petFollowsItsOwnerThenSitsAndSleeps() throws Exception {
        // A short step away: the idle kitten follows. After five still seconds it sits, and sitting
        // it lets her go a little further before it gets up; half a minute on, it sleeps (eyes shut).
        String out = StandIn.client(dir.resolve("Alice"), "Alice", services,
                "join\nwait 40\nlook\nmove 0.5 64 2.5\nwait 40\nlook\nwait 110\nmove 0.5 64 4.5\nwait 40\nlook\nwait 500\nlook");

        List<double[]> pets = pets(out);
        assertEquals(4, pets.size(), out);
        assertTrue(Math.hypot(pets.get(1)[0], pets.get(1)[2]) < 1.8, out);
        double left = Math.hypot(pets.get(2)[0], pets.get(2)[2]);
        assertTrue(left > 3 && left < 4, out);
        assertTrue(pets.get(3)[3] > pets.get(2)[3], out);
    }

    @Test
    void aBallGameStartedOnOneClientStartsOnTheOtherWhoSeesThePetFloatBesideItsFlyingOwner() throws Exception {
        StandIn bob = join("Bob");
        StandIn alice = join("Alice");
        // Bob learns of her kitten and starts asking the room about it.
        bob.type("/capesync");
        bob.await("[chat] Capes synced");
        bob.type("wait 20\nlook");
        bob.await("[look]   " + PET);
        alice.type("wait 20\nlook");
        alice.type(clickPet(alice.await("[look]   " + PET)) + "\nwait 5\nlook");
        alice.await("[look]   " + BALL);
        bob.type("wait 20\nlook");
        bob.await("[look]   " + BALL);
        // Up in the air she goes, and her kitten with her, by her shoulder.
        alice.type("move 0.5 70 0.5");
        bob.type("wait 40\nlook");
        String seen = bob.output();
        alice.output();

        double[] floating = pets(seen).getLast();
        assertTrue(floating[1] > 5, seen);
    }

    @Test
    void aPetThatPlayedElsewhereRestsForSomeoneWhoComesLater() throws Exception {
        StandIn alice = join("Alice");
        alice.type("wait 20\nlook");
        alice.type(clickPet(alice.await("[look]   " + PET)) + "\nwait 5\nlook");
        alice.await("[look]   " + BALL);
        StandIn bob = join("Bob");
        // His first question to the room hears how long her kitten still rests.
        bob.type("/capesync");
        bob.await("[chat] Capes synced");
        bob.type("wait 20\nlook");
        bob.type(clickPet(bob.await("[look]   " + PET)) + "\nwait 2\nlook");
        bob.await("[look]   world geometry entity_cutout[capesmod:textures/pet_timer.png]");
        String out = bob.output();
        alice.output();

        assertFalse(out.contains(BALL), out);
    }

    @Test
    void aPetNamedInTheStoreIsShownAtHomeAndRidesTheHeadWhenAsked() throws Exception {
        StandIn alice = StandIn.start(dir.resolve("Alice"), "Alice", services);
        alice.type("join");
        alice.await("[capesmod-sync-http] INFO capesmod - Announced");
        // Store, its Pets shelf, the owned kitten's name tag; then Home; then Settings, Other, pet on my head.
        alice.type("key K\nwait 2\nclick 40 156\nwait 4\nclick 20\nwait 4\nclick 26\nwait 2\ntype 0 Whiskers\nclick 1\nwait 2"
                + "\nclick 40 54\nwait 2\nlook\nclick 40 258\nwait 2\nclick 2\nwait 2\nclick 6\nwait 2\npress ESCAPE\nwait 2"
                + "\npress ESCAPE\nwait 2\npress ESCAPE\nwait 2\npress ESCAPE\nwait 2\nkey F5\nwait 5\nlook");
        String out = alice.output();

        assertTrue(out.contains("[look] screen HomeScreen") && out.contains(" Whiskers\n"), out);
        assertTrue(Files.readString(dir.resolve("Alice/config/capesmod/settings.properties")).contains("Whiskers"));
        String world = out.substring(out.lastIndexOf("[look] world"));
        // On her head: about 0.4 above the camera, which is at her eyes (her feet are 1.62 below).
        Matcher head = Pattern.compile("\\[look\\]     geometry entity_cutout\\[capesmod:pets/pet_munchkin_0\\] vertices=\\d+ at \\S+?,(\\S+?),").matcher(world);
        assertTrue(head.find() && Double.parseDouble(head.group(1)) > 0.3, out);
        assertFalse(world.contains(PET), out);
    }
}
