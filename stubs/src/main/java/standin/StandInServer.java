// Stand-in for a Paper server (the host program): players, worlds, scheduler, scoreboards, plugins,
// event dispatch and the commands of each plugin's plugin.yml, all in memory.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInServer implements Server, PluginManager, ScoreboardManager, ServicesManager {
    private final File pluginsFolder;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInScoreboard mainScoreboard = new StandInScoreboard();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    public final List<String> consoleMessages = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            consoleMessages.add(message);
            System.out.println(message);
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean isOp() {
            return true;
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private record Handler(Listener listener, Method method, Plugin plugin, int priority) {
    }

    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        worlds.put("world", new StandInWorld("world", World.Environment.NORMAL));
        worlds.put("world_nether", new StandInWorld("world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new StandInWorld("world_the_end", World.Environment.THE_END));
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public StandInScheduler scheduler() {
        return scheduler;
    }

    public StandInWorld getWorld(String name) {
        return worlds.get(name);
    }

    /** Loads the plugin whose plugin.yml the class loader holds, registers its commands, and enables it. */
    public JavaPlugin enablePlugin(ClassLoader loader) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(this, loader, pluginsFolder);
        addPlugin(plugin);
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> values = entry.getValue();
            List<String> aliases = new ArrayList<>();
            if (values.get("aliases") instanceof List<?> list) for (Object alias : list) aliases.add(String.valueOf(alias));
            PluginCommand command = new PluginCommand(entry.getKey(), plugin, aliases,
                    values.get("permission") == null ? null : String.valueOf(values.get("permission")),
                    values.get("usage") == null ? "" : String.valueOf(values.get("usage")));
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Disables every plugin and stops its tasks, as a server does on stop. */
    public void shutdown() {
        for (Plugin plugin : plugins.values()) {
            if (plugin instanceof JavaPlugin java && java.isEnabled()) {
                java.setEnabled(false);
                scheduler.cancelTasks(plugin);
            }
        }
        handlers.clear();
    }

    /** The player of that name, online or not, made on first use. */
    StandInPlayer prepare(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new StandInPlayer(this, name, new Location(worlds.get("world"), 0.5, 64, 0.5, 0f, 0f)));
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = prepare(name);
        if (player.isOnline()) return player;
        player.setOnline(true);
        online.add(player);
        System.out.println(name + " joined the game");
        callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = known.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.isOnline()) return;
        callEvent(new PlayerQuitEvent(player, name + " left the game"));
        online.remove(player);
        player.setOnline(false);
        System.out.println(name + " left the game");
    }

    boolean hasPermission(StandInPlayer player, String permission) {
        // Only the permission defaults declared in plugin.yml files decide here, with the last
        // plugin found that declares the node winning; Bukkit also weighs permission attachments
        // and child permissions.
        String fallback = "op";
        for (Plugin plugin : plugins.values()) {
            String value = plugin.getDescription().getPermissionDefaults().get(permission);
            if (value != null) fallback = value;
        }
        return switch (fallback.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !player.isOp();
            default -> player.isOp();
        };
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        for (StandInPlayer player : online) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (found == null || player.getName().length() < found.getName().length())) found = player;
        }
        return found;
    }

    @Override
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        List<Entity> selected = new ArrayList<>();
        switch (selector) {
            case "@a" -> selected.addAll(online);
            case "@s" -> {
                if (sender instanceof Entity entity) selected.add(entity);
            }
            case "@r" -> {
                if (!online.isEmpty()) selected.add(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            }
            case "@p" -> {
                Location origin = sender instanceof Entity entity ? entity.getLocation()
                        : new Location(worlds.get("world"), 0, 64, 0, 0f, 0f);
                online.stream().filter(player -> player.getWorld() == origin.getWorld())
                        .min(Comparator.comparingDouble(player -> player.getLocation().distance(origin)))
                        .ifPresent(selected::add);
            }
            // Only the plain @a, @s, @r and @p are known here, and anything else, @e or a selector
            // with arguments included, throws, while Bukkit accepts the full vanilla selector
            // syntax.
            default -> throw new IllegalArgumentException("Unsupported selector: " + selector);
        }
        return selected;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            if (!command.getExecutor().onCommand(sender, command, label, args) && !command.getUsage().isEmpty()) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
            }
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            command.getPlugin().getLogger().severe("Unhandled exception executing command '" + label + "': " + e);
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public int getPort() {
        // Fixed at the default port in this stub, whatever a server would have configured.
        return 25565;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Plugin and priority are ignored and a second provider for the same service replaces the
        // first; Bukkit keeps every provider and load gives the one of highest priority.
        services.put(service, provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        return service.cast(services.get(service));
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return mainScoreboard;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // Only public methods are found and ignoreCancelled is never read, so handlers also
            // get cancelled events; Bukkit registers the listener's non-public handler methods too
            // and skips cancelled events for handlers that set ignoreCancelled.
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, plugin, handler.priority().ordinal()));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparingInt(Handler::priority));
        for (Handler handler : ordered) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || !handler.plugin().isEnabled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().severe("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
