/*
 * Drives whole game clients through scripts with StandIn and checks the framed interface by their
 * printed output, the settings and log files they leave, and the sync service's snapshot. One
 * service, started once, serves an OptiFine folder holding Olga's picture and a grants file of
 * owned items, gifts, packs and prices; tests without a service pass null. Each test has its own
 * temporary folder, and game writes each player's settings with guiStyle=new and, when given, the
 * service's URL. In scripts, a click with one number names the widget index that "look" prints,
 * and a click with two numbers names a point.
 */
package me.zalvivo.capesmod.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import me.zalvivo.capesmod.StandIn;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The framed look walked as a player walks it: K, the rail, the screens' own buttons. */
class FramedLookTest {
    // The rail's entries, the back arrow and the close cross, where the frame draws them in the
    // stand-in's 640x360 window.
    static final String CAPES = "click 40 73", OPTIFINE = "click 40 90", WARDROBE = "click 40 124",
            MAKER = "click 40 141", STORE = "click 40 158", SETTINGS = "click 40 260", BACK = "click 17 17",
            CLOSE = "click 621 17";

    /**
     * Shared by the whole class and holding the service's files; each test's games go in dir
     * instead.
     */
    @TempDir
    static Path shared;
    static StandIn.Services services;
    /**
     * Kept so the store test can rewrite the grants file while the service runs.
     */
    static Path grants;

