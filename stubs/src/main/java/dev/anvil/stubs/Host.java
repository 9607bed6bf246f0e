// Stand-in for the game itself and its player: the host example. It starts the client stand-in in a
// game directory, launches the mod through the loader stand-in, joins the game-server stand-in
// loaded from a house file, ticks 20 times a second and reads standard input as the player.
package dev.anvil.stubs;

import dev.anvil.stubs.launch.Launch;
import dev.anvil.stubs.server.HousingServer;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

/**
 * {@code Host [--game-dir DIR] [--house FILE] [--latest VERSION]}. Each line of standard input is
 * one player action, taken on the client thread after a tick: {@code /...} a command typed into chat (client commands
 * first, else sent to the server), any other text a chat message, {@code !...} the player's hands
 * (see {@link #hands}). What the player would see in chat, and each screen change, is printed one
 * line each. End of input quits, after the waits before it.
 */
public final class Host {

    /** Marks the end of standard input in the line queue. */
    private static final String END = new String("end of input");

    private final class_310 client;
    private final class_634 connection;
    private final HousingServer server;
    private int waitTicks;
    /** Keys pressed by the last line, let go after its tick. */
    private final List<Integer> releases = new ArrayList<>();
    private String lastScreen = describe(null);

    private Host(Path house) throws Exception {
        client = new class_310();
        // Chat shows legacy formatting codes as colours, not as text.
        client.chatListener = line -> System.out.println(line.replaceAll("\u00a7.", ""));
        client.screenListener = screen -> {
            String line = describe(screen);
            if (!line.equals(lastScreen)) System.out.println(line);
            lastScreen = line;
        };
        class_2535 link = new class_2535(new EmbeddedChannel());
        connection = new class_634(client, link);
        server = new HousingServer(house);
        server.attach(link);
        connection.connect();
        server.login();
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(option(args, "--game-dir", "target/anvil-run"));
        Path house = Path.of(option(args, "--house", "stubs/house.json"));
        if (Host.class.getClassLoader() == Launch.class.getClassLoader()) {
            // Started from the class path: launch the mod, then run again inside the game class loader.
            Files.createDirectories(gameDir);
            if (System.getProperty("anvil.updateUrl") == null) {
                // The update check asks the release-server stand-in on loopback, never the internet.
                ReleaseServerStandIn releases = new ReleaseServerStandIn(option(args, "--latest", "1.0.0"),
                        "https://releases.invalid/latest");
                System.setProperty("anvil.updateUrl", releases.url());
            }
            Launch.run(Host.class.getName(), gameDir, args);
            System.out.flush();
            System.exit(0);
        }
        new Host(house).run();
    }

