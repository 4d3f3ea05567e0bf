package me.zalvivo.capesmod.pet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.config.CapesConfig;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Carries pet games to and from the sync service's pet room. The announce reply hands over a
 * room ticket; with it, games go out as they start and the room is asked, now and then, what
 * happened to the pets this client sees. One request at a time, off the game thread.
 */
public final class PetRelay {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "capesmod-pet-room");
        t.setDaemon(true);
        return t;
    });

    /** The room ticket from the last announce reply; empty until one came. */
    private static volatile String ticket = "";
    /** Games told but not sent yet. */
    private static final Queue<JsonObject> outgoing = new ConcurrentLinkedQueue<>();
    /** The poll asked for, sent when nothing else is on the way. */
    @Nullable private static volatile JsonObject poll;
    @Nullable private static volatile Consumer<JsonObject> heard;
    /** The room's clock at the last answer, so the next poll only hears what came after. */
    private static volatile long since;
    private static volatile boolean busy;

    private PetRelay() {}

    /** Keeps the room ticket an announce reply carries (called on an HTTP thread). */
    public static void remember(JsonObject announceReply) {
        if (!announceReply.has("petRoom") || !announceReply.get("petRoom").isJsonObject()) return;
        JsonObject room = announceReply.getAsJsonObject("petRoom");
        if (room.has("ticket")) ticket = room.get("ticket").getAsString();
    }

    /** Queues a game for the room. */
    static void send(JsonObject game) {
        outgoing.add(game);
    }

    /** Asks the room what happened to these owners' pets; the answer reaches {@code reply} on the game thread. */
    static void poll(List<String> owners, Consumer<JsonObject> reply) {
        JsonObject body = new JsonObject();
        JsonArray names = new JsonArray();
        owners.forEach(names::add);
        body.add("owners", names);
        heard = reply;
        poll = body;
    }

    /** Sends what is waiting, a game before a poll. */
    public static void tick() {
        if (busy || ticket.isEmpty() || CapesConfig.getSyncApiUrl().isBlank()) return;
        JsonObject game = outgoing.poll();
        JsonObject ask = game == null ? poll : null;
        if (game == null && ask == null) return;
        if (ask != null) {
            poll = null;
            ask.addProperty("since", since);
        }
        JsonObject body = game != null ? game : ask;
        String path = game != null ? "/pet/room/tell" : "/pet/room/poll";
        Consumer<JsonObject> answer = game != null ? null : heard;
        body.addProperty("ticket", ticket);
        busy = true;
        EXECUTOR.execute(() -> {
            try {
                HttpResponse<String> res = CLIENT.send(HttpRequest.newBuilder(URI.create(base() + path))
                        .timeout(Duration.ofSeconds(8))
                        .header("User-Agent", "CapesMod/" + CapesModClient.VERSION + " (+fabric)")
                        .header("X-Capes-Build", CapesModClient.VERSION)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                        .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (res.statusCode() / 100 != 2) {
                    // A stale ticket is dropped: the next announce brings a new one.
                    if (res.statusCode() == 403) ticket = "";
                    CapesLog.warn("Pet room {} refused with {}: {}", path, res.statusCode(), res.body());
                } else if (answer != null) {
                    JsonObject reply = JsonParser.parseString(res.body()).getAsJsonObject();
                    if (reply.has("at")) since = reply.get("at").getAsLong();
                    Minecraft.getInstance().execute(() -> answer.accept(reply));
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                CapesLog.warn("Pet room {} failed: {}", path, e.toString());
            } finally {
                busy = false;
            }
        });
    }

    private static String base() {
        String url = CapesConfig.getSyncApiUrl().trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