    /**
     * A fresh folder for each test, holding one game folder per player name.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServices() throws Exception {
        // The OptiFine folder the service reads, holding a picture for Olga.
        Path optifine = Files.createDirectories(shared.resolve("optifine"));
        png(optifine.resolve("Olga.png"), 46, 22, 0x3030C0);
        grants = shared.resolve("grants.json");
        // Sam owns the gold halo and angel wings, the wings a gift from Bob; Wendy owns the gold
        // halo. The wings and kitten packs are listed, and the silver halo is priced at 2.99.
        Files.writeString(grants, """
                {"owned": {"Sam": ["halo.gold", "wings.angel"], "Wendy": ["halo.gold"]},
                 "gifts": {"Sam": {"wings.angel": {"from": "Bob"}}}, "packs": ["wings", "kitten"],
                 "prices": {"halo.silver": "2.99"}}""");
        // Started once for all tests, with the player "Owner" and these files; stopServices ends
        // it.
        services = StandIn.services(shared, "Owner", "--grants", grants.toString(), "--optifine", optifine.toString());
    }

    @AfterAll
    static void stopServices() {
        // Stops the shared service after the last test.
        services.stop();
    }

    @Test
    void welcomeScreenChoosesTheNewOrTheClassicLook() throws Exception {
        // These folders get no settings file, so K opens the welcome screen; click 0 picks the
        // first choice, which stores guiStyle=new.
        String fresh = StandIn.client(dir.resolve("a"), "Ann", null, "key K\nwait 2\nlook\nclick 0\nwait 3\nlook");
        assertTrue(fresh.contains("[look] screen WelcomeScreen") && fresh.contains("[look] screen HomeScreen"), fresh);
        assertEquals("new", setting(dir.resolve("a"), "guiStyle"));
        // The classic card, then Continue.
        String classic = StandIn.client(dir.resolve("b"), "Ann", null, "key K\nwait 2\nclick 349 200\nclick 0\nwait 3\nlook");
        // The classic look shows CapesScreen without the Home label the framed look draws at
        // 32,54.
        assertTrue(classic.contains("[look] screen CapesScreen") && !classic.contains("text 32,54 Home"), classic);
        assertEquals("classic", setting(dir.resolve("b"), "guiStyle"));
    }

    @Test
    void penButtonOnTheSkinScreenOpensTheMainScreen() throws Exception {
        // "skin" opens the skin screen, where widget 8 is the pen button.
        String out = StandIn.client(dir, "Pia", null, "skin\nwait 2\nlook\nclick 8\nwait 2\nlook");
        assertTrue(out.contains("8 Button \"✎\""), out);
        assertTrue(out.contains("[look] screen WelcomeScreen"), out);
    }

    @Test
    void capesChosenAreSavedAndAnnounced() throws Exception {
        // OptiFine: select, refresh, banners, change-cape editor; then the own Minecraft cape and a
        // preset. The waits after the last two outlast the 3 s the mod leaves between two announces.
        String out = framed("Olga", services, String.join("\n", "join", "wait 30", "key K", "wait 5", OPTIFINE, "wait 10",
                "click 24", "wait 20", "click 12", "wait 2", "click 13", "wait 2", "look", "click 1", "wait 2",
                "click 11", "wait 30", "look", "click 1", "wait 2",
                CAPES, "wait 10", "click 11", "wait 5", "click 27", "wait 80", "click 26", "wait 5", "click 28", "wait 80"));
        // Toasts confirm each step: OptiFine cape worn, Olga's cape reloaded, then the Minecraft
        // cape and the preset.
        assertTrue(out.contains("[toast] Now wearing | Your OptiFine cape"), out);
        assertTrue(out.contains("[toast] OptiFine cape | Reloading the cape of Olga."), out);
        // Opened links appear in the output as URLs; only the start of the capeChange link is
        // checked.
        assertTrue(out.contains("https://optifine.net/banners") && out.contains("https://optifine.net/capeChange?u="), out);
        assertTrue(out.contains("[toast] Now wearing | Your Minecraft cape") && out.contains("[toast] Now wearing | Migrator"), out);
        // The mod's log in the player's config folder records each cape found and each announce.
        String log = Files.readString(dir.resolve("Olga/config/capesmod/capesmod.log"));
        assertTrue(log.contains("Cape of Olga: OptiFine cape") && log.contains("Announced OPTIFINE/Olga")
                && log.contains("Announced VANILLA_OWN/") && log.contains("Announced VANILLA_PRESET/"), log);
        // The last choice, a preset, is both the saved mode and the kind in the service's
        // snapshot.
        assertEquals("VANILLA_PRESET", setting(dir.resolve("Olga"), "mode"));
        assertEquals("VANILLA_PRESET", snapshot("Olga").get("kind").getAsString());
    }

    @Test
    void customCapesAreImportedReorderedAndDeleted() throws Exception {
        // Two 64x32 PNGs in different colours, so the imported capes are distinct files.
        Path first = png(dir.resolve("first.png"), 64, 32, 0xC03030), second = png(dir.resolve("second.png"), 64, 32, 0x30C0C0);
        // Import opens the file dialog, which has no display here; then both files are dropped.
        // The right click lands on the first card's forward arrow.
        String out = framed("Ivy", services, String.join("\n", "join", "wait 30", "key K", "wait 5", CAPES, "wait 10",
                "click 27", "wait 10", "drop " + first, "wait 10", "drop " + second, "wait 20", "rclick 245 193", "wait 5",
                "look", "click 29", "wait 80", "look"));
        // The dialog's failure is reported by a toast pointing to drag and drop.
        assertTrue(out.contains("[toast] The file dialog could not open | You can also drag the file onto the game window."), out);
        // The worn second cape moved in front of the first, then it was deleted.
        assertTrue(out.contains("27 Button \"Active\"") && out.contains("30 Button \"Select\""), out);
        // After the delete, one PNG is left in the custom capes folder.
        assertEquals(1, pngs(dir.resolve("Ivy/config/capesmod/custom_capes")).size());
        // With the worn cape deleted, the mode is back to AUTO, and the last NONE announce comes
        // after the last CUSTOM one.
        assertEquals("AUTO", setting(dir.resolve("Ivy"), "mode"));
        String log = Files.readString(dir.resolve("Ivy/config/capesmod/capesmod.log"));
        assertTrue(log.lastIndexOf("Announced NONE/") > log.lastIndexOf("Announced CUSTOM/"), log);
    }

    @Test
    void generatorMakesAnAnimatedCapeAndSavesIt() throws Exception {
        // A three-frame animated GIF, one 40x60 frame per colour, written as a sequence.
        Path gif = dir.resolve("anim.gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(gif.toFile())) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int rgb : new int[] {0xCC2222, 0x22CC22, 0x2222CC}) writer.writeToSequence(new IIOImage(image(40, 60, rgb), null, null), null);
            writer.endWriteSequence();
        }
        // Size to 16x, then the picture (the dialog fails, so it is dropped), Make, Save.
        String out = framed("Gus", null, String.join("\n", "key K", "wait 5", MAKER, "wait 5", "click 2", "click 1",
                "drop " + gif, "wait 60", "click 11", "wait 60", "look", "click 12", "wait 5", "look"));
        // The output counts three frames and gives a frame size of 1024x512 at 16x.
        assertTrue(out.contains("anim.gif  (3 frames)") && out.contains("Done: 1024x512 x3 at 16x."), out);
        assertTrue(out.contains("Saved and worn."), out);
        List<Path> saved = pngs(dir.resolve("Gus/config/capesmod/custom_capes"));
        BufferedImage sheet = ImageIO.read(saved.get(0).toFile());
        // The saved sheet stacks the three frames: 1024 wide and 3 x 512 = 1536 high.
        assertEquals(List.of(1024, 1536), List.of(sheet.getWidth(), sheet.getHeight()));
        assertEquals("CUSTOM", setting(dir.resolve("Gus"), "mode"));
    }

    @Test
    void storeWearsWhatIsOwnedAndWatchesAfterTheStoreLink() throws Exception {
        // A running client, so the test can wait on output and change grants between steps.
        StandIn client = StandIn.start(game("Sam", services), "Sam", services);
        client.type("join");
        // await blocks until that chat line appears.
        client.await("[chat] [Capes] Thank you!");
        client.type(String.join("\n", "key K", "wait 5", STORE, "wait 10", "look", "click 24", "wait 10",
                "click 26", "wait 3", "click 0", "wait 5"));
        // Waits until the store link has been opened; the re-check counts from here.
        client.await("[open] https://www.mod-portal.example/store");
        // Bought on the site: the store watch asks again 20 s after the link.
        Files.writeString(grants, Files.readString(grants).replace("\"halo.gold\", \"wings.angel\"",
                "\"halo.gold\", \"wings.angel\", \"halo.silver\""));
        // The wait outlasts the 20 s before the store asks again, and look then shows the new
        // state.
        client.type("wait 440\nlook");
        String out = client.output();
        assertTrue(out.contains("[chat] [Capes] Bob gave you Angel wings!")
                && out.contains("[chat] [Capes] Thank you! Gold halo is yours."), out);
        // Before the purchase, gold shows Wear and silver its price.
        assertTrue(out.contains("24 Button \"Wear\"") && out.contains("26 Button \"Buy 2.99\""), out);
        // After the re-check, silver is owned, and the gold halo worn through click 24 shows
        // Active.
        assertTrue(out.contains("[chat] [Capes] Thank you! Silver halo is yours.") && out.contains("24 Button \"Active\"")
                && out.contains("26 Button \"Wear\""), out);
        // The gold halo worn in the store reached the service's snapshot.
        assertEquals("halo.gold", snapshot("Sam").getAsJsonObject("wear").get("halo").getAsString());
    }

    @Test
    void wardrobeWearsOwnedItemsAndKeepsOutfits() throws Exception {
        // Gold on, saved as Party, taken off, the outfit worn (the tile is hovered after), removed.
        StandIn client = StandIn.start(game("Wendy", services), "Wendy", services);
        client.type("join");
        client.await("[chat] [Capes] Thank you!");
        client.type(String.join("\n", "key K", "wait 5", WARDROBE, "wait 10", "click 5", "wait 3", "type 6 Party", "click 7",
                "wait 3", "click 5", "wait 3", "look", "click 9", "wait 3", "rclick 5", "wait 2", "look", "click 8", "wait 3", "look"));
        String out = client.output();
        // The outfit Party is listed, and the tile's tooltip offers to put gold on.
        assertTrue(out.contains(" Party\n") && out.contains("Put on Gold"), out);
        // After the last "Put on Gold", wearing it turns the tooltip to "Take off Gold".
        assertTrue(out.substring(out.lastIndexOf("Put on Gold")).contains("Take off Gold"), out);
        // Removing the outfit leaves an empty list in outfits.json while the gold halo stays worn.
        assertTrue(out.contains("No outfits saved yet."), out);
        assertEquals("halo.gold", setting(dir.resolve("Wendy"), "wearHalo"));
        assertEquals("[]", Files.readString(dir.resolve("Wendy/config/capesmod/outfits.json")).strip());
    }

    @Test
    void settingsTabsTogglesSlidersAccentPrivacyAndLookSwitch() throws Exception {
        // The Other tab (look, accent, hats) is offered while the service lists the kitten pack.
        String out = framed("Seth", services, String.join("\n", "wait 60", "key K", "wait 5", SETTINGS, "wait 5", "click 3", "click 4",
                "wait 5", "look", "press ESCAPE", "wait 2", "click 1", "wait 2", "click 4", "click 5", "drag 6 -60 0", "wait 2",
                "look", "click 2", "wait 2", "click 9", "wait 2", "click 343 160", "wait 2", "click 8", "wait 3", "look"));
        assertTrue(out.contains("[look] screen PrivacyScreen \"Who sees your cape\""), out);
        // Toggles and the slider read back on screen: name tag on, and background dragged to 28%.
        assertTrue(out.contains("4 Button \"Show my name tag: Yes\"") && out.contains("Name background: 28%\""), out);
        // After the look switch, the last screen no longer carries the framed Home label.
        assertFalse(out.substring(out.lastIndexOf("[look] screen")).contains("text 32,54 Home"), out);
        Path seth = dir.resolve("Seth");
        // Each setting the script changed, read back from the file in this order.
        assertEquals(List.of("true", "true", "true", "28", "1", "classic"), Stream.of("optifinePriority", "showOwnNameTag",
                "ownNameShadow", "ownNameBackground", "uiAccent", "guiStyle").map(key -> setting(seth, key)).toList());
    }

    @Test
    void settingsOtherTabIsThereWithoutThePetsPack() throws Exception {
        // No service lists the kitten pack: the Other tab still holds the look switch, its first row.
        framed("Nell", null, String.join("\n", "key K", "wait 5", SETTINGS, "wait 5", "click 2", "wait 2", "click 3", "wait 3"));
        // The first row of the Other tab is the look switch, so clicking it stores classic.
        assertEquals("classic", setting(dir.resolve("Nell"), "guiStyle"));
    }

    @Test
    void languagePillCyclesAutoEnglishItalian() throws Exception {
        // The pill stays under the pointer, so its tooltip names each choice, in the language chosen.
        String out = framed("Lea", null, String.join("\n", "key K", "wait 5", CAPES, "wait 5", "click 7", "wait 2", "look",
                "click 7", "wait 2", "look", "click 7", "wait 2", "look"));
        // indexOf positions in output order: English first, then Italian, then back to the game
        // language.
        int english = out.indexOf("Language: English"), italian = out.indexOf("Lingua: Italiano"),
                auto = out.indexOf("Language: Game language");
        assertTrue(english > 0 && italian > english && auto > italian, out);
        // Three clicks cycle English, Italian and back to AUTO, which is the value saved.
        assertEquals("AUTO", setting(dir.resolve("Lea"), "language"));
    }

    @Test
    void changelogOpensFromItsHomeTile() throws Exception {
        // Widget 9 of the home screen is the changelog tile.
        String out = framed("Noa", null, "key K\nwait 5\nclick 9\nwait 5\nlook");
        assertTrue(out.contains("[look] screen ChangelogScreen \"What's new\"") && out.contains("Version 2.0.0"), out);
    }

    @Test
    void railBackAndCloseMoveThroughTheFramedScreens() throws Exception {
        String out = framed("Rai", null, String.join("\n", "key K", "wait 5", "look", CAPES, "wait 5", STORE, "wait 5",
                "look", BACK, "wait 5", "look", BACK, "wait 5", "look", CLOSE, "wait 3", "look", "key K", "wait 5", "look"));
        // Keeps only screen and title lines, cut at their quoted title, so the path can be
        // compared.
        List<String> screens = out.lines().filter(line -> line.startsWith("[look] screen") || line.startsWith("[look] title"))
                .map(line -> line.replaceAll(" \".*", "")).toList();
        // The store opens inside CapesScreen, so the first back stays on that class and the second
        // reaches home; close leaves for the title screen.
        assertEquals(List.of("[look] screen HomeScreen", "[look] screen CapesScreen", "[look] screen CapesScreen",
                "[look] screen HomeScreen", "[look] title screen (no world)", "[look] screen HomeScreen"), screens, out);
        // Reopened at once, the frame has forgotten the way back: the title sits where no back arrow is.
        assertTrue(out.substring(out.lastIndexOf("[look] screen")).contains("text 31,13 Capes"), out);
        // The store's header, then the capes' one; the home page laid out in the content box.
        assertTrue(out.indexOf("Halos, ears, bandanas, pets and wings") < out.indexOf("Your own capes, Minecraft capes"), out);
        // The home page's first button starts at x 144, inside the content box.
        assertTrue(out.contains("0 Button \"Change cape\" at 144,"), out);
    }

    @Test
    void framedEditBoxesSlidersAndTooltipsAreTheFramesOwn() throws Exception {
        // A tile's tooltip seen from two points of it; then the wardrobe's name box and a slider.
        String out = framed("Tia", null, String.join("\n", "key K", "wait 5", "rclick 330 285", "wait 2", "look",
                "rclick 380 300", "wait 2", "look", WARDROBE, "wait 5", "look", SETTINGS, "wait 5", "click 1", "wait 3", "look"));
        // The tooltip follows the pointer: 12 right of it, so 330 gives 342 and 380 gives 392.
        assertTrue(out.contains("tooltip 342,") && out.contains("tooltip 392,"), out);
        assertTrue(out.contains("EditBox \"Outfit name\"") && out.contains("BackgroundSlider"), out);
        // Widgets draw the frame's sprites, not the vanilla text field or slider sprites.
        assertTrue(out.contains("sprite") && !out.contains("widget/text_field") && !out.contains("widget/slider"), out);
    }

    /** A client in the framed look, with a world of its own when the script joins one. */
    private String framed(String name, StandIn.@Nullable Services services, String script) throws Exception {
        // Runs the script in a game folder prepared by game, and returns its output.
        return StandIn.client(game(name, services), name, services, script);
    }

