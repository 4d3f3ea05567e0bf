/*
 * Starts clients through CommunityTest's Players, and in one test a game server from
 * StandIn.server, then checks chat, toasts, looks, logs and files written under each machine's
 * folder. Some tests write grants.json first and pass it with --grants, or pass a textures folder
 * with --textures, so the services start with donations, chat-key settings, Mojang capes or linked
 * skins already in place. png and skin build single-colour images in memory or on disk for the
 * skin and cape tests. stop closes players, and the game server too when a test started one.
 */
package me.zalvivo.capesmod.sync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import me.zalvivo.capesmod.StandIn;
import me.zalvivo.capesmod.sync.CommunityTest.Players;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the stand-in services keep, as the mod's own requests leave it and read it back (a backup
 * saved and got again: AccountTest), and the services behind the identity, the skin changer and
 * the donor claim.
 */
class ServicesTest {
    /**
     * One folder per test for the services, every machine folder and the files the tests write.
     */
    @TempDir
    Path dir;
    private Players players;
    /**
     * Only the snapshot test starts a game server; in the other tests it stays null.
     */
    private StandIn server;

    @AfterEach
    void stop() {
        // Closing players stops all of its clients before the services.
        players.close();
        // The null check covers the tests that never start a server.
        if (server != null) server.stop();
    }

    @Test
    void twoPlayersMeetInTheSnapshotAndACapeUploadedByOneIsDrawnOnTheOtherByItsHash() throws Exception {
        players = new Players(dir);
        // The server gets its own folder beside the machines' folders.
        server = StandIn.server(dir.resolve("server"));
        Path blue = players.cape("blue", 0x1E1EC8);
        String hash = CapeSyncHttp.sha256Hex(Files.readAllBytes(blue));
        StandIn bob = players.home("Bob", "");
        // Bob drops the cape, leaves the mod screen and joins the game server, so Alice can meet
        // him there.
        bob.type(Players.CAPES + "\nwait 5\ndrop " + blue + "\nwait 5\npress ESCAPE\njoin " + server.address());
        bob.await("[capesmod-sync-http] INFO capesmod - Uploaded custom cape " + hash);

        // play leaves Alice in the game without opening the mod screen, ready to type join.
        StandIn alice = players.play("Alice");
        alice.type("join " + server.address() + "\nwait 60\n/capesync\nwait 40\nkey F5\nwait 5\nlook");
        // Both clients joined, so the sync reports two players.
        alice.await("[chat] Capes synced: 2 players.");
        String out = alice.output();
        bob.output();
        // If Bob is never drawn, indexOf gives -1 and substring throws, so the test fails here.
        String seen = out.substring(out.indexOf("[look]   player Bob"));
        assertTrue(seen.contains("[look]     cape capesmod:"), out);
        // The log on Alice's own disk ties Bob's cape to the hash Bob uploaded.
        assertTrue(Files.readString(dir.resolve("Alice/config/capesmod/capesmod.log")).contains("Cape of Bob: shared cape " + hash), out);
    }

