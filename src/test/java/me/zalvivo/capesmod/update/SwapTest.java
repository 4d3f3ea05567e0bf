/*
 * Each test calls Swap.main with the current jar, the downloaded jar and a wait in milliseconds.
 * It then checks the mods folder and the update.log kept beside the downloaded jar. The cases are
 * a clean replace, a give-up that restores the old jar, and a second run that backs off while the
 * first is still waiting.
 */
package me.zalvivo.capesmod.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Swap, the program that puts a downloaded jar in place of the current one. */
class SwapTest {
    @TempDir
    Path dir;

    private Path current;
    private Path downloaded;

    /** The mods folder with the current jar, and the update folder with the downloaded one. */
    private void jars() throws Exception {
        // The contents "old" and "new" tell the assertions which jar ended up where; the new file
        // keeps its own version in its name.
        current = Files.writeString(Files.createDirectories(dir.resolve("mods")).resolve("capesmod-2.0.0.jar"), "old");
        downloaded = Files.writeString(Files.createDirectories(dir.resolve("update")).resolve("capesmod-2.0.1.jar"), "new");
    }

    @Test
    void theDownloadedJarTakesThePlaceOfTheCurrentOne() throws Exception {
        jars();
        // On success the current jar is gone, no .old copy remains, and the new jar sits in mods
        // under its own name.
        Swap.main(new String[] {current.toString(), downloaded.toString(), "5000"});

        assertFalse(Files.exists(current));
        assertFalse(Files.exists(dir.resolve("mods/capesmod-2.0.0.jar.old")));
        assertEquals("new", Files.readString(dir.resolve("mods/capesmod-2.0.1.jar")));
        assertTrue(Files.readString(dir.resolve("update/update.log")).contains("replaced capesmod-2.0.0.jar with capesmod-2.0.1.jar"));
    }

    @Test
    void aJarThatCannotBeMovedInLeavesTheCurrentOneInPlaceWhenTheWaitRunsOut() throws Exception {
        jars();
        // Something that cannot be replaced stands where the new jar goes.
        Files.writeString(Files.createDirectories(dir.resolve("mods/capesmod-2.0.1.jar")).resolve("in the way"), "");
        // The 1500 ms wait runs out, so the old jar must be back with its contents, no .old copy
        // may remain and the download must be kept.
        Swap.main(new String[] {current.toString(), downloaded.toString(), "1500"});

        assertEquals("old", Files.readString(current));
        assertFalse(Files.exists(dir.resolve("mods/capesmod-2.0.0.jar.old")));
        assertTrue(Files.exists(downloaded));
        assertTrue(Files.readString(dir.resolve("update/update.log")).contains("gave up, left capesmod-2.0.0.jar in place"));
    }

    @Test
    void aSecondSwapBacksOffWhileOneIsWaiting() throws Exception {
        jars();
        Files.writeString(Files.createDirectories(dir.resolve("mods/capesmod-2.0.1.jar")).resolve("in the way"), "");
        // The first swap runs on its own thread and waits up to 3000 ms on the blocked target.
        Thread first = new Thread(() -> Swap.main(new String[] {current.toString(), downloaded.toString(), "3000"}));
        first.start();
        Path log = dir.resolve("update/update.log");
        while (!Files.exists(log)) Thread.sleep(20);
        // Once the log exists the first swap has started, so the second one is timed against a
        // swap that is already waiting.
        long started = System.currentTimeMillis();
        Swap.main(new String[] {current.toString(), downloaded.toString(), "3000"});
        long took = System.currentTimeMillis() - started;
        first.join();

        // Backing off means returning well within the 3000 ms wait and leaving just one "waiting
        // to put" line in the log.
        assertTrue(took < 1000, "the second swap waited " + took + " ms");
        assertEquals(1, Files.readString(log).lines().filter(line -> line.contains("waiting to put")).count());
    }
}
