package me.zalvivo.capesmod.gui.classic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import me.zalvivo.capesmod.StandIn;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classic look as a player walks it: K opens the classic CapesScreen, whose top row, tabs
 * and cards lead to every screen of gui/classic. In a 640x360 window the CapesScreen's widgets
 * are: 3 heart, 4 site, 6 changelog, 7 account, 8 players, 9 notifications, 11 settings,
 * 14-20 the tabs (OptiFine, Minecraft, Custom, Community, Store, Skin, Cape maker), 21-23 the
 * OptiFine row, 24-26 search, refresh and review, 27-31 the store sections, 32-33 mine and all
 * capes, then the cards' buttons from 34 (action, then its icon buttons).
 */
class ClassicLookTest {
    @TempDir
    Path dir;

    private StandIn.@Nullable Services services;

    @AfterEach
    void stopServices() {
        if (services != null) services.stop();
    }

    /** The services with Alice as the gallery owner. */
    private StandIn.Services services(String... more) throws IOException {
        services = StandIn.services(dir.resolve("services"), "Alice", more);
        return services;
    }

    /** A player's game folder with the classic look chosen (and pointed at the services, if any). */
    private Path classic(String name) throws IOException {
        Path settings = dir.resolve(name).resolve("config/capesmod/settings.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "guiStyle=classic\n" + (services == null ? "" : "syncApiUrl=" + services.url() + "\n"));
        return dir.resolve(name);
    }

    /** A client that runs the first lines, waits until it prints a line starting with {@code awaited}, then runs the rest. */
    private String client(Path game, String name, String first, String awaited, String rest, String... more) throws Exception {
        StandIn client = StandIn.start(game, name, services, more);
        client.type(first);
        client.await(awaited);
        client.type(rest);
        return client.output();
    }

    private static String settings(Path game) throws IOException {
        return Files.readString(game.resolve("config/capesmod/settings.properties"));
    }

    /** A plain PNG of one colour. */
    private Path png(String name, int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private static long customCapes(Path game) throws IOException {
        try (Stream<Path> files = Files.walk(game.resolve("config/capesmod/custom_capes"))) {
            return files.filter(p -> p.toString().endsWith(".png")).count();
        }
    }

    @Test
    void welcomeChoiceOfTheClassicLookIsWhatKOpensFromThenOn() throws Exception {
        Path game = dir.resolve("alice");
        // The classic card is the right one; Continue saves the choice.
        String out = StandIn.client(game, "Alice", null,
                "key K\nwait 2\nclick 400 200\nclick 0\nwait 2\npress ESCAPE\nwait 2\nkey K\nwait 2\nlook");
        assertTrue(out.contains("[look] screen CapesScreen \"Capes\""), out);
        assertTrue(out.contains("Button \"Cape maker\" at 537,32 inactive"), out);
        // The store tab wears its "new" badge.
        assertTrue(out.contains("text 428,28 NEW"), out);
        assertTrue(settings(game).contains("guiStyle=classic"));
    }

    @Test
    void changelogButtonShowsWhatIsNew() throws Exception {
        String out = StandIn.client(classic("alice"), "Alice", null, "key K\nwait 2\nclick 6\nwait 2\nlook");
        assertTrue(out.contains("[look] screen ChangelogScreen \"What's new\""), out);
        assertTrue(out.contains("Version 2.0.0"), out);
    }

    @Test
    void cornerButtonsOpenTheSiteSignedInAndTheDonationPageAndSwitchTheLanguage() throws Exception {
        services();
        Path game = classic("alice");
        // The site button (4), the heart (3) with its confirmation, then the language button (10).
        String out = client(game, "Alice", "key K\nwait 2\nclick 4", "[open] ", "wait 2\nclick 3\nwait 2\nclick 0\nwait 2\nclick 10\nwait 2");
        assertTrue(out.contains("[open] https://localhost/web/login?token="), out);
        assertTrue(out.contains("[clipboard] nick: Alice") && out.contains("[open] https://ko-fi.com/sampleauthor"), out);
        assertTrue(settings(game).contains("language=ENGLISH"), settings(game));
    }

    @Test
    void minecraftCapeChosenOwnOrPresetIsSavedAndAnnounced() throws Exception {
        services();
        Path game = classic("alice");
        String out = client(game, "Alice", "key K\nwait 2\nclick 15\nclick 34\nclick 33\nclick 35",
                "[capesmod-sync-http] INFO capesmod - Announced VANILLA_PRESET/migrator", "wait 1");
        assertTrue(out.contains("[toast] Now wearing | Your Minecraft cape"), out);
        assertTrue(out.contains("[toast] Now wearing | Migrator"), out);
        assertTrue(settings(game).contains("mode=VANILLA_PRESET") && settings(game).contains("vanillaPresetId=migrator"));
    }

    @Test
    void optifineTabReloadsTheCapeAndOpensItsPages() throws Exception {
        services();
        // Refresh, Banners (confirmed), then Change cape, whose page opens once the session is joined.
        String out = client(classic("alice"), "Alice", "join\nwait 20\nkey K\nwait 2\nclick 22\nclick 23\nclick 0\nwait 2\nclick 21",
                "[main] INFO capesmod - Opening OptiFine's cape page", "wait 2\nclick 0\nwait 2");
        assertTrue(out.contains("[toast] OptiFine cape | Reloading the cape of Alice."), out);
        assertTrue(out.contains("[open] https://optifine.net/banners"), out);
        assertTrue(out.contains("[open] https://optifine.net/capeChange?"), out);
    }

    @Test
    void customCapesAreImportedByDropReorderedAndDeleted() throws Exception {
        Path game = classic("alice");
        Path red = png("red.png", 64, 32, 0xFFC81E1E);
        Path blue = png("blue.png", 64, 32, 0xFF1E1EC8);
        // The import card's file dialog cannot open here, and says to drag the file in. The
        // right click on the first card's forward arrow swaps the two capes; the last click is the
        // first card's delete button.
        String out = StandIn.client(game, "Alice", null, "key K\nwait 2\nclick 16\nclick 34\nwait 10\ndrop " + red
                + "\nwait 10\ndrop " + blue + "\nwait 10\nlook\nrclick 149 195\nwait 2\nlook\nclick 36\nwait 2\nlook");
        assertTrue(out.contains("[toast] The file dialog could not open | You can also drag the file onto the game window."), out);
        String[] looks = out.split("\\[look\\] screen ");
        // The last one dropped is worn: the second card, then the first once moved ahead.
        assertTrue(looks[1].contains("Button \"Active\" at 188,318"), looks[1]);
        assertTrue(looks[2].contains("Button \"Active\" at 34,318"), looks[2]);
        assertTrue(looks[3].contains("Button \"Select\" at 34,318") && looks[3].contains("Button \"Import\" at 207,318"), looks[3]);
        assertEquals(1, customCapes(game));
        // The worn cape went with it.
        assertTrue(settings(game).contains("mode=AUTO"), settings(game));
    }

    @Test
    void storeWearsOwnedItemsAndSendsTheRestToTheStore() throws Exception {
        Path grants = Files.writeString(dir.resolve("grants.json"), "{\"owned\": {\"Alice\": [\"halo.gold\", \"pet.munchkin\"]},"
                + " \"packs\": [\"kitten\", \"wings\"], \"prices\": {\"halo.silver\": \"4.99\"}}");
        services("--grants", grants.toString());
        Path game = classic("alice");
        // Halos: gold (owned) is worn, silver is bought; then the pets, wings, ears and bandanas.
        String out = client(game, "Alice", "join", "[chat] [Capes] Thank you! These are yours", "key K\nwait 2\nclick 18\nwait 2"
                + "\nclick 34\nwait 2\nlook\nclick 36\nwait 2\nclick 0\nwait 2\nclick 30\nwait 2\nlook\nclick 31\nwait 2\nlook"
                + "\nclick 28\nwait 2\nlook\nclick 29\nwait 2\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(looks[1].contains("Button \"Active\" at 43,318") && looks[1].contains("Button \"Buy 4.99\" at 197,318"), looks[1]);
        assertTrue(out.contains("[open] https://www.modportal.example/store"), out);
        assertTrue(looks[2].contains("text 65,150 Munchkin") && looks[2].contains("Button \"Wear\" at 34,318"), looks[2]);
        assertTrue(looks[3].contains("Angel wings"), looks[3]);
        assertTrue(looks[4].contains("Bunny") && looks[5].contains("Gray"), looks[4] + looks[5]);
        assertTrue(settings(game).contains("wearHalo=halo.gold"), settings(game));
    }

    @Test
    void skinChangerAppliesADroppedSkinAndEquipsAnOwnedMinecraftCape() throws Exception {
        services("--grants", Files.writeString(dir.resolve("grants.json"),
                "{\"mojangCapes\": {\"Alice\": {\"Migrator\": \"" + "ab".repeat(32) + "\"}}}").toString());
        Path skin = png("skin.png", 64, 64, 0xFF785A3C);
        // Once applied, the skin joins the recent ones (a button more): then Mine (13) and Equip (14).
        String out = client(classic("alice"), "Alice", "key K\nwait 2\nclick 19\nwait 2\ndrop " + skin + "\nwait 5\nclick 7",
                "[capesmod-skin] INFO capesmod - Mojang answered a change", "wait 2\nlook\nclick 13\nwait 40\nclick 14\nwait 40\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(looks[1].contains("text 24,40 skin.png") && looks[1].contains("Skin changed."), looks[1]);
        assertTrue(looks[2].contains("text 415,52 Migrator") && looks[2].contains("Cape equipped."), looks[2]);
    }

    @Test
    void accountScreenBacksUpDeletesTheBackupAndRefusesAFileThatIsNone() throws Exception {
        services();
        Path notes = Files.writeString(dir.resolve("notes.json"), "{\"notes\": true}");
        // Back up now (2), Delete backup (5) confirmed, then a dropped file.
        String out = StandIn.client(classic("alice"), "Alice", services, "key K\nwait 2\nclick 7\nwait 2\nclick 2\nwait 30\nlook"
                + "\nclick 5\nwait 2\nclick 0\nwait 30\ndrop " + notes + "\nwait 10\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(looks[1].contains("Backup linked to this account") && looks[1].contains("Backup: 0 capes, saved just now."), looks[1]);
        assertTrue(looks[2].contains("No backup saved yet.") && looks[2].contains("That file is not a backup."), looks[2]);
    }

    @Test
    void siteAccountIsCreatedForAPlayerWhoCannotProveAMicrosoftAccount() throws Exception {
        services();
        // The account screen offers a site account once the site has answered; a second password
        // that differs is refused before anything is sent.
        String out = StandIn.client(classic("carol"), "Carol", services, "key K\nwait 2\nclick 7\nwait 30\nclick 6\nwait 2"
                + "\ntype 0 secret123\ntype 1 secret124\nclick 2\nwait 2\nlook\nclick 1\nkey BACKSPACE\ntype 1 3\nclick 2\nwait 30\nlook",
                "--accessToken", "none");
        assertTrue(out.contains("[look] screen SpAccountScreen \"Create a site account\"")
                && out.contains("The two passwords are not the same."), out);
        assertTrue(out.contains("Site account Carol created.") && out.contains("Signed in to the site as Carol."), out);
    }

    @Test
    void privacyListLetsANamedPlayerSeeTheCape() throws Exception {
        Path game = classic("alice");
        // Settings, its privacy button, the "who" switch, then Bob added to the list.
        String out = StandIn.client(game, "Alice", null,
                "key K\nwait 2\nclick 11\nwait 2\nclick 4\nwait 2\nclick 1\ntype 2 Bob\nclick 3\nwait 2\nlook");
        assertTrue(out.contains("Button \"Cape visible to: only your list\""), out);
        assertTrue(out.contains("Bob can see your cape."), out);
        assertTrue(settings(game).contains("privacy=LIST") && settings(game).contains("allowedViewers=bob"), settings(game));
    }

    @Test
    void settingsOtherTabSwitchesBackToTheNewLook() throws Exception {
        // The Other tab comes with the pets' pack.
        services("--grants", Files.writeString(dir.resolve("grants.json"), "{\"packs\": [\"kitten\"]}").toString());
        Path game = classic("alice");
        String out = client(game, "Alice", "join", "[capesmod-sync-http] INFO capesmod - Announced",
                "key K\nwait 2\nclick 11\nwait 2\nclick 2\nwait 2\nlook\nclick 11\nwait 2\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(looks[1].contains("Button \"Look: Classic\" at 180,262"), looks[1]);
        // The new look's settings, in the frame with its rail.
        assertTrue(looks[2].startsWith("CapesSettingsScreen") && looks[2].contains("Wardrobe"), looks[2]);
        assertTrue(settings(game).contains("guiStyle=new"));
    }

    @Test
    void settingsOtherTabIsThereWithoutThePetsPack() throws Exception {
        // Without the pack the tab holds the hats, the theme and the look switch, the fourth row.
        Path game = classic("alice");
        StandIn.client(game, "Alice", null, "key K\nwait 2\nclick 11\nwait 2\nclick 2\nwait 2\nclick 6\nwait 2");
        assertTrue(settings(game).contains("guiStyle=new"), settings(game));
    }

    @Test
    void classicScreensTurnAwayWhatTheyCannotTake() throws Exception {
        Path game = classic("alice");
        Path notACape = Files.writeString(dir.resolve("notes.png"), "not a picture");
        // A dropped ".png" that is no PNG makes no cape; the privacy list takes no own name.
        String out = StandIn.client(game, "Alice", null, "key K\nwait 2\nclick 16\ndrop " + notACape
                + "\nwait 10\nlook\nclick 11\nwait 2\nclick 4\nwait 2\ntype 2 alice\nclick 3\nwait 2\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(looks[1].contains("Button \"Import\" at 53,318") && !looks[1].contains("Custom cape 1"), looks[1]);
        assertTrue(looks[2].contains("You always see your own cape.") && looks[2].contains("Your list is empty."), looks[2]);
        assertEquals(0, customCapes(game));
    }
}