    /** Ticks 20 times a second (tick, then a frame); after each, the next typed line unless a wait is running. */
    private void run() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            client.tick();
            client.render();
            releases.forEach(client::keyRelease);
            releases.clear();
            // A slow tick delays the next ones rather than bunching them up.
            next = Math.max(next + 50_000_000L, System.nanoTime());
            LockSupport.parkNanos(next - System.nanoTime());
            if (waitTicks > 0) {
                waitTicks--;
                continue;
            }
            String line = lines.poll();
            if (line == END || "!quit".equals(line)) break;
            if (line == null) continue;
            try {
                type(line.strip());
            } catch (RuntimeException e) {
                System.err.println("line '" + line + "' failed: " + e);
            }
        }
        connection.disconnect();
    }

    /** One typed line. */
    private void type(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) connection.method_45730(line.substring(1));
        else if (line.startsWith("!")) hands(line.substring(1));
        else connection.sendChat(line);
    }

    /**
     * {@code key ctrl+s [down|up]}, {@code type text}, {@code click x y [right]}, {@code release x y [right]},
     * {@code scroll x y dy}, {@code slot N [right|shift]}, {@code esc}, {@code gamemode mode},
     * {@code attack x y z}, {@code wait N}, {@code screen}, {@code house}.
     */
    private void hands(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "key" -> key(w[1], w.length > 2 ? w[2] : "");
            case "type" -> client.typeChars(line.substring(Math.min(line.length(), 5)));
            case "click" -> client.mouseClick(num(w[1]), num(w[2]), w.length > 3 && w[3].equals("right") ? 1 : 0);
            case "release" -> client.mouseRelease(num(w[1]), num(w[2]), w.length > 3 && w[3].equals("right") ? 1 : 0);
            case "scroll" -> client.mouseScroll(num(w[1]), num(w[2]), num(w[3]));
            case "slot" -> {
                class_746 player = client.field_1724;
                String how = w.length > 2 ? w[2] : "";
                client.field_1761.method_2906(player.field_7512.field_7763, Integer.parseInt(w[1]),
                        how.equals("right") ? 1 : 0, how.equals("shift") ? class_1713.QUICK_MOVE : class_1713.field_7790, player);
            }
            case "esc" -> key("esc", "");
            case "gamemode" -> connection.method_45730("gamemode " + w[1]);
            case "attack" -> {
                class_2338 pos = new class_2338(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                String block = client.field_1687.method_8320(pos).method_26204().toString();
                boolean started = client.field_1761.method_2910(pos, class_2350.UP);
                System.out.println((started ? "breaking " : "not breaking ") + block + " at " + pos);
            }
            case "wait" -> waitTicks = Integer.parseInt(w[1]);
            case "screen" -> printScreen();
            case "house" -> System.out.println(server.house());
            default -> System.err.println("unknown line: !" + line);
        }
    }

    /**
     * Presses a key with its modifiers ({@code ctrl+shift+z}) and lets go after the tick, so the tick
     * sees it held; {@code down} or {@code up} alone holds or lets go until told otherwise.
     */
    private void key(String keys, String held) {
        int mods = 0;
        for (String part : keys.toLowerCase().split("\\+")) {
            int code = keyCode(part);
            if (held.equals("up")) {
                client.keyRelease(code);
                continue;
            }
            client.keyPress(code, mods);
            if (!held.equals("down")) releases.add(0, code);
            mods |= switch (code) {
                case 340, 344 -> 1;
                case 341, 345 -> 2;
                case 342, 346 -> 4;
                case 343, 347 -> 8;
                default -> 0;
            };
        }
    }

    /** GLFW key code of a key name: a letter, digit or sign, {@code f1}…, or a named key. */
    private static int keyCode(String name) {
        if (name.matches("f\\d+")) return 289 + Integer.parseInt(name.substring(1));
        if (name.length() == 1) return Character.toUpperCase(name.charAt(0));
        return switch (name) {
            case "space" -> 32;
            case "esc", "escape" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "insert" -> 260;
            case "delete" -> 261;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            case "pageup" -> 266;
            case "pagedown" -> 267;
            case "home" -> 268;
            case "end" -> 269;
            case "shift" -> 340;
            case "ctrl" -> 341;
            case "alt" -> 342;
            case "super" -> 343;
            case "rshift" -> 344;
            case "rctrl" -> 345;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    /** The open screen's class and title, then each non-empty slot of its menu: name and lore lines. */
    private void printScreen() {
        class_437 screen = client.field_1755;
        System.out.println(describe(screen));
        if (!(screen instanceof class_465<?> container)) return;
        class_1703 menu = container.method_17577();
        for (class_1735 slot : menu.field_7761) {
            class_1799 stack = slot.method_7677();
            if (stack.method_7960()) continue;
            StringBuilder line = new StringBuilder("slot " + slot.index + ": " + stack.method_7964().getString());
            class_9290 lore = stack.method_58694(class_9334.field_49632);
            if (lore != null) for (class_2561 text : lore.comp_2400()) line.append(" | ").append(text.getString());
            System.out.println(line);
        }
    }

    private static String describe(class_437 screen) {
        if (screen == null) return "screen: none";
        String name = screen.getClass().getSimpleName();
        return "screen: " + (name.isEmpty() ? screen.getClass().getName() : name) + " '" + screen.getTitle().getString() + "'";
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** The value after the last {@code name} in the arguments, else {@code fallback}. */
    private static String option(String[] args, String name, String fallback) {
        String value = fallback;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) value = args[i + 1];
        }
        return value;
    }
}
