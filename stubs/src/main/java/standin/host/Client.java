package standin.host;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.SkinCustomizationScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Stand-in host (not a game class): the game's client main. It starts the client, calls the
 * mods' "main" then "client" entrypoints, and runs the game loop at 20 ticks a second, reading
 * one typed line (from a person or a script) per tick:
 *
 * <pre>
 *   /command ...          a chat command          key NAME / press NAME   a key (K, ESCAPE, ENTER, F5, ...)
 *   look                  the screen, or the world    click N | click X Y   left click (widget N or a point)
 *   rclick N | rclick X Y right click             drag N DX DY | drag X1 Y1 X2 Y2
 *   scroll N AMOUNT       scroll over widget N    type N TEXT             type into widget N
 *   drop PATH...          files dropped on the window
 *   join [HOST:PORT]      a server, or a world of one's own   leave
 *   move X Y Z            face YAW PITCH          use (right click in the world)
 *   wear elytra | wear    an elytra put on (or taken off) the chest
 *   skin                  the game's Skin Customization screen
 *   display X Y Z TEXT    a text display in the world (as a server's name plugin shows one)
 *   team NAME always|never|hideForOtherTeams|hideForOwnTeam   the name-tag rule of NAME's team
 *   wait N                N ticks                 quit
 * </pre>
 */
public final class Client {
    private static final Map<String, Integer> KEYS = new TreeMap<>(Map.of(
            "ESCAPE", 256, "ENTER", 257, "TAB", 258, "BACKSPACE", 259,
            "RIGHT", 262, "LEFT", 263, "DOWN", 264, "UP", 265, "F1", 290, "F5", 294));

    private final Minecraft minecraft;
    private int waiting;
    private MinecraftServer integrated;

    private Client(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws Exception {
        String name = arg(args, "--username", "Player");
        String uuid = arg(args, "--uuid", null);
        UUID id = uuid == null ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
                : UUID.fromString(uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        // The stand-in account services know a player by a token naming its id and name.
        String token = arg(args, "--accessToken", "standin." + id.toString().replace("-", "") + "." + name);
        FabricLoader.init(Path.of(arg(args, "--gameDir", "run")));
        Minecraft minecraft = new Minecraft(new User(name, id, token));
        // As the game does at start: the account's chat-signing keys are fetched. Waited for, so the
        // stand-in Mojang knows the account (it registers it on first use) before the mods ask about it.
        minecraft.getProfileKeyPairManager().prepareKeyPair().join();
        for (ModInitializer main : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) main.onInitialize();
        for (ClientModInitializer client : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            client.onInitializeClient();
        }
        Client host = new Client(minecraft);
        String server = arg(args, "--server", null);
        if (server != null) host.line("join " + server);
        host.run();
    }

    private static String arg(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    private void run() throws Exception {
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) input.add(l);
            } catch (Exception ignored) {
                // input closed
            }
            input.add("quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[ready] " + minecraft.getUser().getName());
        while (true) {
            long start = System.nanoTime();
            if (waiting > 0) {
                waiting--;
            } else {
                String next = input.poll();
                if (next != null) {
                    if (next.trim().equals("quit")) break;
                    try {
                        line(next.trim());
                    } catch (Exception e) {
                        System.out.println("[error] " + e);
                    }
                }
            }
            // Unlike the game, which draws many frames between ticks, this loop draws one frame
            // per tick and then sleeps out the rest of each 50 ms.
            minecraft.tick();
            minecraft.renderFrame();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) Thread.sleep(left);
        }
        minecraft.stop();
        if (minecraft.getConnection() != null) minecraft.disconnect();
        if (integrated != null) integrated.stop();
        System.out.println("[quit]");
        System.out.flush();
        System.exit(0);
    }

    private void line(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] w = line.split(" +");
        Screen screen = minecraft.gui.screen();
        switch (w[0]) {
            case "look" -> look();
            case "key", "press" -> key(w[1].toUpperCase(Locale.ROOT));
            case "click", "rclick" -> {
                int[] at = point(w, 1);
                click(at, w[0].equals("click") ? 0 : 1);
            }
            case "drag" -> {
                int[] from = point(w, 1);
                int[] to = w.length == 5 ? new int[] {Integer.parseInt(w[3]), Integer.parseInt(w[4])}
                        : new int[] {from[0] + Integer.parseInt(w[2]), from[1] + Integer.parseInt(w[3])};
                minecraft.mouseHandler.moveTo(from[0], from[1]);
                minecraft.mouseHandler.handleAccumulatedMovement();
                minecraft.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
                minecraft.mouseHandler.moveTo(to[0], to[1]);
                minecraft.mouseHandler.handleAccumulatedMovement();
                minecraft.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
            }
            case "scroll" -> {
                int[] at = point(w, 1);
                minecraft.mouseHandler.moveTo(at[0], at[1]);
                minecraft.mouseHandler.onScroll(0L, 0, Double.parseDouble(w[w.length - 1]));
            }
            case "type" -> {
                click(point(w, 1), 0);
                Screen now = minecraft.gui.screen();
                String text = line.substring(line.indexOf(w[1], line.indexOf(' ')) + w[1].length()).trim();
                if (now != null) now.charTyped(text);
            }
            case "drop" -> {
                List<Path> paths = new ArrayList<>();
                for (int i = 1; i < w.length; i++) paths.add(Path.of(w[i]).toAbsolutePath());
                if (screen != null) screen.onFilesDrop(paths);
            }
            case "join" -> join(w.length > 1 ? w[1] : null);
            case "leave" -> minecraft.disconnect();
            case "move" -> {
                if (minecraft.player != null) minecraft.player.moveTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), minecraft.player.getYRot(), minecraft.player.getXRot());
            }
            case "face" -> {
                if (minecraft.player != null) minecraft.player.moveTo(minecraft.player.getX(), minecraft.player.getY(),
                        minecraft.player.getZ(), Float.parseFloat(w[1]), Float.parseFloat(w[2]));
            }
            case "use" -> KeyMapping.click(Options.MOUSE_RIGHT);
            case "wear" -> {
                if (minecraft.player != null) minecraft.player.setItemSlot(EquipmentSlot.CHEST,
                        w.length > 1 && w[1].equals("elytra") ? new ItemStack(Items.ELYTRA) : ItemStack.EMPTY);
            }
            case "skin" -> minecraft.setScreenAndShow(new SkinCustomizationScreen(screen));
            case "display" -> {
                if (minecraft.level == null) return;
                Display.TextDisplay display = new Display.TextDisplay(minecraft.level);
                display.setPos(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                String text = line.substring(line.indexOf(w[3], line.indexOf(w[2]) + w[2].length()) + w[3].length()).trim();
                display.setTextRenderState(new Display.TextDisplay.TextRenderState(Component.literal(text.replace("\\n", "\n")), 200,
                        progress -> 255, 0x40000000));
                minecraft.level.addEntity(display);
            }
            case "team" -> {
                if (minecraft.level == null) return;
                PlayerTeam team = new PlayerTeam("team_" + w[1].toLowerCase(Locale.ROOT));
                for (Team.Visibility rule : Team.Visibility.values()) {
                    if (rule.name.equals(w[2])) team.setNameTagVisibility(rule);
                }
                minecraft.level.players().stream().filter(p -> p.getGameProfile().name().equalsIgnoreCase(w[1]))
                        .forEach(p -> p.setTeam(team));
            }
            case "wait" -> waiting = Integer.parseInt(w[1]);
            default -> System.out.println("[error] unknown input: " + line);
        }
    }

    /** A point: a widget's middle (by its index in "look"), or X Y. */
    private int[] point(String[] w, int at) {
        if (w.length > at + 1 && w[at + 1].matches("-?\\d+") && !w[0].equals("type") && !w[0].equals("scroll") && !w[0].equals("drag")
                || w[0].equals("drag") && w.length == 5) {
            return new int[] {Integer.parseInt(w[at]), Integer.parseInt(w[at + 1])};
        }
        Screen screen = minecraft.gui.screen();
        if (screen == null) throw new IllegalStateException("no screen");
        AbstractWidget widget = screen.renderables().get(Integer.parseInt(w[at]));
        int[] placed = Drawn.lastPlaced(widget);
        if (placed == null) throw new IllegalStateException("widget " + w[at] + " was not drawn");
        return new int[] {placed[0] + widget.getWidth() / 2, placed[1] + widget.getHeight() / 2};
    }

    private void click(int[] at, int button) {
        minecraft.mouseHandler.moveTo(at[0], at[1]);
        minecraft.mouseHandler.handleAccumulatedMovement();
        minecraft.mouseHandler.onButton(0L, new MouseButtonInfo(button, 0), 1);
        minecraft.mouseHandler.onButton(0L, new MouseButtonInfo(button, 0), 0);
    }

    private void key(String name) {
        int code = KEYS.getOrDefault(name, name.length() == 1 ? (int) name.charAt(0) : -1);
        if (code < 0) throw new IllegalArgumentException("unknown key " + name);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(code, 0, 0));
        } else if (code == 294) {
            CameraType[] all = CameraType.values();
            minecraft.options.setCameraType(all[(minecraft.options.getCameraType().ordinal() + 1) % all.length]);
            System.out.println("[camera] " + minecraft.options.getCameraType());
        } else if (code == 290) {
            minecraft.gui.hud.toggle();
        } else {
            KeyMapping.click(code);
        }
    }

    private void join(String address) throws Exception {
        if (minecraft.getConnection() != null) minecraft.disconnect();
        if (address == null) {
            if (integrated == null) {
                integrated = new MinecraftServer(0);
                Thread thread = new Thread(integrated::run, "Server thread");
                thread.setDaemon(true);
                thread.start();
            }
            address = "127.0.0.1:" + integrated.port();
        }
        int colon = address.lastIndexOf(':');
        minecraft.connect(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        System.out.println("[join] " + address);
    }

    private void command(String command) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = ClientCommands.getActiveDispatcher();
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                System.out.println("[chat] " + message.getString());
            }

            @Override
            public void sendError(Component message) {
                System.out.println("[chat] " + message.getString());
            }

            @Override
            public Minecraft getClient() {
                return minecraft;
            }
        };
        String root = command.split(" ")[0];
        if (!dispatcher.knows(root)) {
            System.out.println("[chat] Unknown or incomplete command: /" + command);
            return;
        }
        try {
            dispatcher.execute(command, source);
        } catch (IllegalArgumentException e) {
            System.out.println("[chat] " + e.getMessage() + ": /" + command);
        }
    }

    /** Prints the open screen (title, widgets, the text and widget sprites drawn), or the world's players and what was drawn on each. */
    private void look() {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            System.out.println("[look] screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
            List<AbstractWidget> widgets = screen.renderables();
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget w = widgets.get(i);
                int[] at = Drawn.lastPlaced(w);
                StringBuilder state = new StringBuilder();
                if (!w.visible) state.append(" hidden");
                else if (!w.active) state.append(" inactive");
                if (w.isFocused()) state.append(" focused");
                if (w instanceof EditBox box) state.append(" value=\"").append(box.getValue()).append('"');
                if (w instanceof AbstractSliderButton) state.append(" slider");
                System.out.println("[look]   " + i + " " + w.getClass().getSimpleName() + " \"" + w.getMessage().getString() + "\""
                        + (at == null ? "" : " at " + at[0] + "," + at[1]) + state);
            }
            Set<String> art = new LinkedHashSet<>();
            int fills = 0;
            for (Drawn.Item item : Drawn.lastGui()) {
                // Textures and fills go into the art line; the game's widget sprites show how a widget was dressed.
                if (item.kind().equals("fill")) fills++;
                else if (item.kind().equals("blit")) art.add(item.what());
                else System.out.println("[look]   " + item.kind() + " " + item.x() + "," + item.y() + " " + item.what());
            }
            // The pictures in one line: how many fills, and the textures blitted.
            System.out.println("[look]   art " + fills + " fills, " + String.join(" ", art));
            return;
        }
        if (minecraft.level == null) {
            System.out.println("[look] title screen (no world)");
            return;
        }
        System.out.println("[look] world, camera " + minecraft.options.getCameraType());
        minecraft.level.players().forEach(p -> {
            String name = p.getGameProfile().name();
            System.out.println("[look]   player " + name + " at " + Math.round(p.getX() * 10) / 10.0 + "," + Math.round(p.getY() * 10) / 10.0
                    + "," + Math.round(p.getZ() * 10) / 10.0);
            for (Drawn.Item item : Drawn.lastWorld()) {
                if (item.subject().equals(name)) System.out.println("[look]     " + item.kind() + " " + item.what());
            }
        });
        // Other entities (text displays), then what belongs to no entity (pets, balls).
        java.util.Set<String> players = new java.util.HashSet<>();
        minecraft.level.players().forEach(p -> players.add(p.getGameProfile().name()));
        String shown = "";
        for (Drawn.Item item : Drawn.lastWorld()) {
            if (players.contains(item.subject()) || item.subject().equals("world")) continue;
            if (!item.subject().equals(shown)) System.out.println("[look]   " + (shown = item.subject()));
            System.out.println("[look]     " + item.kind() + " " + item.what());
        }
        for (Drawn.Item item : Drawn.lastWorld()) {
            if (item.subject().equals("world")) System.out.println("[look]   world " + item.kind() + " " + item.what());
        }
    }
}
