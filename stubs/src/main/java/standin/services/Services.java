package standin.services;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.services.Http.Router;

/**
 * Stand-in for every outside server the mod talks to, in one process on loopback: the mod's web
 * service on its own port (the client's syncApiUrl points at it), and on 443 (TLS) and 80 Mojang's
 * session, name, account and texture servers and OptiFine's cape server, told apart by the Host
 * header. The client reaches those fixed names through a hosts file (-Djdk.net.hosts.file) and
 * trusts the self-signed certificate made here (-Djavax.net.ssl.trustStore).
 *
 * <pre>
 * java -cp &lt;stubs classes&gt;:&lt;gson jar&gt; standin.services.Services --owner NAME [--port 8787] [--address 127.0.0.1]
 *      [--data DIR] [--work DIR] [--grants FILE] [--optifine DIR] [--textures DIR] [--pets DIR]
 *      [--https-port 443] [--http-port 80] [--min-build V] [--release V] [--today YYYY-MM-DD]
 * </pre>
 * {@code --today} dates the web service's answers on that day (the mod takes today's date from them).
 */
public final class Services {
    /** The names the certificate is made for, and that the hosts file maps to loopback. */
    static final List<String> HOSTS = List.of(Mojang.SESSION, Mojang.API, Mojang.SERVICES, Mojang.TEXTURES,
            Mojang.OPTIFINE, "localhost");
    static final String STORE_PASSWORD = "changeit";

    private Services() {
    }

    public static void main(String[] args) throws Exception {
        String owner = arg(args, "--owner", "");
        if (owner.isEmpty()) {
            System.err.println("usage: Services --owner NAME [--port 8787] [--data DIR] [--work DIR] [--grants FILE]"
                    + " [--optifine DIR] [--textures DIR] [--pets DIR] [--https-port 443] [--http-port 80]"
                    + " [--min-build V] [--release V] [--address 127.0.0.1] [--today YYYY-MM-DD]");
            System.exit(2);
        }
        int port = Integer.parseInt(arg(args, "--port", "8787"));
        int httpsPort = Integer.parseInt(arg(args, "--https-port", "443"));
        int httpPort = Integer.parseInt(arg(args, "--http-port", "80"));
        Path work = Path.of(arg(args, "--work", "run/services")).toAbsolutePath();
        Files.createDirectories(work);

        Store store = Store.open(path(args, "--data"));
        if (path(args, "--grants") != null) store.grants(path(args, "--grants"));
        Keys keys = Keys.load(work.resolve("keys.json"));
        // A loopback address of its own (127.x.y.z) lets several stand-ins run side by side; the
        // hosts file given to the client must then map the names to it.
        InetAddress loopback = InetAddress.getByName(arg(args, "--address", "127.0.0.1"));

        Router webRoutes = new Router(store);
        Mojang mojang = new Mojang(store, keys, path(args, "--optifine"), path(args, "--textures"));
        Web web = new Web(store, keys, mojang, owner, arg(args, "--min-build", ""), webRoutes);
        new Gallery(web);
        String site = "https://localhost" + (httpsPort == 443 ? "" : ":" + httpsPort);
        new Panel(web, site, arg(args, "--release", ""), path(args, "--pets"));
        new PetRoom(web);

        List<HttpServer> servers = new ArrayList<>();
        // With --today, the web service answers behind a relay that dates its answers that day.
        String today = arg(args, "--today", "");
        HttpServer webServer = HttpServer.create(new InetSocketAddress(loopback, today.isEmpty() ? port : 0), 0);
        webServer.createContext("/", saving(webRoutes, store));
        servers.add(webServer);

        // The fixed addresses: one router per host name; localhost is the web service's site.
        Http.ByHost byHost = new Http.ByHost(webRoutes)
                .host(Mojang.SESSION, mojang.session(new Router(store)))
                .host(Mojang.API, mojang.api(new Router(store)))
                .host(Mojang.SERVICES, mojang.services(new Router(store)))
                .host(Mojang.TEXTURES, mojang.textures(new Router(store)))
                .host(Mojang.OPTIFINE, mojang.optifine(new Router(store)));
        if (httpsPort > 0) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(work)));
            https.createContext("/", saving(byHost, store));
            servers.add(https);
        }
        if (httpPort > 0) {
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            http.createContext("/", saving(byHost, store));
            servers.add(http);
        }
        for (HttpServer server : servers) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        int webPort = today.isEmpty() ? webServer.getAddress().getPort()
                : Dated.relay(loopback, port, webServer.getAddress().getPort(), LocalDate.parse(today));

        Path hosts = Path.of("stubs/services/hosts").toAbsolutePath();
        if (!Files.isRegularFile(hosts)) hosts = Path.of("services/hosts").toAbsolutePath();
        System.out.println("[services] web service on http://" + loopback.getHostAddress() + ":" + webPort
                + "/ (syncApiUrl), gallery owner " + owner
                + ", state " + (path(args, "--data") == null ? "in memory" : "in " + path(args, "--data"))
                + (today.isEmpty() ? "" : ", dated " + today));
        if (httpsPort > 0 || httpPort > 0) {
            System.out.println("[services] " + String.join(", ", HOSTS.subList(0, 5)) + " on"
                    + (httpsPort > 0 ? " https :" + httpsPort : "") + (httpPort > 0 ? " http :" + httpPort : ""));
        }
        System.out.println("[services] client flags: -Djdk.net.hosts.file=" + hosts + (httpsPort <= 0 ? ""
                : " -Djavax.net.ssl.trustStore=" + work.resolve("truststore.p12")
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12"));
        System.out.println("[services] access tokens: standin.<32-hex uuid>.<name>");
    }

    /** Saves the state after every request that may have changed it. */
    private static HttpHandler saving(HttpHandler handler, Store store) {
        return exchange -> {
            boolean reads = exchange.getRequestMethod().equals("HEAD")
                    || exchange.getRequestMethod().equals("GET") && !exchange.getRequestURI().getPath().startsWith("/minecraft/");
            handler.handle(exchange);
            if (!reads) store.save();
        };
    }

    /**
     * The TLS context: a self-signed certificate for the stand-in host names, made once with the
     * JDK's keytool in the work folder, with a trust store holding it for the client.
     */
    private static SSLContext tls(Path work) throws Exception {
        Path keystore = work.resolve("services.p12");
        Path cert = work.resolve("services.crt");
        Path truststore = work.resolve("truststore.p12");
        if (!Files.isRegularFile(keystore) || !Files.isRegularFile(truststore)) {
            Files.deleteIfExists(keystore);
            Files.deleteIfExists(truststore);
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) san.append("dns:").append(host).append(',');
            san.append("ip:127.0.0.1");
            keytool("-genkeypair", "-alias", "services", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in services", "-ext", san.toString(), "-keystore", keystore.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "services", "-file", cert.toString(), "-keystore", keystore.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "services", "-file", cert.toString(), "-keystore", truststore.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }

    private static String arg(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    private static Path path(String[] args, String name) {
        String value = arg(args, name, "");
        return value.isEmpty() ? null : Path.of(value).toAbsolutePath();
    }
}
