// The stand-in host's start: loads a plugin jar as a Paper server loads plugins/*.jar, enables it, ticks
// 20 times a second and takes console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.scoreboard.Team;

import me.clip.placeholderapi.PlaceholderAPI;

public final class HostMain {
    private static final String HELP = "Console lines: join <name> | quit <name> | op <name> | deop <name> | <name> /<command> ... | /<command> ... "
            + "| tp <name> <x> <y> <z> [world] | gamemode <name> <mode> | papi <name> <text> | click <name> <slot> [right] | list | inv <name> "
            + "| with --geyser: join-bedrock <name> [language] | form <name> <button or value;value;...> "
            + "| with --voicechat: join-svc <name> (a player with the Simple Voice Chat mod) | disable-svc <name> [false] | stop";

    private static final Pattern PRIVATE_USE = Pattern.compile("[\uE000-\uF8FF]");

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -cp <stubs jar and libraries> standin.HostMain <plugin.jar> [server folder] [--geyser] [--voicechat]");
            System.exit(2);
        }
        File folder = new File(args.length > 1 ? args[1] : "server");
        StandInServer server = new StandInServer(new File(folder, "plugins"));
        server.addPlugin(new StandInPlugin(server, "PlaceholderAPI", "2.11.6"));
        List<String> flags = Arrays.asList(args).subList(Math.min(2, args.length), args.length);
        StandInGeyser geyser = flags.contains("--geyser") ? StandInGeyser.install(server) : null;
        StandInVoicechat voicechat = flags.contains("--voicechat") ? StandInVoicechat.install(server) : null;
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, HostMain.class.getClassLoader());
        server.enablePlugin(loader);
        if (voicechat != null) voicechat.start();
        System.out.println(HELP);

        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            long start = System.nanoTime();
            String line;
            while ((line = lines.poll()) != null) {
                boolean running = true;
                try {
                    running = handle(server, geyser, voicechat, line.trim());
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e);
                }
                if (!running) {
                    server.shutdown();
                    System.out.println("Server stopped");
                    System.exit(0);
                }
            }
            server.getScheduler().tick();
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) Thread.sleep(sleep);
        }
    }

    /** Runs one console line on the main thread; false on stop. */
    static boolean handle(StandInServer server, StandInGeyser geyser, StandInVoicechat voicechat, String line) {
        if (line.isEmpty()) return true;
        // A Paper console runs each line as a command, with no slash needed. Here only lines that
        // start with a slash go to dispatchCommand, and bare lines such as op, list or stop are
        // host verbs handled below.
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return true;
        }
        String[] words = line.split(" ");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (verb.equals("stop")) return false;
        if (verb.equals("list")) {
            for (Player online : server.getOnlinePlayers()) {
                Team team = server.getMainScoreboard().getEntryTeam(online.getName());
                System.out.println("[list] " + online.getName() + ": tab \"" + visible(online.getPlayerListName())
                        + "\", nametag \"" + visible(team == null ? "" : team.getPrefix()) + "\"");
            }
        } else if (words.length < 2) {
            System.out.println(HELP);
        } else if (words[1].startsWith("/")) {
            StandInPlayer player = (StandInPlayer) server.getPlayerExact(words[0]);
            if (player == null) System.out.println("No player online named " + words[0]);
            else server.dispatchCommand(player, line.substring(words[0].length() + 1));
        } else if (verb.equals("join")) {
            server.join(words[1]);
        } else if (verb.equals("join-bedrock") && geyser != null) {
            geyser.joinBedrock(server, words[1], words.length > 2 ? words[2] : "en_US");
        } else if (verb.equals("form") && geyser != null && server.getPlayerExact(words[1]) != null && words.length > 2) {
            geyser.connectionByUuid(server.getPlayerExact(words[1]).getUniqueId()).answer(line.split(" ", 3)[2]);
        } else if (verb.equals("join-svc") && voicechat != null) {
            voicechat.joinWithMod(words[1]);
        } else if (verb.equals("disable-svc") && voicechat != null && server.getPlayerExact(words[1]) != null) {
            voicechat.setDisabled(server.getPlayerExact(words[1]), words.length < 3 || Boolean.parseBoolean(words[2]));
        } else if (verb.equals("quit")) {
            server.quit(words[1]);
        } else {
            StandInPlayer player = (StandInPlayer) server.getPlayerExact(words[1]);
            if (player == null) System.out.println("No player online named " + words[1]);
            else playerLine(server, player, verb, words, line);
        }
        return true;
    }

    /** Mic icons are private-use glyphs that a resource pack draws: shown as their code points. */
    private static String visible(String text) {
        return PRIVATE_USE.matcher(text).replaceAll(glyph -> String.format("U+%04X", (int) glyph.group().charAt(0)));
    }

    private static void playerLine(StandInServer server, StandInPlayer player, String verb, String[] words, String line) {
        switch (verb) {
            case "op" -> {
                player.setOp(true);
                System.out.println("Made " + player.getName() + " a server operator");
            }
            case "deop" -> {
                player.setOp(false);
                System.out.println("Made " + player.getName() + " no longer a server operator");
            }
            case "tp" -> {
                World world = words.length > 5 ? server.getWorld(words[5]) : player.getWorld();
                if (words.length < 5 || world == null) {
                    System.out.println("Usage: tp <name> <x> <y> <z> [world|world_nether|world_the_end]");
                    return;
                }
                player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), player.getLocation().getYaw(), 0f));
                System.out.println("Teleported " + player.getName() + " to " + words[2] + " " + words[3] + " " + words[4] + " in " + world.getName());
            }
            case "click" -> player.click(Integer.parseInt(words[2]), words.length > 3 && "right".equalsIgnoreCase(words[3]));
            case "gamemode" -> player.setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "inv" -> {
                for (int slot = 0; slot < StandInPlayer.INVENTORY_SLOTS; slot++) {
                    ItemStack item = player.getItem(slot);
                    if (item == null) continue;
                    String book = item.getItemMeta() instanceof BookMeta meta && meta.getTitle() != null
                            ? " \"" + meta.getTitle() + "\", " + meta.getPages().size() + " pages" : "";
                    System.out.println("[inv] " + player.getName() + " " + slot + " " + item + book);
                }
            }
            case "papi" -> System.out.println("[papi] " + PlaceholderAPI.setPlaceholders(player,
                    line.substring(line.indexOf(words[1]) + words[1].length()).trim()));
            default -> System.out.println(HELP);
        }
    }
}
