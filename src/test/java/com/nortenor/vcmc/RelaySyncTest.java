package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.RelayStandIn;
import standin.StandInPlayer;

class RelaySyncTest {
    @Test
    void syncCarriesPendingAndLinkedPlayersPositionsSettingsAndGroups() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            JsonObject sync = host.nextSync();
            // An unlinked player appears only as pending; alive stays empty until host.link.
            assertTrue(sync.getAsJsonArray("pendingPlayers").contains(JsonParser.parseString("\"steve\"")));
            assertEquals(0, sync.getAsJsonArray("alive").size());

            host.link(steve);
            host.command(steve, "groups create Den");
            host.command(host.server.getConsoleSender(), "force-distance Steve 20");
            sync = host.nextSync();
            assertEquals("[\"steve\"]", sync.getAsJsonArray("alive").toString());
            // The first group created gets number 1, and the same number shows in the player's
            // meta and in globalVoiceGroups.
            assertEquals(1, sync.getAsJsonObject("meta").getAsJsonObject("steve").get("group").getAsInt());
            JsonObject settings = sync.getAsJsonObject("roomSettings");
            assertTrue(settings.get("groups").getAsBoolean());
            assertEquals("[1]", settings.getAsJsonArray("globalVoiceGroups").toString());
            assertEquals(20.0, settings.getAsJsonObject("playerVoicePolicies").getAsJsonObject("maxDistance").get("steve").getAsDouble());

