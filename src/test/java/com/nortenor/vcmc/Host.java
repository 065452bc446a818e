package com.nortenor.vcmc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.RelayStandIn;
import standin.StandInPlayer;
import standin.StandInPlugin;
import standin.StandInServer;

/**
 * The plugin in the stand-in host, the relay stand-in on a loopback port: the test thread is the main thread.
 */
public final class Host implements AutoCloseable {
    public final Path folder;
    public final RelayStandIn relay;
    public final StandInServer server;
    /**
     * A thread-safe list: tickUntil reads it while log records may be added from other threads.
     */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public VCMCPlugin plugin;
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** A server folder with config.yml lines of its own (relay-url is added), not started yet. */
    public Host(String... configLines) throws IOException {
        folder = Files.createTempDirectory("vcmc-host");
        relay = RelayStandIn.start(0, null);
        server = new StandInServer(folder.resolve("plugins").toFile());
        server.addPlugin(new StandInPlugin(server, "PlaceholderAPI", "2.11.6"));
        File dataFolder = folder.resolve("plugins/VCMC").toFile();
        dataFolder.mkdirs();
        // relay-url and server-ip come first, ahead of the test's own lines.
        StringBuilder config = new StringBuilder("relay-url: \"" + relay.url() + "\"\nserver-ip: \"127.0.0.1\"\n");
        boolean updateChecker = false;
        for (String line : configLines) {
            config.append(line).append('\n');
            // The update checker is switched off unless a test's own lines configure it.
            updateChecker |= line.startsWith("update-checker");
        }
        if (!updateChecker) config.append("update-checker:\n  enabled: false\n");
        Files.writeString(dataFolder.toPath().resolve("config.yml"), config.toString());
        // Gathers the VCMC logger's messages for start() and for failure output; close() removes
        // the handler, since the named logger outlives each Host.
        Logger.getLogger("VCMC").addHandler(handler);
    }

    /** Enables the plugin from the test class path and ticks until it is ready. */
    public Host start() throws Exception {
        plugin = (VCMCPlugin) server.enablePlugin(Host.class.getClassLoader());
        // Readiness is this exact log message, leading space included.
        tickUntil(() -> log.contains(" VCMC Voice Chat Ready"));
        return this;
    }

    /** A stop and a new start on the same folder, as a server restart. */
    public Host restart() throws Exception {
        // The same folder, so config.yml and the saved data are read again.
        server.shutdown();
        return start();
    }

    public String roomId() {
        return plugin.getCurrentRoomId();
    }

    /** The body of a sync built after this call. */
    public JsonObject nextSync() throws InterruptedException {
        // Waits for two more syncs: one already in progress may have been built before this call,
        // but the second is surely built after it.
        int seen = relay.roomView(roomId()).get("syncCount").getAsInt();
        tickUntil(() -> relay.roomView(roomId()).get("syncCount").getAsInt() >= seen + 2);
        return relay.roomView(roomId()).getAsJsonObject("lastSync");
    }

    /** Links the player's app: a code from the relay's app side, /verify, and the relay's answer applied. */
    public void link(StandInPlayer player) throws InterruptedException {
        String code = relay.app(roomId(), "link", new JsonObject()).get("code").getAsString();
        command(player, "verify " + code);
        // The relay's answer arrives later, so this ticks until the player counts as connected.
        tickUntil(() -> plugin.getPlayerManager().isConnected(player));
    }

    /** The app reports the player's voice state (and language) to the relay; waits until the plugin applied it. */
    public void appState(StandInPlayer player, String json) throws InterruptedException {
        JsonObject state = JsonParser.parseString(json).getAsJsonObject();
        state.addProperty("name", player.getName());
        relay.app(roomId(), "state", state);
        // Two nextSync rounds leave time for the state to reach the plugin and be applied before
        // the caller asserts.
        nextSync();
        nextSync();
    }

    /** The last message the player received. */
    public static String last(StandInPlayer player) {
        // Throws if the player has no messages.
        return player.messages.get(player.messages.size() - 1);
    }

    public StandInPlayer join(String name) {
        return server.join(name);
    }

    public void command(org.bukkit.command.CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) server.getScheduler().tick();
    }

    /** Ticks (with short pauses for the relay's answers) until the condition holds; fails after 10 s. */
    public void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline; each round ticks the scheduler once and sleeps 5 ms for network
        // replies.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met; log: " + log);
            server.getScheduler().tick();
            Thread.sleep(5);
        }
    }

    @Override
    public void close() {
        server.shutdown();
        relay.stop();
        // The handler is removed because the named logger is shared across Host instances.
        Logger.getLogger("VCMC").removeHandler(handler);
    }
}
