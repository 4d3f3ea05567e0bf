package me.zalvivo.capesmod.sync;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The player's account on the sync server, and its relation to the Minecraft
 * account.
 *
 * <p>The state is {@link State#UNKNOWN} until the server gives a usable answer.</p>
 */
public final class SpAccount {

    public enum State {
        /** Not asked yet, or no usable answer from the server. */
        UNKNOWN,
        /** The server reports a premium account; it is not asked again. */
        PREMIUM,
        /** Nothing on the server for this account. */
        NONE,
        /** A server account named {@link #account()} exists and is not linked. */
        ELSEWHERE,
        /** A server account named {@link #account()} is linked. */
        LINKED,
        /** The server reports the account as taken. */
        TAKEN
    }

    private static volatile State state = State.UNKNOWN;
    private static volatile String account = "";
    private static volatile String id = "";
    private static volatile boolean premiumName;
    private static volatile boolean asking;

    /** The first look waits a little, later ones are spaced out. */
    private static long nextLook;
    private static final long FIRST_LOOK_MS = 10_000;
    private static final long RETRY_MS = 300_000;
    private static final long AGAIN_MS = 3_600_000;

    private SpAccount() {
    }

    public static State state() {
        return state;
    }

    public static String account() {
        return account;
    }

    public static String id() {
        // The id is exposed only while LINKED, even if another state stored one.
        return state == State.LINKED ? id : "";
    }

    public static boolean premiumName() {
        return premiumName;
    }

    public static boolean asking() {
        return asking;
    }

    /** Asks the server now and then, on its own clock. */
    public static void tick() {
        // Once PREMIUM, the server is never asked again by tick.
        if (!CapeSyncHttp.enabled() || asking || state == State.PREMIUM) {
            return;
        }
        long now = System.currentTimeMillis();
        // Zero means not scheduled. The first tick only schedules a look 10 seconds later.
        if (nextLook == 0) {
            nextLook = now + FIRST_LOOK_MS;
            return;
        }
        if (now < nextLook) {
            return;
        }
        // Long.MAX_VALUE holds off further looks until the answer sets the real time.
        nextLook = Long.MAX_VALUE;
        refresh(() -> {
            nextLook = System.currentTimeMillis()
                    + (state == State.UNKNOWN ? RETRY_MS : AGAIN_MS);
            if (state == State.LINKED) {
                Favorites.retry();
            }
        });
    }

    public static void refresh(@Nullable Runnable done) {
        // A refresh while one is pending is dropped, and its done never runs.
        if (asking) {
            return;
        }
        asking = true;
        GalleryClient.spCall("/sp/status", new JsonObject(), response -> {
            asking = false;
            read(response);
            if (done != null) {
                done.run();
            }
        });
    }

    /** Registers an account on the server with the given password. */
    public static void register(String password, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("password", password);
        GalleryClient.spCall("/sp/register", body, r -> settled(r, done));
    }

    /** Links to an account that already exists on the server. */
    public static void link(String chosen, String password, Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("account", chosen);
        body.addProperty("password", password);
        GalleryClient.spCall("/sp/link", body, r -> settled(r, done));
    }

    private static void settled(@Nullable JsonObject response, Consumer<String> done) {
        String error = response == null ? "offline" : GalleryClient.text(response, "error");
        // Success needs no error and an "id" in the response. A null response reports "offline".
        if (error.isEmpty() && response != null && response.has("id")) {
            state = State.LINKED;
            account = GalleryClient.text(response, "account");
            id = GalleryClient.text(response, "id");
            // Unlike read, premiumName keeps its old value when the key is absent.
            if (response.has("premiumName")) {
                premiumName = response.get("premiumName").getAsBoolean();
            }
            Favorites.retry();
            CloudBackup.retry();
        }
        done.accept(error);
    }

    private static void read(@Nullable JsonObject status) {
        // A null or error answer sets UNKNOWN but leaves account, id and premiumName from before.
        if (status == null || status.has("error")) {
            state = State.UNKNOWN;
            return;
        }
        account = GalleryClient.text(status, "account");
        id = GalleryClient.text(status, "id");
        premiumName = status.has("premiumName") && status.get("premiumName").getAsBoolean();
        // Flags are checked in this order, so premium beats taken, taken beats linked, and linked
        // beats registered.
        if (status.has("premium") && status.get("premium").getAsBoolean()) {
            state = State.PREMIUM;
        } else if (status.has("taken") && status.get("taken").getAsBoolean()) {
            state = State.TAKEN;
        } else if (status.has("linked") && status.get("linked").getAsBoolean()) {
            state = State.LINKED;
        } else if (status.has("registered") && status.get("registered").getAsBoolean()) {
            state = State.ELSEWHERE;
        } else {
            state = State.NONE;
        }
    }
}