    private Path game(String name, StandIn.@Nullable Services services) throws Exception {
        // Each player gets a folder in the test's dir; the settings are written before launch so
        // the client starts in the framed look and, with a service, syncs with it.
        Path game = dir.resolve(name);
        Files.createDirectories(game.resolve("config/capesmod"));
        Files.writeString(game.resolve("config/capesmod/settings.properties"),
                (services == null ? "" : "syncApiUrl=" + services.url() + "\n") + "guiStyle=new\n");
        return game;
    }

    private static String setting(Path game, String key) {
        // Reads one key from the player's settings file, null when the key is absent; any read
        // failure becomes an IllegalStateException.
        Properties properties = new Properties();
        try (var in = Files.newInputStream(game.resolve("config/capesmod/settings.properties"))) {
            properties.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return properties.getProperty(key);
    }

    /** What the service's snapshot holds for a player. */
    private static JsonObject snapshot(String name) throws Exception {
        // "snapshot" is appended straight to the service URL, then the player's entry under capes
        // is returned.
        String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(services.url() + "snapshot")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("capes").getAsJsonObject(name);
    }

    private static List<Path> pngs(Path folder) throws Exception {
        // Walks subfolders too and returns every .png path.
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> file.toString().endsWith(".png")).toList();
        }
    }

    private static BufferedImage image(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Pixels where (x + y) % 7 == 0, such as 0,0 and 3,4, are white and the rest are rgb, so
        // no frame is one flat colour.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, (x + y) % 7 == 0 ? 0xFFFFFF : rgb);
        return image;
    }

    private static Path png(Path file, int w, int h, int rgb) throws Exception {
        // Writes the pattern as a PNG and returns the same path for chaining.
        ImageIO.write(image(w, h, rgb), "png", new File(file.toString()));
        return file;
    }
}
