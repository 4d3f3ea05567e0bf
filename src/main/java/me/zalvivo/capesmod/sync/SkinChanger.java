package me.zalvivo.capesmod.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.cape.CapeManager;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Changes the account's skin and cloak through the Mojang profile service with
 * the session's own access token, and keeps applied skins for later.
 *
 * <p>All requests run off the render thread and report back on it.</p>
 */
public final class SkinChanger {

    private static final String PROFILE = "https://api.minecraftservices.com/minecraft/profile";
    private static final String SKINS = "https://api.minecraftservices.com/minecraft/profile/skins";
    private static final String ACTIVE = "https://api.minecraftservices.com/minecraft/profile/skins/active";
    private static final String CAPE_ACTIVE = "https://api.minecraftservices.com/minecraft/profile/capes/active";
    /**
     * 1 << 20 is 1,048,576 bytes, the cap for a downloaded image.
     */
    private static final int MAX_BYTES = 1 << 20;
    private static final int RECENT_MAX = 8;

    private static final Path DIR = FabricLoader.getInstance().getConfigDir()
            .resolve("capesmod").resolve("skins");
    private static final Path INDEX = DIR.resolve("recent.json");

    /** Imgur page links only name the image; its file is this one. */
    private static final Pattern IMGUR_PAGE =
            Pattern.compile("^https?://(?:www\\.|i\\.)?imgur\\.com/([A-Za-z0-9]{5,10})(?:\\.(?:png|jpe?g|gif|webp))?$");

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** One account change at a time; the preview and capes fetch do not use it. */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    public enum Result { DONE, SIGNED_OUT, REFUSED, TOO_MANY, OFFLINE, FAILED, BUSY }

    /** A PNG the player used before, kept so it can be worn again. */
    public record Recent(Path file, boolean slim, long at) {}

    private SkinChanger() {}

    public static boolean busy() {
        return BUSY.get();
    }

    /** Uploads {@code bytes} as the account skin and reports the outcome here. */
    public static void apply(byte[] bytes, boolean slim, Consumer<Result> done) {
        run(() -> {
            // The boundary is this prefix plus the hex of System.nanoTime(), and the Content-Type
            // header below must carry the same value, or the server cannot split the parts.
            String part = "capesmod" + Long.toHexString(System.nanoTime());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The parts go in order, variant first and then the file. Each part opens with "--"
            // and the boundary, and its headers end with a blank CRLF line.
            text(body, "--" + part + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
                    + (slim ? "slim" : "classic") + "\r\n");
            text(body, "--" + part + "\r\nContent-Disposition: form-data; name=\"file\"; "
                    + "filename=\"skin.png\"\r\nContent-Type: image/png\r\n\r\n");
            body.writeBytes(bytes);
            // The leading CRLF ends the PNG bytes. The trailing "--" after the boundary closes the
            // whole form.
            text(body, "\r\n--" + part + "--\r\n");
            return HttpRequest.newBuilder(URI.create(SKINS))
                    .timeout(Duration.ofSeconds(20))
                    .header("Authorization", "Bearer " + token())
                    .header("Content-Type", "multipart/form-data; boundary=" + part)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                    .build();
        }, result -> {
            // A skin is kept on disk and MojangProof is told to forget only after a 2xx answer.
            // Any other result leaves both as they were.
            if (result == Result.DONE) {
                remember(bytes, slim);
                MojangProof.forget();
            }
            done.accept(result);
        });
    }

    /** Removes the uploaded skin so the default one shows again. */
    public static void reset(Consumer<Result> done) {
        run(() -> HttpRequest.newBuilder(URI.create(ACTIVE))
                        .timeout(Duration.ofSeconds(15))
                        .header("Authorization", "Bearer " + token())
                        .DELETE()
                        .build(),
                result -> {
                    if (result == Result.DONE) MojangProof.forget();
                    done.accept(result);
                });
    }

    /** Fetches the account's profile and lists the cloaks it owns. */
    public static void ownedCapes(BiConsumer<Result, List<OwnedCape>> done) {
        // This is a read, so it skips the BUSY guard and can overlap a change in progress.
        call(false, () -> HttpRequest.newBuilder(URI.create(PROFILE))
                        .timeout(Duration.ofSeconds(15))
                        .header("Authorization", "Bearer " + token())
                        .GET()
                        .build(),
                (result, body) -> done.accept(result,
                        result == Result.DONE ? capesIn(body) : List.of()));
    }

