package me.zalvivo.capesmod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A record of what this mod did, written both to the console logger and to
 * its own file in the config directory.
 */
public final class CapesLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("capesmod");

    /**
     * Time of day only, with no date. Each session starts a fresh file.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** kept in the config directory */
    private static final Path FILE = FabricLoader.getInstance()
        .getConfigDir().resolve("capesmod").resolve("capesmod.log");

    private CapesLog() {}

    /**
     * A new session: the file starts empty, and the previous one is kept
     * as capesmod.log.1.
     */
    public static void begin(String message) {
        // I/O failures are swallowed, so a broken log file never stops startup. The message still
        // reaches the console below.
        try {
            Files.createDirectories(FILE.getParent());
            // Only one previous session is kept, because REPLACE_EXISTING overwrites the older
            // capesmod.log.1.
            if (Files.isRegularFile(FILE)) {
                Files.move(FILE, FILE.resolveSibling("capesmod.log.1"),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(FILE, "", StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
        // Logged after the reset, so it becomes the first line of the new file.
        info(message);
    }

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
        append("INFO", message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
        append("WARN", message, args);
    }

    /** In the file only, not on the console. */
    public static void detail(String message, Object... args) {
        // File only, keeping the console free of high-volume detail.
        append("INFO", message, args);
    }

    public static void detailWarn(String message, Object... args) {
        append("WARN", message, args);
    }

    /** Appends one timestamped line to the file. */
    private static void append(String level, String message, Object... args) {
        try {
            String line = LocalTime.now().format(TIME) + " [" + level + "] "
                + render(message, args) + System.lineSeparator();
            // CREATE lets this work even if begin() never ran. If the directory is missing, the
            // write fails and is ignored.
            Files.writeString(FILE, line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The log cannot be written to: the console output remains intact
        }
    }

    /** Substitutes {@code {}} in order; leftover arguments are appended. */
    private static String render(String message, Object... args) {
        StringBuilder out = new StringBuilder();
        int arg = 0;
        // "{}" is replaced only while arguments remain, so render("a {} b {}", 1) gives "a 1 b
        // {}". Surplus arguments are appended, so render("x", 1, 2) gives "x 1 2".
        for (int i = 0; i < message.length(); ) {
            if (arg < args.length && message.startsWith("{}", i)) {
                out.append(args[arg++]);
                i += 2;
            } else {
                out.append(message.charAt(i++));
            }
        }
        while (arg < args.length) out.append(' ').append(args[arg++]);
        return out.toString();
    }
}
