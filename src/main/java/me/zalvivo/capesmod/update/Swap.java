package me.zalvivo.capesmod.update;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * The tiny program that puts a downloaded update in place of the current jar.
 *
 * <p>It runs in a separate process. It keeps trying to move the current jar
 * aside and the downloaded one into its folder, once a second, until that
 * works or the wait window runs out.
 *
 * <p>If the swap never succeeds within the wait window, it puts the current
 * jar back where it was. Progress is written to {@code update.log} next to the
 * downloaded jar.
 *
 * <p>Run as {@code Swap <current jar> <downloaded jar> [waitMillis]}.
 */
public final class Swap {

    /**
     * 8 hours: 8 * 60 * 60 * 1000 = 28,800,000 ms, kept in long by the L suffixes.
     */
    static final long DEFAULT_WAIT_MS = 8L * 60L * 60L * 1000L;

    private static final long STEP_MS = 1_000;

    private Swap() {
    }

    public static void main(String[] args) {
        // With no paths there is no folder to log to, so it exits silently.
        if (args.length < 2) {
            return;
        }
        Path current = Path.of(args[0]);
        Path downloaded = Path.of(args[1]);
        long maxWaitMs = args.length > 2 ? parse(args[2]) : DEFAULT_WAIT_MS;

        Path dir = current.getParent();
        Path bundleDir = downloaded.getParent();
        if (dir == null || bundleDir == null) {
            return;
        }
        Path log = bundleDir.resolve("update.log");
        // The downloaded jar keeps its own file name in the current jar's folder;
        // the current jar is kept as a .old backup until that move succeeds.
        Path newJar = dir.resolve(downloaded.getFileName());
        Path backup = dir.resolve(current.getFileName() + ".old");

        try (FileChannel guard = FileChannel.open(bundleDir.resolve("swap.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock guardLock;
            try {
                guardLock = guard.tryLock();
            } catch (OverlappingFileLockException alreadyHeld) {
                guardLock = null;
            }

            if (guardLock == null) {
                // Another swap is already waiting. One is enough.
                return;
            }

            // Held for the whole wait so a second swap process backs off.
            try (FileLock ignored = guardLock) {
                say(log, "waiting to put " + downloaded.getFileName() + " in place of " + current.getFileName());
                waitThenSwap(current, downloaded, newJar, backup, log, maxWaitMs);
            }
        } catch (IOException e) {
            say(log, "could not take the lock: " + e);
        }
    }

    private static void waitThenSwap(Path current, Path downloaded, Path newJar, Path backup, Path log,
                                     long maxWaitMs) {
        long deadline = System.currentTimeMillis() + maxWaitMs;
        IOException lastProblem = null;

        while (System.currentTimeMillis() < deadline) {
            // Stops early once neither the downloaded jar nor a backup is left, since there is
            // then nothing to move.
            if (!Files.exists(downloaded) && !Files.exists(backup)) {
                say(log, "nothing left to install, stopping");
                return;
            }
            try {
                if (Files.exists(current)) {
                    // The current jar goes aside first; if the next move fails, restore() brings
                    // it back before the retry.
                    Files.move(current, backup, StandardCopyOption.REPLACE_EXISTING);
                }
                try {
                    Files.move(downloaded, newJar, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // Put the current jar back so it stays usable, then try again later.
                    restore(backup, current);
                    // Rethrown so the outer catch sleeps a step and the loop tries again.
                    throw e;
                }
                // The backup is dropped only after the new jar is in its folder.
                Files.deleteIfExists(backup);
                say(log, "replaced " + current.getFileName() + " with " + newJar.getFileName());
                return;
            } catch (IOException locked) {
                lastProblem = locked;
                try {
                    Thread.sleep(STEP_MS);
                } catch (InterruptedException stopped) {
                    // Keeps the interrupt flag set and stops without further attempts.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        restore(backup, current);
        say(log, "gave up, left " + current.getFileName() + " in place: "
                + (lastProblem == null ? "?" : lastProblem.toString()));
    }

    private static void restore(Path backup, Path current) {
        try {
            // Only restores when the current jar is missing, so a jar already back in place is
            // never overwritten by the backup.
            if (Files.exists(backup) && !Files.exists(current)) {
                Files.move(backup, current, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // Nothing more to do.
        }
    }

    private static long parse(String value) {
        try {
            long millis = Long.parseLong(value.trim());
            // Zero or negative values fall back to the default, so the wait window is never empty.
            return millis > 0 ? millis : DEFAULT_WAIT_MS;
        } catch (NumberFormatException bad) {
            return DEFAULT_WAIT_MS;
        }
    }

    private static void say(Path log, String message) {
        try {
            // Appends one line per message, prefixed with the time in ISO-8601 form.
            Files.writeString(log, Instant.now() + " " + message + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // A log line is not worth crashing over.
        }
    }
}
