package me.zalvivo.capesmod;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: runs the stand-in launcher (client or server) in a child JVM, as a player starts the game. */
public final class StandIn {
    private final Process process;

    private StandIn(List<String> args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(args);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** A client with the given typed lines (a script); its output once it has quit. */
    public static String client(Path gameDir, String username, String script, String... more) throws Exception {
        StandIn client = start(gameDir, username, more);
        client.type(script);
        return client.output();
    }

    /** A client that keeps running until its input ends. */
    public static StandIn start(Path gameDir, String username, String... more) throws IOException {
        List<String> args = new ArrayList<>(List.of("standin.launch.Launch", "--username", username, "--gameDir", gameDir.toString()));
        args.addAll(List.of(more));
        return new StandIn(args);
    }

    /** A stand-in game server on a port. */
    public static StandIn server(Path gameDir, int port) throws IOException {
        return new StandIn(List.of("standin.launch.Launch", "--server-mode", "--port", String.valueOf(port), "--gameDir", gameDir.toString()));
    }

    public void type(String lines) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((lines.endsWith("\n") ? lines : lines + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /** Ends the input (the client quits) and returns everything printed. */
    public String output() throws Exception {
        process.getOutputStream().close();
        // A client that does not quit within two minutes is stopped, so a test cannot hang.
        process.onExit().orTimeout(120, TimeUnit.SECONDS).exceptionally(late -> process.destroyForcibly());
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public void stop() {
        process.destroy();
    }
}