    /** Puts the given cloak on, or takes the cloak off with {@code null}. */
    public static void equipCape(@Nullable String capeId, Consumer<Result> done) {
        run(() -> {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(CAPE_ACTIVE))
                    .timeout(Duration.ofSeconds(15))
                    .header("Authorization", "Bearer " + token());
            // With a null capeId the cloak is removed with a bodiless DELETE instead of a PUT.
            if (capeId == null) return request.DELETE().build();
            JsonObject body = new JsonObject();
            body.addProperty("capeId", capeId);
            return request.header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
        }, result -> {
            if (result == Result.DONE) {
                MojangProof.forget();
                CapeManager.forgetOwnCape();
            }
            done.accept(result);
        });
    }

    /** Every cape on the account, with the one that is worn flagged. */
    private static List<OwnedCape> capesIn(String body) {
        List<OwnedCape> out = new ArrayList<>();
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("capes")
                    || !root.getAsJsonObject().get("capes").isJsonArray()) return out;
            for (JsonElement element : root.getAsJsonObject().getAsJsonArray("capes")) {
                if (!element.isJsonObject()) continue;
                JsonObject cape = element.getAsJsonObject();
                String id = text(cape, "id");
                // The profile returns the whole texture URL; its last segment is
                // the texture hash.
                String url = text(cape, "url");
                // A URL with no slash gives lastIndexOf -1, so the whole string is used as the
                // hash and must still pass the check below.
                String texture = url.substring(url.lastIndexOf('/') + 1)
                        .toLowerCase(Locale.ROOT);
                // Entries without an id, or whose hash is not 32 to 64 lowercase hex characters,
                // are skipped rather than failing the list.
                if (id.isEmpty() || !texture.matches("[0-9a-f]{32,64}")) continue;
                out.add(new OwnedCape(id, texture, text(cape, "alias"),
                        "ACTIVE".equalsIgnoreCase(text(cape, "state"))));
            }
        } catch (RuntimeException e) {
            CapesLog.warn("Could not read the account's capes: {}", e.getClass().getSimpleName());
        }
        return out;
    }

    /**
     * A missing key, JSON null, object or array all read as "".
     */
    private static String text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString() : "";
    }

    /** A cloak the account owns: its Mojang id, hash, name and whether it is worn. */
    public record OwnedCape(String id, String texture, String alias, boolean active) {}

    private static String token() {
        return Minecraft.getInstance().getUser().getAccessToken();
    }

    private static void text(ByteArrayOutputStream out, String value) {
        out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends one account change and reports back on the render thread. */
    private static void run(Supplier<HttpRequest> request, Consumer<Result> done) {
        call(true, request, (result, body) -> done.accept(result));
    }

    /**
     * One request to Mojang; mutations are mutually exclusive, reads run free.
     * The answered status is logged on every outcome.
     */
    private static void call(boolean mutating, Supplier<HttpRequest> request,
                             BiConsumer<Result, String> done) {
        // compareAndSet lets only one change start. A second one answers BUSY at once, on the
        // caller's thread rather than the render thread.
        if (mutating && !BUSY.compareAndSet(false, true)) {
            done.accept(Result.BUSY, "");
            return;
        }
        Thread worker = new Thread(() -> {
            Result result;
            String body = "";
            try {
                HttpResponse<String> response = CLIENT.send(request.get(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                int status = response.statusCode();
                body = response.body() == null ? "" : response.body();
                CapesLog.info("Mojang answered {} with {}",
                        mutating ? "a change to the account" : "the list of capes", status);
                // Any 2xx answer counts as DONE, for example 204. Other statuses map as 401 or 403
                // to SIGNED_OUT, 400 to REFUSED and 429 to TOO_MANY. Everything else, such as 404
                // or 500, is FAILED.
                result = status / 100 == 2 ? Result.DONE
                        : status == 401 || status == 403 ? Result.SIGNED_OUT
                        : status == 400 ? Result.REFUSED
                        : status == 429 ? Result.TOO_MANY
                        : Result.FAILED;
            } catch (IOException e) {
                CapesLog.warn("Could not reach Mojang for the account: {}", e.getClass().getSimpleName());
                result = Result.OFFLINE;
            } catch (InterruptedException e) {
                // This restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                result = Result.FAILED;
            } catch (RuntimeException e) {
                CapesLog.warn("A request to Mojang for the account failed: {}", e.getClass().getSimpleName());
                result = Result.FAILED;
            } finally {
                // BUSY is released in finally, so it is freed even when building the request
                // throws, and before the result is posted, so the callback can start the next
                // change.
                if (mutating) BUSY.set(false);
            }
            Result out = result;
            String answer = body;
            // Results always reach the caller on the render thread through Minecraft.execute.
            Minecraft.getInstance().execute(() -> done.accept(out, answer));
        }, "capesmod-skin");
        // The thread is a daemon so a pending request cannot keep the game from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Fetches the PNG behind a link the player pasted, for the preview.
     * Reports {@code null} when the link is rejected, the download fails or the
     * file is larger than the cap.
     */
    public static void download(String link, Consumer<byte[]> done) {
        URI source = linkOf(link);
        if (source == null) {
            done.accept(null);
            return;
        }
        Thread worker = new Thread(() -> {
            byte[] image = null;
            try {
                HttpRequest request = HttpRequest.newBuilder(source)
                        .timeout(Duration.ofSeconds(15))
                        .header("Accept", "image/png,image/*")
                        .header("User-Agent", "CapesAnywhere")
                        .GET()
                        .build();
                HttpResponse<InputStream> response =
                        CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (var in = response.body()) {
                    // A non-2xx answer reports null, and the stream is still closed by the
                    // try-with-resources.
                    if (response.statusCode() / 100 == 2) {
                        // Reading at most MAX_BYTES + 1 bytes means a 1,048,577-byte result marks
                        // the file as too large and reports null.
                        byte[] read = in.readNBytes(MAX_BYTES + 1);
                        // Reading one byte past the cap tells an oversized file
                        // apart without holding the rest of it.
                        image = read.length <= MAX_BYTES ? read : null;
                    }
                }
            } catch (IOException | RuntimeException e) {
                image = null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] out = image;
            Minecraft.getInstance().execute(() -> done.accept(out));
        }, "capesmod-skin-link");
        worker.setDaemon(true);
        worker.start();
    }

    /** Turns a pasted link into something downloadable, or rejects it outright. */
    @Nullable
    public static URI linkOf(String pasted) {
        String link = pasted == null ? "" : pasted.trim();
        // An imgur page names the image without naming its file; the file itself
        // is the same address with .png on it.
        Matcher imgur = IMGUR_PAGE.matcher(link);
        if (imgur.matches()) link = "https://i.imgur.com/" + imgur.group(1) + ".png";
        try {
            URI uri = URI.create(link);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // Only http or https links that have a host are accepted. Any other scheme, or a
            // string URI.create rejects, gives null.
            return scheme.equals("https") || scheme.equals("http") ? uri.getHost() != null ? uri : null : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Width and height out of the PNG header, or nothing that claims to be one. */
    @Nullable
    public static int[] pngSize(byte[] bytes) {
        // At least 24 bytes are needed: the signature start at 0 to 3, the IHDR chunk type at 12
        // to 15, then width and height.
        if (bytes == null || bytes.length < 24 || (bytes[0] & 0xFF) != 0x89
                || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G'
                || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
            return null;
        }
        return new int[] { readInt(bytes, 16), readInt(bytes, 20) };
    }

    /** Only 64x64 and 64x32 images, the player skin shapes, get past this. */
    public static boolean skinShaped(byte[] bytes) {
        int[] size = pngSize(bytes);
        return size != null && size[0] == 64 && (size[1] == 64 || size[1] == 32);
    }

    private static int readInt(byte[] bytes, int at) {
        // This reads big-endian, so bytes 00 00 00 40 give 64.
        return ((bytes[at] & 0xFF) << 24) | ((bytes[at + 1] & 0xFF) << 16)
                | ((bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF);
    }

    /** The skins worn before, newest first, dropping any file that is gone. */
    public static List<Recent> recent() {
        List<Recent> out = new ArrayList<>();
        try {
            if (!Files.isRegularFile(INDEX)) return out;
            JsonElement root = JsonParser.parseString(Files.readString(INDEX, StandardCharsets.UTF_8));
            if (!root.isJsonArray()) return out;
            for (JsonElement element : root.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                // A value of the wrong type throws, ending the read with only the entries found so
                // far.
                String name = entry.has("file") ? entry.get("file").getAsString() : "";
                // Only names this class would have written, so the index cannot
                // point anywhere but the folder.
                if (!name.matches("[0-9a-f]{16}\\.png")) continue;
                Path file = DIR.resolve(name);
                if (Files.isRegularFile(file)) {
                    out.add(new Recent(file, entry.has("slim") && entry.get("slim").getAsBoolean(),
                            entry.has("at") ? entry.get("at").getAsLong() : 0L));
                }
            }
        } catch (IOException | RuntimeException e) {
            CapesLog.warn("Could not read the recent skins: {}", e.getClass().getSimpleName());
        }
        return out;
    }

    /** Keeps an applied skin on disk so it can be offered again later. */
    private static void remember(byte[] bytes, boolean slim) {
        try {
            Files.createDirectories(DIR);
            // The first 16 hex characters of SHA-256 (8 bytes) name the file, so applying the same
            // image again overwrites it instead of adding a copy.
            String name = HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                    .substring(0, 16) + ".png";
            Files.write(DIR.resolve(name), bytes);

            List<Recent> kept = recent();
            JsonArray index = new JsonArray();
            JsonObject fresh = new JsonObject();
            fresh.addProperty("file", name);
            fresh.addProperty("slim", slim);
            fresh.addProperty("at", System.currentTimeMillis());
            index.add(fresh);
            // Seeding with the new name drops an older entry for the same file, moving it to the
            // front.
            List<String> seen = new ArrayList<>(List.of(name));
            for (Recent entry : kept) {
                String keepName = entry.file().getFileName().toString();
                if (seen.contains(keepName)) continue;
                // Past RECENT_MAX names, older files are deleted as well as left out. A ninth
                // distinct skin removes the oldest file.
                if (seen.size() >= RECENT_MAX) {
                    Files.deleteIfExists(entry.file());
                    continue;
                }
                seen.add(keepName);
                JsonObject old = new JsonObject();
                old.addProperty("file", keepName);
                old.addProperty("slim", entry.slim());
                old.addProperty("at", entry.at());
                index.add(old);
            }
            Files.writeString(INDEX, index.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            CapesLog.warn("Could not keep the skin for later: {}", e.getClass().getSimpleName());
        }
    }
}