            steve.teleport(new Location(host.server.getWorld("world_nether"), 10.7, 64, -3.2, 0f, 0f));
            host.nextSync();
            JsonObject position = host.relay.roomView(host.roomId()).getAsJsonObject("positions").getAsJsonObject("steve");
            // Coordinates are floored, not truncated: 10.7 becomes 10 and -3.2 becomes -4. The
            // nether is sent as dim 2 together with its namespaced id.
            assertEquals("{\"name\":\"steve\",\"x\":10,\"y\":64,\"z\":-4,\"dim\":2,\"dimensionId\":\"minecraft:nether\",\"yaw\":0.0}", position.toString());
        }
    }

    @Test
    void verifyLinksTheAppWithACodeAndAnswersUsage() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            host.command(steve, "verify");
            // An empty quoted code is treated like a missing one, so both calls give the usage
            // hint, hence the count of 2.
            host.command(steve, "verify \"\"");
            assertEquals(2, steve.messages.stream().filter(message -> message.contains("type /verify <code>")).count());
            host.command(host.server.getConsoleSender(), "verify 123456");
            assertTrue(host.server.consoleMessages.contains("Only players can link the VCMC app."));

            host.link(steve);
            assertEquals("[\"steve\"]", host.relay.roomView(host.roomId()).getAsJsonArray("connected").toString());
            assertTrue(steve.titles.contains("VCMC connected | Voice chat is on"));
            assertEquals("true", me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(steve, "%vcmc_connected%"));
        }
    }

    @Test
    void aFailedSyncIsLoggedOnceKeepsTheVerificationAndIsRetried() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            // Takes the text after the last colon of the relay URL as its port, so a new relay can
            // be started on the same address later.
            int port = Integer.parseInt(host.relay.url().replaceAll(".*:", ""));
            host.nextSync();
            host.relay.stop();
            host.command(steve, "verify 424242");
            host.tickUntil(() -> host.log.stream().anyMatch(line -> line.startsWith("[VCMC] Relay sync failed")));
            // Waiting 80 more ticks and some wall time lets several retries fail, yet the failure
            // must still be logged only once.
            host.ticks(40);
            Thread.sleep(200);
            host.ticks(40);
            assertEquals(1, host.log.stream().filter(line -> line.startsWith("[VCMC] Relay sync failed")).count());

            // The replacement relay listens on the old port, so the plugin's retries reach it
            // without any reconfiguration.
            RelayStandIn back = RelayStandIn.start(port, null);
            try {
                host.tickUntil(() -> back.roomView(host.roomId()).has("lastSync")
                        && back.roomView(host.roomId()).getAsJsonObject("lastSync").has("verifications"));
                JsonArray verifications = back.roomView(host.roomId()).getAsJsonObject("lastSync").getAsJsonArray("verifications");
                // The code entered during the outage was kept and sent once the relay came back;
                // here the name keeps its case, unlike the lowercased names elsewhere in the sync.
                assertEquals("[{\"name\":\"Steve\",\"code\":\"424242\"}]", verifications.toString());
                host.tickUntil(() -> host.log.contains("[VCMC] Relay reachable again."));
            } finally {
                back.stop();
            }
        }
    }

    /**
     * Records each speech event as "name: text (language)" and cancels it when cancel is set;
     * heard is copy-on-write so tickUntil can poll it while the handler appends.
     */
    public static final class SpeechListener implements Listener {
        final List<String> heard = new CopyOnWriteArrayList<>();
        boolean cancel;

        @EventHandler
        public void onSpeech(VcmcSpeechToTextEvent event) {
            heard.add(event.getPlayer().getName() + ": " + event.getText() + " (" + event.getLanguage() + ")");
            event.setCancelled(cancel);
        }
    }

    @Test
    void speechToTextReachesChatOnceIsAcknowledgedAndCanBeCancelled() throws Exception {
        // Speech-to-text is off unless this config line is given to Host.
        try (Host host = new Host("speech-to-text: true").start()) {
            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            host.link(steve);
            SpeechListener listener = new SpeechListener();
            host.server.registerEvents(listener, host.plugin);

            JsonObject speech = new JsonObject();
            speech.addProperty("speaker", "Steve");
            // The section sign in the text is removed before the message reaches the event and
            // chat, giving "hello there".
            speech.addProperty("text", "hello \u00a7there");
            // The relay's reply to the app event carries a token, and the plugin must acknowledge
            // exactly that token.
            String token = host.relay.app(host.roomId(), "speech", speech).getAsJsonObject("event").get("token").getAsString();
            host.tickUntil(() -> host.relay.roomView(host.roomId()).get("speechToTextAcks").isJsonArray());
            assertEquals("[\"" + token + "\"]", host.relay.roomView(host.roomId()).getAsJsonArray("speechToTextAcks").toString());
            // Two more syncs pass before checking, so a repeated delivery of the same speech would
            // show up as a second entry.
            host.nextSync();
            host.nextSync();
            assertEquals(List.of("Steve: hello there (en)"), listener.heard);
            assertEquals(1, alex.messages.stream().filter("[Voice] Steve: hello there"::equals).count());

            listener.cancel = true;
            speech.addProperty("text", "secret");
            host.relay.app(host.roomId(), "speech", speech);
            host.tickUntil(() -> listener.heard.size() == 2);
            // A cancelled event keeps the text out of every chat line Alex receives.
            assertFalse(alex.allMessages().contains("secret"));
        }
    }

    @Test
    void theAppLanguageSwitchesMessagesFallsBackToEnglishAndEndsTheConfigRequest() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            host.link(steve);
            host.link(alex);
            // Linked players who have not yet sent app state are listed in needConfig.
            assertTrue(host.nextSync().getAsJsonArray("needConfig").contains(JsonParser.parseString("\"steve\"")));

            host.appState(steve, "{\"language\":\"ar-EG\"}");
            // Steve's ar-EG switches his replies away from English, while the unknown "xx" leaves
            // Alex on English.
            host.appState(alex, "{\"language\":\"xx\"}");
            host.command(steve, "m");
            host.command(alex, "m");
            assertEquals("\u0643\u062A\u0645\u062A \u0635\u0648\u062A\u0643.", steve.messages.get(steve.messages.size() - 1));
            assertEquals("You muted yourself.", alex.messages.get(alex.messages.size() - 1));
            // Once both players have sent app state, needConfig is left out of the sync entirely.
            assertFalse(host.nextSync().has("needConfig"));
        }
    }

    @Test
    void voiceEffectsFromSfxYmlReachTheSyncAndStopWhenTurnedOffInTheAdminMenu() throws Exception {
        // Host is not started yet, so sfx.yml can be written before the plugin reads it.
        try (Host host = new Host()) {
            Files.writeString(host.folder.resolve("plugins/VCMC/sfx.yml"), "custom-effects:\n  robot: \"pitch 0.5\"\nplayers:\n  Steve: cave\n  Alex: robot\n");
            host.start();
            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            host.link(steve);
            host.link(alex);
            JsonObject sync = host.nextSync();
            // Built-in effects go under sfx and custom ones under customSfx; Alex's 5 is the same
            // id the catalog gives "robot".
            assertEquals("{\"steve\":{\"sfx\":1},\"alex\":{\"customSfx\":5}}", sync.getAsJsonObject("meta").toString());
            // The catalog is not part of the regular sync, yet the relay's room view holds it, so
            // it reaches the relay another way.
            assertFalse(sync.has("sfxCatalog"));
            assertEquals("[{\"id\":5,\"name\":\"robot\",\"definition\":\"pitch 0.5\"}]",
                    host.relay.roomView(host.roomId()).getAsJsonObject("sfxCatalog").getAsJsonArray("effects").toString());

            steve.setOp(true);
            host.command(steve, "admin");
            // Slot 13 of the admin menu turns effects off; the meta then empties and the players
            // section is removed from sfx.yml.
            steve.click(13, false);
            assertEquals("{}", host.nextSync().getAsJsonObject("meta").toString());
            assertFalse(Files.readString(host.folder.resolve("plugins/VCMC/sfx.yml")).contains("players"));
        }
    }
}
