package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.services.Http.Call;
import standin.services.Http.Fail;

/**
 * Stand-in for the web service's pet room: pet games started by one player, seen by the others
 * near the same pets. Each announce reply hands the player a ticket ({@code petRoom.ticket});
 * {@code POST /pet/room/tell {ticket, owner, game, seed}} records a game with an owner's pet, and
 * {@code POST /pet/room/poll {ticket, owners[], since}} answers {@code at}, the games with those
 * owners' pets told by others after {@code since}, and, on the first poll ({@code since} 0),
 * how long each of those pets still rests (30 s after a ball game, 10 s after a cuddle).
 */
final class PetRoom {
    private static final long BALL_REST_MS = 30_000;
    private static final long CUDDLE_REST_MS = 10_000;
    /** Games older than the longest rest are forgotten. */
    private static final long KEEP_MS = BALL_REST_MS;
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Game(String owner, String game, int seed, String from, long at) {
    }

    /** Ticket → the announcing player's name. */
    private final Map<String, String> tickets = new HashMap<>();
    /** The ticket each player was handed last. */
    private final Map<String, String> ticketOf = new HashMap<>();
    private final List<Game> games = new ArrayList<>();

    PetRoom(Web web) {
        web.onAnnounce.add((caller, name, body, reply) -> {
            String key = name.toLowerCase(Locale.ROOT);
            String ticket = ticketOf.computeIfAbsent(key, k -> {
                byte[] bytes = new byte[16];
                RANDOM.nextBytes(bytes);
                return HexFormat.of().formatHex(bytes);
            });
            tickets.put(ticket, name);
            reply.add("petRoom", Http.json("ticket", ticket));
        });
        web.router.on("POST", "/pet/room/tell", this::tell).on("POST", "/pet/room/poll", this::poll);
    }

    private String holder(JsonObject body) {
        String name = tickets.get(Http.str(body, "ticket"));
        if (name == null) throw new Fail(403, "unknown ticket");
        return name;
    }

    private void tell(Call call) throws Exception {
        JsonObject body = call.json();
        String from = holder(body);
        String game = Http.str(body, "game");
        if (!game.equals("ball") && !game.equals("cuddle")) throw new Fail(400, "unknown game");
        forget();
        games.add(new Game(Http.str(body, "owner"), game, body.get("seed").getAsInt(), from, System.currentTimeMillis()));
        call.ok(Http.json("ok", "told"));
    }

    private void poll(Call call) throws Exception {
        JsonObject body = call.json();
        String asker = holder(body);
        long since = body.has("since") ? body.get("since").getAsLong() : 0;
        Set<String> owners = new HashSet<>();
        if (body.has("owners")) for (JsonElement e : body.getAsJsonArray("owners")) owners.add(e.getAsString().toLowerCase(Locale.ROOT));
        forget();
        long now = System.currentTimeMillis();
        JsonArray heard = new JsonArray();
        Map<String, Long> rests = new HashMap<>();
        for (Game g : games) {
            if (!owners.contains(g.owner().toLowerCase(Locale.ROOT))) continue;
            if (since > 0 && g.at() > since && !g.from().equalsIgnoreCase(asker)) {
                JsonObject game = new JsonObject();
                game.addProperty("owner", g.owner());
                game.addProperty("game", g.game());
                game.addProperty("seed", g.seed());
                game.addProperty("from", g.from());
                heard.add(game);
            }
            long left = g.at() + (g.game().equals("ball") ? BALL_REST_MS : CUDDLE_REST_MS) - now;
            if (since == 0 && left > 0) rests.merge(g.owner(), left, Math::max);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("at", now);
        reply.add("games", heard);
        JsonArray resting = new JsonArray();
        rests.forEach((owner, left) -> {
            JsonObject rest = new JsonObject();
            rest.addProperty("owner", owner);
            rest.addProperty("millis", left);
            resting.add(rest);
        });
        reply.add("rests", resting);
        call.ok(reply);
    }

    private void forget() {
        long now = System.currentTimeMillis();
        games.removeIf(g -> now - g.at() > KEEP_MS);
    }
}
