package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.AppClientStandIn;
import standin.StandInPlayer;
import standin.StandInVoicechat;

class SvcInteropTest {
    @Test
    void svcPlayersAreInTheSyncAndGetNoStarterBook() throws Exception {
        try (Host plain = new Host().start()) {
            assertSame(VoiceInterop.NONE, plain.plugin.getVoiceInterop());
        }
        try (Host host = new Host()) {
            StandInVoicechat voicechat = StandInVoicechat.install(host.server);
            host.start();
            // voicechat.start runs after the plugin started, so the plugin's hooks are in place
            // when the mod comes up.
            voicechat.start();
            StandInPlayer steve = voicechat.joinWithMod("Steve");
            StandInPlayer alex = host.join("Alex");
            JsonObject sync = host.nextSync();
            // A mod user is alive without linking, while Alex without the mod stays pending and no
            // needConfig is sent.
            assertEquals("[\"steve\"]", sync.getAsJsonArray("svcClientPlayers").toString());
            assertEquals("[\"steve\"]", sync.getAsJsonArray("externalVoicePlayers").toString());
            assertEquals("[\"steve\"]", sync.getAsJsonArray("alive").toString());
            assertEquals("[\"alex\"]", sync.getAsJsonArray("pendingPlayers").toString());
            assertFalse(sync.has("needConfig"));

            // After 61 ticks nobody has a book yet; after 202 in total only Alex, the player
            // without the mod, has received it.
            host.ticks(61);
            assertNull(alex.getItem(0));
            host.ticks(141);
            assertNull(steve.getItem(0));
            assertEquals("VCMC User Commands", ((BookMeta) alex.getItem(0).getItemMeta()).getTitle());
        }
    }

    @Test
    void svcPlayersShowAsConnectedAndDeafenedAndMayMuteThemselves() throws Exception {
        try (Host host = new Host()) {
            StandInVoicechat voicechat = StandInVoicechat.install(host.server);
            host.start();
            voicechat.start();
            StandInPlayer ann = voicechat.joinWithMod("Ann");
            assertEquals("true idle \ue700", PlaceholderAPI.setPlaceholders(ann, "%vcmc_connected% %vcmc_state% %vcmc_mic_icon%"));
            host.command(ann, "menu");
            assertEquals("PAPER \"Mic: idle\"", ann.getOpenInventory().getItem(0).toString());
            host.command(ann, "m");
            assertEquals("You muted yourself.", Host.last(ann));
            assertEquals("\ue701 Ann", ann.getPlayerListName());
            // Turning the mod's voice off for Ann shows up after one tick as deafened, with a
            // different tab-list icon.
            voicechat.setDisabled(ann, true);
            host.ticks(1);
            assertEquals("deafened", PlaceholderAPI.setPlaceholders(ann, "%vcmc_state%"));
            assertEquals("\ue705 Ann", ann.getPlayerListName());
        }
    }

    @Test
    void appVoiceReachesSvcAsOpusOrNormalizedPcm() throws Exception {
        // Port 0 lets the direct-voice listener take any free port.
        try (Host host = new Host("direct-voice:", "  enabled: true", "  port: 0")) {
            StandInVoicechat voicechat = StandInVoicechat.install(host.server);
            host.start();
            voicechat.start();
            assertTrue(host.log.stream().anyMatch(line -> line.startsWith("[VCMC/SVC] Final audio receiver unavailable")));
            StandInPlayer alex = host.join("Alex");
            host.link(alex);
            VoiceInterop interop = host.plugin.getVoiceInterop();
            try (AppClientStandIn app = DirectVoiceTest.client(host, alex)) {
                app.sendFrame(1, "hello".getBytes(StandardCharsets.UTF_8));
                // The channel records the player id and the frame length; "hello" is 5 UTF-8
                // bytes.
                host.tickUntil(() -> voicechat.channelAudio.contains(alex.getUniqueId() + " 5"));
                app.sendState(4);
                app.sendState(0);
                // State 4 followed by 0 must make the channel flush its buffered audio.
                host.tickUntil(() -> voicechat.channelAudio.contains(alex.getUniqueId() + " flush"));
            }
            // A stereo buffer of 882 samples per channel, 1764 in all, is accepted and reaches the
            // channel as 1920 samples.
            assertTrue(interop.acceptVcmcPcm(alex.getUniqueId(), new short[882 * 2], 2, 7));
            assertEquals(alex.getUniqueId() + " 1920", voicechat.channelAudio.get(voicechat.channelAudio.size() - 1));
            // The same call again, and a mono buffer of 1000 samples, are refused, as is
            // connectVcmc for this player.
            assertFalse(interop.acceptVcmcPcm(alex.getUniqueId(), new short[882 * 2], 2, 7));
            assertFalse(interop.acceptVcmcPcm(alex.getUniqueId(), new short[1000], 1, 8));
            assertFalse(interop.connectVcmc(alex.getUniqueId()));
        }
    }
}
