package me.zalvivo.capesmod.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.sync.Notices;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Asks the sync site once per session for the store release, then tells the player whether it is
 * newer.
 */
public final class Updater {
    /**
     * Whether updates are installed automatically. They are not: the mod only ever tells players
     * that an update is available.
     */
    public static final boolean AUTOMATIC = false;

    private static final String STORE = "curseforge";
    /**
     * Clickable links must start with this, so it has to follow STORE.
     */
    private static final String STORE_PAGES = "modrinth".equals(STORE) ? "https://modrinth.com/"
            : "https://www.curseforge.com/";
    /** Waited on after the first tick before the site is asked. */
    private static final long FIRST_LOOK_MS = 30_000L;
    /** Waited on between two questions to the site, so also after a failure. */
    private static final long RETRY_MS = 10 * 60_000L;
    /** After this long the same message may be said again. */
    private static final long SAID_AGAIN_MS = 10 * 60_000L;

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** The store release found for this build and this Minecraft version, or empty. */
    private static volatile String latest = "";
    /** What to click for it: its store page, or empty when there is none to show. */
    private static volatile String link = "";
    /** True once the site has answered at all. */
    private static volatile boolean checked;
    /** True when the player is still to be told once the answer is there. */
    private static volatile boolean owed;
    /** What we last said, kept so that a reconnect does not say it all over again. */
    private static volatile String said = "";
    private static volatile long saidAt;
    private static boolean looked;
    private static long startedAt;
    private static long lastLook;

    private Updater() {}

    /**
     * Always empty, since nothing is ever downloaded.
     */
    public static String waiting() {
        return "";
    }

    public static void install() {}

    public static void tidy() {}

    /**
     * Tells the player the update state when it is already known, and otherwise remembers to tell
     * them once the site has answered.
     */
    public static synchronized void joined() {
        // This is the only path that tells the player at once. Otherwise look() or a later join
        // tells them.
        if (checked) {
            tell();
        } else {
            owed = true;
            // Skip the usual wait before the first question.
            startedAt = 1;
        }
    }

    public static void tick() {
        // A failed look leaves looked false, so the question is asked again every RETRY_MS.
        if (looked || CapesConfig.getSyncApiUrl().isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (startedAt == 0) {
            startedAt = now;
        }
        if (now - startedAt < FIRST_LOOK_MS || now - lastLook < RETRY_MS) {
            return;
        }
        lastLook = now;
        // The request runs off the game thread, and as a daemon so it cannot keep the game from
        // closing.
        Thread thread = new Thread(Updater::look, "capesmod-update-check");
        thread.setDaemon(true);
        thread.start();
    }

    private static void look() {
        // On failure nothing changes, so checked and owed stay as they were.
        JsonObject answer = ask();
        if (answer == null) {
            return;
        }
        String version = text(answer, "version");
        String url = text(answer, "url");
        // The site's answer leads to a click, so only ever open an address on the store's own pages.
        link = url.startsWith(STORE_PAGES) ? url : "";
        // latest is only ever set alongside a link, which tell() relies on when building its URI.
        latest = link.isEmpty() ? "" : version;
        synchronized (Updater.class) {
            checked = true;
            looked = true;
            if (owed) {
                owed = false;
                // Hand off to the client thread, which owns the player and chat.
                Minecraft.getInstance().execute(Updater::tell);
            }
        }
    }

    private static void tell() {
        if (Minecraft.getInstance().player == null) {
            // Not in a world yet; say it once the player joins one.
            owed = true;
            return;
        }

        // What is said is remembered, so that opening another world does not say it all over
        // again -- but only for a while.
        String key = CapesModClient.VERSION + " " + latest;
        long now = System.currentTimeMillis();
        // For example, a message said at minute 0 stays silent on a rejoin at minute 5 and is
        // repeated at minute 11.
        if (key.equals(said) && now - saidAt < SAID_AGAIN_MS) {
            return;
        }
        said = key;
        saidAt = now;

        MutableComponent message = Component.literal(Lang.raw("capesmod.chat.prefix")).withStyle(ChatFormatting.AQUA)
                .append(Component.literal(Lang.raw("capesmod.update.running", CapesModClient.VERSION)).withStyle(ChatFormatting.GRAY));
        // An empty or older latest gives the "current" message.
        if (!latest.isEmpty() && Range.compare(latest, CapesModClient.VERSION) > 0) {
            // Always a plain page to download by hand.
            final URI store = URI.create(link);
            message.append(Component.literal(Lang.raw("capesmod.update.curseforge", latest)).withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(Lang.raw("capesmod.update.curseforge.link")).withStyle(style -> style
                            .withColor(ChatFormatting.AQUA).withUnderlined(true)
                            .withClickEvent(new ClickEvent.OpenUrl(store))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal(Lang.raw("capesmod.update.curseforge.hover"))))));
        } else {
            message.append(Component.literal(Lang.raw("capesmod.update.current")).withStyle(ChatFormatting.GREEN));
        }
        Notices.say(message);
    }

    @Nullable
    private static JsonObject ask() {
        // Returns null on any failure: a network error, a status other than 200, or a body that is
        // not a JSON object.
        try {
            String base = CapesConfig.getSyncApiUrl().trim();
            // Without this, a base ending in "/" would give "//update".
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            String query = "/update/" + STORE
                    + "?mc=" + URLEncoder.encode(runningMinecraft(), StandardCharsets.UTF_8)
                    + "&target=" + URLEncoder.encode(builtFor(), StandardCharsets.UTF_8);
            HttpResponse<String> answer = CLIENT.send(HttpRequest.newBuilder(URI.create(base + query))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "CapesMod/" + CapesModClient.VERSION + " (+fabric; " + STORE + ")")
                    .header("X-Capes-Build", CapesModClient.VERSION)
                    .GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (answer.statusCode() != 200) {
                return null;
            }
            return JsonParser.parseString(answer.body()).getAsJsonObject();
        } catch (Exception network) {
            if (network instanceof InterruptedException) {
                // Keeps the interrupt visible to the thread that called this.
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    private static String runningMinecraft() {
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /** The build target: the part of this mod's version after the "+". */
    private static String builtFor() {
        String version = FabricLoader.getInstance().getModContainer("capesmod")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        // "1.4.0+1.21.1" gives "1.21.1", and a version without "+" gives "".
        int plus = version.indexOf('+');
        return plus < 0 ? "" : version.substring(plus + 1);
    }

    private static String text(JsonObject json, String key) {
        // A missing key or a non-primitive value gives "". A number comes back in its string form.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }
}
