package standin.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in launcher (not a game class), doing Fabric Loader's part: loads the game and the mod
 * through a class loader that applies the mods' mixins, then starts the stand-in client or
 * server, which call the entrypoints.
 *
 * <pre>
 *   client: --username NAME [--uuid HEX] [--accessToken TOKEN] [--server HOST:PORT] [--gameDir DIR]
 *   server: --server-mode --port P [--gameDir DIR]
 * </pre>
 */
public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Throwable {
        List<String> list = Arrays.asList(args);
        boolean server = list.contains("--server-mode");
        int dir = list.indexOf("--gameDir");
        System.setProperty("fabric.gameDir", dir >= 0 ? list.get(dir + 1) : "run");
        ClassLoader game = start(server);
        Thread.currentThread().setContextClassLoader(game);
        Method main = game.loadClass(server ? "standin.host.Server" : "standin.host.Client").getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Sets up Mixin with the mods' configs (read by the stand-in Fabric Loader) and returns the game's class loader. */
    public static synchronized ClassLoader start(boolean server) throws Exception {
        if (MixinService.loader != null) return MixinService.loader;
        TransformingLoader loader = new TransformingLoader(Launch.class.getClassLoader());
        MixinService.loader = loader;
        System.setProperty("mixin.service", MixinService.class.getName());
        System.setProperty("mixin.bootstrapService", MixinBootstrap.class.getName());
        org.spongepowered.asm.launch.MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(server ? MixinEnvironment.Side.SERVER : MixinEnvironment.Side.CLIENT);
        Object fabric = loader.loadClass("net.fabricmc.loader.api.FabricLoader").getMethod("getInstance").invoke(null);
        @SuppressWarnings("unchecked")
        List<String> configs = (List<String>) fabric.getClass().getMethod("mixinConfigs").invoke(fabric);
        for (String config : configs) Mixins.addConfiguration(config);
        loader.transformer(MixinService.transformerFactory.createTransformer());
        MixinExtrasBootstrap.init();
        MixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        return loader;
    }
}
