/*
 * Loads pet models by id in the background and keeps them for the session. get answers at once
 * from the loaded map; otherwise it queues one fetch per id on a small daemon pool, guarded by the
 * loading set. fetch first publishes any copy kept on disk, then downloads from the sync server
 * and, if the bytes differ, saves and publishes those too. publish parses off the client thread
 * and hands texture registration and the map insert to the client thread. Failures are timestamped
 * so get waits a minute before trying that id again.
 */
package me.zalvivo.capesmod.pet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.config.CapesConfig;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public final class PetModels {

    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("capesmod").resolve("pets");
    private static final long RETRY_MS = 60_000L;
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * At most three fetches run at once; daemon threads do not keep the game from exiting.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "capesmod-pets");
        t.setDaemon(true);
        return t;
    });

    /**
     * loaded holds ready models, loading marks ids with a fetch queued or running, and failedAt
     * keeps the time of each id's last failure.
     */
    private static final Map<String, PetModel> loaded = new ConcurrentHashMap<>();
    private static final Set<String> loading = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> failedAt = new ConcurrentHashMap<>();

    private PetModels() {}

    /** The parsed model, or null while it loads or shortly after it failed. */
    @Nullable
    public static PetModel get(String id) {
        PetModel ready = loaded.get(id);
        if (ready != null) return ready;
        String name = nameOf(id);
        if (name == null) return null;
        Long failed = failedAt.get(id);
        if (failed != null && System.currentTimeMillis() - failed < RETRY_MS) return null;
        // add returns false while a fetch is pending, so calling get every frame still starts only
        // one.
        if (loading.add(id)) EXECUTOR.execute(() -> fetch(id, name));
        return null;
    }

    @Nullable
    private static String nameOf(String id) {
        if (id == null || !id.startsWith("pet.")) return null;
        String name = id.substring("pet.".length());
        // Only lowercase letters, digits and underscores, 1 to 32 long, so the name stays a single
        // segment in both the file path and the URL.
        return name.matches("[a-z0-9_]{1,32}") ? name : null;
    }

    private static void fetch(String id, String name) {
        Path file = DIR.resolve(name + ".json");
        byte[] cached = null;
        try {
            if (Files.exists(file)) cached = Files.readAllBytes(file);
        } catch (Exception ignored) {}
        // A kept copy shows at once, before the network answers.
        boolean shown = cached != null && publish(id, name, cached);

        byte[] fresh = null;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base() + "/pet/" + name))
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "CapesMod/" + CapesModClient.VERSION + " (+fabric)")
                    .header("X-Capes-Build", CapesModClient.VERSION)
                    .GET().build();
            HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() == 200) fresh = response.body();
            else CapesLog.warn("Pet {} not handed over: {}", name, response.statusCode());
        } catch (Exception e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            CapesLog.warn("Pet {} not downloaded: {}", name, e.toString());
        }
        // Saves and reparses only when the download is new or differs from the kept copy.
        if (fresh != null && (cached == null || !Arrays.equals(fresh, cached))) {
            try {
                Files.createDirectories(DIR);
                Files.write(file, fresh);
            } catch (Exception e) {
                CapesLog.warn("Pet {} not kept: {}", name, e.toString());
            }
            // publish is called before the or, so the fresh model is published even when the kept
            // one already was.
            shown = publish(id, name, fresh) || shown;
        }
        // With nothing published, loading has to be cleared here, since otherwise only publish's
        // client task clears it.
        if (!shown) failed(id);
    }

    private static boolean publish(String id, String name, byte[] bytes) {
        PetModel model;
        try {
            model = PetModel.parse(id, bytes);
        } catch (Exception e) {
            CapesLog.warn("Pet {} unreadable: {}", name, e.toString());
            return false;
        }
        // Registration and the map insert run on the client thread, so true means scheduled, not
        // yet registered.
        Minecraft.getInstance().execute(() -> {
            try {
                model.register();
                loaded.put(id, model);
            } catch (RuntimeException e) {
                CapesLog.warn("Pet {} could not be set up: {}", name, e.toString());
                failedAt.put(id, System.currentTimeMillis());
            } finally {
                loading.remove(id);
            }
        });
        return true;
    }

    private static void failed(String id) {
        failedAt.put(id, System.currentTimeMillis());
        loading.remove(id);
    }

    private static String base() {
        String url = CapesConfig.getSyncApiUrl().trim();
        // Strips one trailing slash so that joining "/pet/" gives a single slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