    @Test
    void aSharedCapeGoesPendingThenApprovedByTheOwnerIntoTheGalleryAndTheAuthorHearsIt() throws Exception {
        players = new Players(dir);
        StandIn bob = players.home("Bob", "");
        // Bob is not the gallery's owner, so sharing sends the cape for review instead of straight
        // into the gallery.
        bob.type(Players.CAPES + "\nwait 5\ndrop " + players.cape("red", 0xC81E1E) + "\nwait 30\nclick 28\nwait 2\ntype 0 Red sky\nclick 1");
        bob.await("[toast] Community gallery | Sent: it waits for review.");
        bob.type(Players.NOTICES + "\nwait 5\nlook");
        String out = bob.output();
        // The notices page lists the pending share under its title.
        assertTrue(Players.shows(out, "\"Red sky\" is waiting for review"), out);

        // On the staff page, once the review is clicked the queue is expected to be empty.
        out = players.session("Alice", Players.STAFF + "\nwait 5\nclick 0\nwait 30\nlook\nclick 7\nwait 30\nlook");
        assertTrue(Players.shows(out, "Red sky") && Players.shows(out, "by Bob"), out);
        assertTrue(Players.shows(out, "Nothing waiting for review."), out);

        // A new session, so the news of the approval arrives as Bob opens Capes.
        bob = players.home("Bob", "");
        bob.type(Players.CAPES);
        bob.await("[toast] Community gallery | There is news about the capes you shared.");
        bob.type(Players.NOTICES + "\nwait 5\nlook\n" + Players.CAPES + "\nwait 5\nclick 13\nwait 30\nlook");
        out = bob.output();
        // looks[1] is the notices page and looks[2] the gallery after click 13.
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "\"Red sky\" is in the gallery"), out);
        assertTrue(Players.shows(looks[2], "Red sky") && Players.shows(looks[2], "by Bob"), out);
        // Bob's client keeps its shares in submissions.json, now with the approved state.
        String file = Files.readString(dir.resolve("Bob/config/capesmod/submissions.json"));
        assertTrue(file.contains("\"title\":\"Red sky\"") && file.contains("\"state\":\"approved\""), file);
    }

    @Test
    void aNameResolvesThroughTheProfileLookupOnceItsPlayerSignedIn() throws Exception {
        players = new Players(dir);
        StandIn alice = players.play("Alice");
        alice.type("/capesmod moderator add Bob");
        // Bob has never started a client yet, so the services know no account for him.
        alice.await("[chat] The service refused: that player has no account with the mod");
        alice.output();
        // A one-second session is enough for Bob's client to sign in and become known.
        players.session("Bob", "wait 1");
        // A fresh Alice session, because output ended the previous one.
        alice = players.play("Alice");
        alice.type("/capesmod moderator add Bob");
        alice.await("[chat] Bob is now a moderator.");
        alice.output();
    }

    @Test
    void theProofIsAttachedAndWithoutAChatCertificateTheNotaryVouches() throws Exception {
        // Only Dave is listed, with false, so the services issue him no chat certificate; Alice
        // keeps the default.
        Files.writeString(dir.resolve("grants.json"), "{\"chatKeys\": {\"Dave\": false}}");
        players = new Players(dir, "--grants", dir.resolve("grants.json").toString());
        StandIn alice = players.play("Alice");
        alice.type("wait 20");
        String out = alice.output();
        // Alice proves her name without a notary, and nothing in her output mentions one.
        assertTrue(out.contains("[capesmod-sync-http] INFO capesmod - Announced NONE/ as 'Alice' - name proved to be ours"), out);
        assertFalse(out.contains("notary"), out);

        StandIn dave = players.play("Dave");
        dave.type("wait 20");
        out = dave.output();
        // For Dave, the missing certificate is warned about, and the notary's vouching still
        // proves his name.
        assertTrue(out.contains("[capesmod-sync-http] WARN capesmod - Mojang vouched for this account's name but issued it no chat certificate"), out);
        assertTrue(out.contains("[capesmod-sync-http] INFO capesmod - The notary vouched for this account"), out);
        assertTrue(out.contains("[capesmod-sync-http] INFO capesmod - Announced NONE/ as 'Dave' - name proved to be ours"), out);
    }

    @Test
    void aNameHeldWithoutProofIsTakenBackByTheAccountThatProvesIt() throws Exception {
        players = new Players(dir);
        // An unproven client on another machine claims Erin's name, and holds it only by its
        // secret.
        StandIn other = players.on("elsewhere", "Erin", "--accessToken", "nope");
        other.type("wait 20");
        assertTrue(other.output().contains("as 'Erin' - name held by secret alone (this account cannot prove itself)"));
        // The real Erin proves the account and takes the name.
        StandIn erin = players.play("Erin");
        erin.type("wait 20");
        assertTrue(erin.output().contains("[capesmod-sync-http] INFO capesmod - Announced NONE/ as 'Erin' - name proved to be ours"));
        // The same folder again, so its settings already exist and on does not wait for an
        // announcement.
        other = players.on("elsewhere", "Erin", "--accessToken", "nope");
        other.type("join");
        // At the join the unproven client hears that the name is taken.
        other.await("[toast] Your cape is not shared | Another client claimed this name first.");
        other.output();
    }

    @Test
    void aDonationRecordedUnderAPlayersNameIsClaimedByTheirClient() throws Exception {
        // A donation waits under Bob's name before any client has started.
        Files.writeString(dir.resolve("grants.json"), "{\"donations\": [{\"name\": \"Bob\", \"amount\": \"5.49\", \"from\": \"paypal\"}]}");
        players = new Players(dir, "--grants", dir.resolve("grants.json").toString());
        StandIn bob = players.play("Bob");
        // Bob's client claims it on start and stores donor=true in its settings.
        bob.await("[main] INFO capesmod - A donation was waiting for this account: donor from now on");
        bob.output();
        assertTrue(Files.readString(dir.resolve("Bob/config/capesmod/settings.properties")).contains("donor=true"));
        StandIn alice = players.play("Alice");
        // The info reply's "Service:" line comes after the donations reply, so waiting for it
        // means both have printed.
        alice.type("/capesmod donations\n/capesmod info bob");
        alice.await("[chat]   Service:");
        String out = alice.output();
        // The donations command prints, as shown, that nothing is pending, since Bob's client
        // already claimed the donation.
        assertTrue(out.contains("[chat] nessuna donazione in attesa") && out.contains("[chat]   Donor: yes"), out);
    }

    /** A PNG of one colour. */
    private static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The alpha byte is forced to 0xFF, so every pixel is opaque, whatever rgb holds.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, 0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A skin of one colour, {@code name}.png in the folder given. */
    private static Path skin(Path folder, String name, int rgb) throws Exception {
        // createDirectories returns the folder, so the skin is written inside it, replacing any
        // earlier file of that name.
        return Files.write(Files.createDirectories(folder).resolve(name + ".png"), png(64, 64, rgb));
    }

    @Test
    void aSkinFromAFileALinkOrTheRecentListIsWhatTheProfileReportsUntilItIsReset() throws Exception {
        Path textures = dir.resolve("textures");
        // The linked skin sits in the textures folder that the link below points to by name.
        skin(textures, "linked", 0xA01EA0);
        players = new Players(dir, "--textures", textures.toString());
        Path file = skin(dir, "skin", 0x1EA03C);
        // Slim arms: the right arm's two outer columns are left clear, and the arm choice reads them.
        BufferedImage slim = ImageIO.read(file.toFile());
        // Columns 54 and 55, rows 20 to 31, are set to 0, which makes them fully transparent.
        for (int y = 20; y < 32; y++) for (int x = 54; x < 56; x++) slim.setRGB(x, y, 0);
        ImageIO.write(slim, "png", file.toFile());
        // From a file with slim arms, then from a link, then the file again from the recent list (the second there).
        String out = players.session("Alice", Players.SKIN + "\nwait 20\ndrop " + file + "\nwait 10\nclick 7\nwait 40\nlook\n"
                + "type 3 http://textures.minecraft.net/texture/linked\nclick 4\nwait 30\nlook\nclick 7\nwait 40\nclick 10\nwait 5\nlook\nclick 7\nwait 40");
        // looks[1] follows the file upload, looks[2] the link and looks[3] the recent list.
        String[] looks = out.split("\\[look\\] screen ");
        // Hashed after the edit, so it names the slim version that was uploaded.
        String hash = CapeSyncHttp.sha256Hex(Files.readAllBytes(file));
        // The mod's own head reads the new skin at once.
        assertTrue(Players.shows(looks[1], "Skin changed.") && looks[1].contains("Button \"Slim\" at 384,142 inactive")
                && looks[1].contains("minecraft:skins/" + hash), out);
        assertTrue(Players.shows(looks[2], "Skin from the link") && Players.shows(looks[2], "Ready: press Apply to"), out);
        assertTrue(Players.shows(looks[3], "Recent skin"), out);

        // The texture the game draws for her skin while the uploaded file is in force.
        String drawn = "model entity_cutout[minecraft:skins/" + hash + "]";
        // A new session joins, draws her, then resets the skin from the skin page with clicks 8
        // and 0.
        out = players.session("Alice", "press ESCAPE\njoin\nwait 40\nkey F5\nwait 5\nlook\nkey K\nwait 2\n" + Players.SKIN
                + "\nwait 20\nclick 8\nwait 2\nclick 0\nwait 40\nlook");
        assertTrue(out.contains(drawn), out);
        assertTrue(Players.shows(out, "Your skin is back to the"), out);
        // The game reads its own skin once a session, as the game does.
        out = players.session("Alice", "press ESCAPE\njoin\nwait 40\nkey F5\nwait 5\nlook");
        // After the reset, the next session's join draws the game's default player texture and no
        // longer the uploaded one.
        assertTrue(out.contains("[look]     model entity_cutout[minecraft:textures/entity/player/") && !out.contains(drawn), out);
    }

    @Test
    void ownedMinecraftCapesAreEquippedTakenOffAndShownOnTheSite() throws Exception {
        // A Minecraft cape on the texture server, under its hash.
        Path textures = Files.createDirectories(dir.resolve("textures"));
        // The cape's hash is also its file name, so the texture server can serve it by hash.
        byte[] cape = png(64, 32, 0xC8A01E);
        String hash = CapeSyncHttp.sha256Hex(cape);
        Files.write(textures.resolve(hash + ".png"), cape);
        // Grants Alice one Mojang cape, named migrator, under that hash.
        Files.writeString(dir.resolve("grants.json"), "{\"mojangCapes\": {\"Alice\": {\"migrator\": \"" + hash + "\"}}}");
        players = new Players(dir, "--textures", textures.toString(), "--grants", dir.resolve("grants.json").toString());
        // The skin page, then click 12, which leads to her owned Mojang capes.
        String mine = Players.SKIN + "\nwait 40\nclick 12\nwait 40\n";
        // In the world, equipped, then chosen as her cape in the mod (Capes, Minecraft, Select): drawn
        // at once, where the game still has the cape it read at the join.
        String world = "press ESCAPE\njoin\nwait 40\nkey F5\nwait 5\nlook\nkey K\nwait 2\n";
        // Equipped with clicks 13 and 15, then chosen in the mod through Capes, click 11 and click
        // 27.
        String out = players.session("Alice", world + mine + "look\nclick 13\nwait 40\nclick 15\nwait 40\nlook\n" + Players.CAPES
                + "\nwait 5\nclick 11\nwait 5\nclick 27\nwait 5\npress ESCAPE\nwait 20\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "migrator"), out);
        assertTrue(looks[2].contains("Button \"Equip\" at 468,265 inactive") && looks[2].contains(" Your capes are shown on"), out);
        // Chosen in the mod, the cape is drawn from the mod's own texture under the same hash.
        assertTrue(out.contains("[look]     cape capesmod:mojang/" + hash), out);

        // The next join draws the game's; taken off, it is gone from her at the join after.
        out = players.session("Alice", world + mine + "click 14\nwait 40\nlook\npress ESCAPE\npress ESCAPE\nleave\njoin\nwait 40\nlook");
        // Split on world looks: looks[1] is the first look after the join, looks[2] the one after
        // the rejoin.
        looks = out.split("\\[look\\] world");
        // At this join the game's own cape texture is drawn; after taking it off and rejoining, no
        // cape is drawn at all.
        assertTrue(looks[1].contains("[look]     cape minecraft:capes/" + hash) && looks[1].contains("Button \"Take off\" at 468,289 inactive")
                && looks[2].contains("camera THIRD_PERSON_BACK") && !looks[2].contains("[look]     cape "), out);
    }
}
