package standin.host;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in host (not a game class): the dedicated server's main. It calls the mods' "main"
 * entrypoints and runs the stand-in server on loopback: {@code --server-mode --port P}.
 */
public final class Server {
    private Server() {
    }

    public static void main(String[] args) throws Exception {
        int port = 25565;
        Path gameDir = Path.of("run-server");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        FabricLoader.init(gameDir);
        for (ModInitializer main : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) main.onInitialize();
        MinecraftServer server = new MinecraftServer(port);
        System.out.println("[server] listening on 127.0.0.1:" + server.port());
        server.run();
    }
}
