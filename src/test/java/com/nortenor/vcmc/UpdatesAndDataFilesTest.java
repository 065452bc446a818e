/*
 * Checks background work at start-up and on join: the update check, the Bedrock pack export, the
 * audio-node settings and the skin cache. The update check talks to a RelayStandIn that serves a
 * temporary versions.json in place of Modrinth. Tests count log lines by prefix and look at files
 * in the plugin folder, in some cases before and after host.restart.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.RelayStandIn;
import standin.StandInPlayer;

class UpdatesAndDataFilesTest {
    /**
     * Counts log lines that begin with the given prefix.
     */
    private static long count(Host host, String prefix) {
        return host.log.stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** A Modrinth stand-in listing one release and a newer beta. */
    private static RelayStandIn modrinth(String release) throws Exception {
        Path versions = Files.createTempFile("versions", ".json");
        Files.writeString(versions, "[{\"version_number\":\"" + release + "\",\"version_type\":\"release\",\"status\":\"listed\"},"
                + "{\"version_number\":\"9.0.0-beta\",\"version_type\":\"beta\",\"status\":\"listed\"}]");
        return RelayStandIn.start(0, versions);
    }

    @Test
    void aNewerReleaseIsLoggedAndShownToAdminsOnJoin() throws Exception {
        RelayStandIn modrinth = modrinth("1.2.0");
        try (Host host = new Host("update-checker:", "  api-url: \"" + modrinth.url() + "\"").start()) {
            // The 9.0.0-beta listing is newer but not reported, so only releases count; 1.2.0
            // beats the installed 1.0.0.
            host.tickUntil(() -> count(host, "[VCMC] New plugin version available: 1.2.0 (installed: 1.0.0)") == 1);
            StandInPlayer admin = host.join("Admin");
            admin.setOp(true);
            StandInPlayer player = host.join("Player");
            host.ticks(41);
            assertTrue(admin.messages.contains("A new VCMC version is available: 1.2.0 (installed: 1.0.0)."));
            // Only the operator is told of the update on join.
            assertFalse(player.allMessages().contains("new VCMC version"));
        } finally {
            modrinth.stop();
        }
    }

    @Test
    void noNewerReleaseIsSilentAndAnUnreachableApiWarnsOnce() throws Exception {
        RelayStandIn modrinth = modrinth("1.0.0");
        try (Host host = new Host("update-checker:", "  api-url: \"" + modrinth.url() + "\"").start()) {
            // An equal release must stay silent, so several ticks and some wall time pass before
            // checking that neither message appeared.
            host.ticks(101);
            Thread.sleep(500);
            host.ticks(2);
            assertEquals(0, count(host, "[VCMC] New plugin version"));
            assertEquals(0, count(host, "[VCMC] Could not check"));
        } finally {
            modrinth.stop();
        }
        try (Host host = new Host("update-checker:", "  api-url: \"http://127.0.0.1:9\"").start()) {
            // Nothing answers on port 9 of loopback, so the check fails and warns exactly once.
            host.tickUntil(() -> count(host, "[VCMC] Could not check Modrinth updates") == 1);
        }
    }

    @Test
    void theBedrockPackIsExportedOnceAndTheAudioNodeIsAdvertisedOrRefused() throws Exception {
        try (Host host = new Host("audio-node:", "  enabled: true", "  id: \"node-1\"", "  gateway-url: \"https://gw.vcmc.example/\"").start()) {
            File pack = new File(host.plugin.getDataFolder(), "vcmc-bedrock-rp.zip");
            assertEquals(1, count(host, "[VCMC] Bedrock RP exported"));
            // The file date is set to a fixed value so a second export at restart would show as a
            // change.
            pack.setLastModified(1_000_000L);
            host.restart();
            // The log is still counted across the restart, so a count of 1 means the pack was not
            // written again.
            assertEquals(1, count(host, "[VCMC] Bedrock RP exported"));
            assertEquals(1_000_000L, pack.lastModified());
            host.link(host.join("Steve"));
            // The trailing slash of the gateway URL is dropped, and the single URL also fills the
            // gateways list.
            assertEquals("{\"version\":1,\"id\":\"node-1\",\"name\":\"VCMC Audio Node\",\"gateway\":\"https://gw.vcmc.example\",\"gateways\":[\"https://gw.vcmc.example\"]}",
                    host.nextSync().getAsJsonObject("audioNode").toString());
        }
        try (Host host = new Host("audio-node:", "  enabled: true", "  id: \"X\"", "  gateway-url: \"https://gw.vcmc.example\"").start()) {
            assertTrue(host.log.contains("[VCMC] Audio node disabled, config error: audio-node.id is invalid"));
            assertFalse(host.nextSync().has("audioNode"));
        }
        try (Host host = new Host("audio-node:", "  enabled: true", "  id: \"node-1\"", "  gateway-url: \"http://fdroid.example.org\"").start()) {
            // A plain http gateway for a named host disables the audio node.
            assertTrue(host.log.contains("[VCMC] Audio node disabled, config error: audio-node.gateway-url must use HTTPS"));
        }
        try (Host host = new Host("audio-node:", "  enabled: true", "  id: \"node-1\"", "  gateway-urls:", "  - \"http://[::1]:9000\"", "  - \"http://[fd00::2]/\"").start()) {
            // Plain http is accepted for these IPv6 literals, and the trailing slash of the second
            // one is dropped as well.
            assertEquals("[\"http://[::1]:9000\",\"http://[fd00::2]\"]", host.plugin.getAudioNodeAdvertisement().toJson().getAsJsonArray("gateways").toString());
        }
    }

    @Test
    void skinTexturesAreCachedOnJoinAndQuitAndReadBackOnStart() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            host.ticks(2);
            Path cache = host.folder.resolve("plugins/VCMC/native-skins.yml");
            String texture = steve.getPlayerProfile().getProperties().iterator().next().getValue();
            assertTrue(Files.readString(cache).contains("texture-value: " + texture));
            host.server.quit("Steve");
            host.restart();
            Files.delete(cache);
            host.join("Steve");
            host.ticks(61);
            // After the restart the texture was already known, so the new join does not write the
            // deleted cache file again.
            assertFalse(Files.exists(cache));
        }
    }
}
