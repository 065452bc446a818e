/*
 * Starts the plugin once and checks what a fresh start leaves behind. Every command is registered
 * with an executor, config.yml holds a room id and a 32-character token, and the Bedrock resource
 * pack is written to the data folder. The relay has received the server address, and at least one
 * sync arrives within the polling window.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PluginStartTest {
    @Test
    void startsRegistersCommandsWritesDataAndAnnouncesTheRoom() throws Exception {
        try (Host host = new Host().start()) {
            for (String name : new String[]{"verify", "menu", "admin", "book", "groups", "mute", "m", "force-volume", "force-distance"}) {
                assertNotNull(host.server.getPluginCommand(name).getExecutor(), name);
            }
            File data = host.plugin.getDataFolder();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            String roomId = config.getString("room-id");
            assertFalse(roomId.isEmpty());
            // Only the token length is checked, since the token's value is generated at start.
            assertEquals(32, config.getString("room-token").length());
            assertTrue(new File(data, "vcmc-bedrock-rp.zip").isFile());

            JsonObject address = host.relay.roomView(roomId).getAsJsonObject("address");
            assertEquals("127.0.0.1", address.get("ip").getAsString());
            assertEquals(25565, address.get("port").getAsInt());
            // syncCount above zero shows the periodic sync runs on its own, without a player
            // joining.
            host.tickUntil(() -> host.relay.roomView(roomId).get("syncCount").getAsInt() > 0);
        }
    }
}
