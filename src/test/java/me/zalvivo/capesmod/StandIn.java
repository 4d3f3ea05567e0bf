package me.zalvivo.capesmod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Test helper: runs the stand-in launcher (a client or the game server) or the stand-in services
 * in a child JVM, as a player starts them (see the README).
 */
public final class StandIn {
    private final Process process;
    private final StringBuffer printed = new StringBuffer();
    private final Thread reader;

    private StandIn(List<String> args, @Nullable Path appData) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(args.subList(0, args.indexOf("--")));
        command.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(args.subList(args.indexOf("--") + 1, args.size()));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Each client is a machine of its own: the mod keeps the machine's sync secret there.
        if (appData != null) builder.environment().put("APPDATA", appData.toString());
        process = builder.start();
        reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (printed) {
                        printed.append(line).append('\n');
                        printed.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits (up to a minute) for a printed line starting with the prefix, and returns it. */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        synchronized (printed) {
            while (true) {
                for (String line : printed.toString().split("\n")) {
                    if (line.startsWith(prefix)) return line;
                }
                if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("never printed " + prefix + ":\n" + printed);
                printed.wait(200);
            }
        }
    }

    /** The port of a printed "... 127.x.y.z:PORT ..." line. */
    private static int port(String line) {
        return Integer.parseInt(line.replaceAll("^.*127\\.\\d+\\.\\d+\\.\\d+:(\\d+).*$", "$1"));
    }

    /** The stand-in services: the mod's web service on a free port, Mojang and OptiFine on 443 and 80. */
    public record Services(StandIn process, String address, int port, Path work) {
        public String url() {
            return "http://" + address + ":" + port + "/";
        }

        /** The client's JVM flags that reach the fixed addresses (on this run's own loopback address) and trust the certificate. */
        List<String> flags() {
            return List.of("-Djdk.net.hosts.file=" + work.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + work.resolve("truststore.p12"),
                    "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12");
        }

        public void stop() {
            process.stop();
        }
    }

    public static Services services(Path dir, String owner, String... more) throws IOException {
        // A loopback address of this run's own, so runs side by side do not share 443 and 80.
        java.util.Random random = new java.util.Random();
        String address = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (1 + random.nextInt(250));
        Path work = Files.createDirectories(dir.resolve("work"));
        StringBuilder hosts = new StringBuilder();
        for (String name : List.of("localhost", "sessionserver.mojang.com", "api.mojang.com", "api.minecraftservices.com",
                "textures.minecraft.net", "s.optifine.net")) {
            hosts.append(address).append(' ').append(name).append('\n');
        }
        Files.writeString(work.resolve("hosts"), hosts);
        List<String> args = new ArrayList<>(List.of("--", "standin.services.Services", "--owner", owner, "--port", "0",
                "--work", work.toString(), "--address", address));
        args.addAll(List.of(more));
        StandIn services = new StandIn(args, null);
        try {
            return new Services(services, address, port(services.await("[services] web service on")), work);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** A client with the given typed lines (a script); its output once it has quit. */
    public static String client(Path gameDir, String username, @Nullable Services services, String script, String... more)
            throws Exception {
        StandIn client = start(gameDir, username, services, more);
        client.type(script);
        return client.output();
    }

    /** A client that keeps running until its input ends; with services, its settings point at them. */
    public static StandIn start(Path gameDir, String username, @Nullable Services services, String... more) throws IOException {
        List<String> args = new ArrayList<>();
        if (services != null) {
            Path settings = gameDir.resolve("config/capesmod/settings.properties");
            if (!Files.exists(settings)) {
                Files.createDirectories(settings.getParent());
                Files.writeString(settings, "syncApiUrl=" + services.url() + "\n");
            }
            args.addAll(services.flags());
        }
        args.addAll(List.of("--", "standin.launch.Launch", "--username", username, "--gameDir", gameDir.toString()));
        args.addAll(List.of(more));
        return new StandIn(args, gameDir.resolve("appdata"));
    }

    /** The stand-in game server, on a free port; join it at {@link #address()}. */
    public static StandIn server(Path gameDir) throws Exception {
        StandIn server = new StandIn(List.of("--", "standin.launch.Launch", "--server-mode", "--port", "0",
                "--gameDir", gameDir.toString()), null);
        server.await("[server] listening on");
        return server;
    }

    /** A server's address, as typed after "join". */
    public String address() throws InterruptedException {
        return "127.0.0.1:" + port(await("[server] listening on"));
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
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        reader.join();
        return printed.toString();
    }

    public void stop() {
        process.destroy();
    }
}
