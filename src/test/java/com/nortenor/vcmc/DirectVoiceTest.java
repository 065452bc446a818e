/*
 * Tests direct voice, where an app client takes the offer the plugin publishes through the relay,
 * opens a sealed session with DirectVoiceServer and exchanges voice frames, state and menu lines.
 * The first test runs this path on a started plugin with direct voice on port 0. It checks
 * in-range hearing, state icons, menus sent to the app and settings pushed after an admin change.
 * The second test drives its own DirectVoiceServer with a hand-moved clock. It checks that a wrong
 * secret, an unknown uuid, an old offer, a repeated or older counter, and an idle session all end
 * without a session or voice delivery.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.AppClientStandIn;
import standin.StandInPlayer;

class DirectVoiceTest {
    /**
     * Port 0 lets the socket take any free port.
     */
    private static final String[] DIRECT = {"direct-voice:", "  enabled: true", "  port: 0"};

    /**
     * Waits for the relay room view to hold an offer under the player's normalized name, then
     * builds a client from it. It reports state 0 and returns once the server holds a session for
     * the player.
     */
    static AppClientStandIn client(Host host, StandInPlayer player) throws Exception {
        String key = PlayerManager.normalizeName(player.getName());
        host.tickUntil(() -> host.relay.roomView(host.roomId()).getAsJsonObject("offers").has(key));
        AppClientStandIn client = new AppClientStandIn(host.relay.roomView(host.roomId()).getAsJsonObject("offers").getAsJsonObject(key), "127.0.0.1");
        client.sendState(0);
        host.tickUntil(() -> host.plugin.getDirectVoiceServer().hasSession(player));
        return client;
    }

    private static long count(AppClientStandIn client, String prefix) {
        return client.received.stream().filter(line -> line.startsWith(prefix)).count();
    }

    /**
     * Builds an unsealed frame: a 1 byte, a 0 byte, a zero int, the payload length as a short and
     * the UTF-8 payload. That is 8 header bytes, so hello gives 13 bytes.
     */
    private static byte[] frame(String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + payload.length).put((byte) 1).put((byte) 0).putInt(0).putShort((short) payload.length).put(payload).array();
    }

    @Test
    void clientsHearEachOtherInRangeShowTheirStateAndGetSettingsAndMenus() throws Exception {
        try (Host host = new Host(DIRECT).start()) {
            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            host.link(steve);
            host.link(alex);
            // With Alex 10 blocks along x, each voice line carries the speaker's offset from the
            // listener: -10.0 for Steve heard by Alex, 10.0 the other way.
            alex.teleport(new Location(host.server.getWorld("world"), 10.5, 64, 0.5, 0f, 0f));
            host.ticks(1);
            try (AppClientStandIn steveApp = client(host, steve); AppClientStandIn alexApp = client(host, alex)) {
                // Both apps must have their settings before any frame is sent.
                host.tickUntil(() -> count(steveApp, "settings ") > 0 && count(alexApp, "settings ") > 0);
                steveApp.sendFrame(3, "hello".getBytes(StandardCharsets.UTF_8));
                host.tickUntil(() -> alexApp.received.contains("voice " + steve.getUniqueId() + " #0 -10.0 0.0 hello"));
                alexApp.sendFrame(4, "hi".getBytes(StandardCharsets.UTF_8));
                host.tickUntil(() -> steveApp.received.contains("voice " + alex.getUniqueId() + " #0 10.0 0.0 hi"));

                // At x 100.5, and then in world_nether, Alex is out of reach, so the far and
                // nether frames are never delivered.
                alex.teleport(new Location(host.server.getWorld("world"), 100.5, 64, 0.5, 0f, 0f));
                host.ticks(2);
                steveApp.sendFrame(5, "far".getBytes(StandardCharsets.UTF_8));
                alex.teleport(new Location(host.server.getWorld("world_nether"), 10.5, 64, 0.5, 0f, 0f));
                host.ticks(2);
                steveApp.sendFrame(6, "nether".getBytes(StandardCharsets.UTF_8));
                // State 4 shows the speaking mic icon; state 1 is muted, which blanks the icon.
                steveApp.sendState(4);
                host.tickUntil(() -> "\ue704".equals(PlaceholderAPI.setPlaceholders(steve, "%vcmc_mic_icon%")));
                steveApp.sendState(1);
                host.tickUntil(() -> "muted".equals(PlaceholderAPI.setPlaceholders(steve, "%vcmc_state%")));
                assertEquals("", PlaceholderAPI.setPlaceholders(steve, "%vcmc_mic_icon%"));
                // Only the first hello frame reached Alex.
                assertEquals(1, count(alexApp, "voice "));

                host.command(steve, "menu");
                // A menu opened in game is also sent to the linked app as a JSON menu line
                // carrying the player's state.
                host.tickUntil(() -> count(steveApp, "menu {\"type\":\"menu\",\"menu\":\"player\",\"state\":\"muted\"") == 1);
                steve.setOp(true);
                host.command(steve, "admin");
                host.tickUntil(() -> count(steveApp, "menu {\"type\":\"menu\",\"menu\":\"admin\",\"settings\":{\"show-icons\":true") == 1);
                StandInPlayer carl = host.join("Carl");
                carl.setOp(true);
                host.command(carl, "admin");
                // Carl's click on admin slot 6 must push settings with hearSpectators true and
                // version 2 to both apps.
                carl.click(6, false);
                for (AppClientStandIn app : new AppClientStandIn[]{steveApp, alexApp}) {
                    host.tickUntil(() -> app.received.stream().anyMatch(line -> line.contains("\"hearSpectators\":true") && line.contains("\"version\":2")));
                }
                // The next sync body has no needConfig field.
                assertFalse(host.nextSync().has("needConfig"));
            }
        }
    }

    @Test
    void wrongKeysOldCountersUnknownSendersAndExpiredOffersAreRefused() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            // A clock in milliseconds, moved by hand to age offers and sessions.
            AtomicLong now = new AtomicLong(1_000_000);
            DirectVoiceServer server = new DirectVoiceServer(host.plugin, new NativeSkinCache(host.plugin), 0, now::get);
            try {
                JsonArray offers = server.getOffers();
                // The first call issues offers for both online players; an immediate second call
                // issues none.
                assertEquals(2, offers.size());
                assertEquals(0, server.getOffers().size());
                JsonObject steveOffer = offers.get(0).getAsJsonObject();
                JsonObject forged = steveOffer.deepCopy();
                // A copy with a replaced secret must not open a session.
                forged.addProperty("secret", java.util.Base64.getEncoder().encodeToString(new byte[32]));
                try (AppClientStandIn wrongKey = new AppClientStandIn(forged, "127.0.0.1")) {
                    server.handle(wrongKey.seal(new byte[4], 1), null);
                }
                JsonObject stranger = steveOffer.deepCopy();
                // A random uuid belongs to no player on the server.
                stranger.addProperty("uuid", java.util.UUID.randomUUID().toString());
                try (AppClientStandIn unknown = new AppClientStandIn(stranger, "127.0.0.1")) {
                    server.handle(unknown.seal(new byte[4], 1), null);
                }
                assertFalse(server.hasSession(steve));

                // After 61 s, getOffers issues new secrets, and a packet sealed with the old offer
                // opens no session.
                now.addAndGet(61_000);
                JsonArray reissued = server.getOffers();
                assertNotEquals(steveOffer.get("secret"), reissued.get(0).getAsJsonObject().get("secret"));
                try (AppClientStandIn stale = new AppClientStandIn(steveOffer, "127.0.0.1");
                     AppClientStandIn steveApp = new AppClientStandIn(reissued.get(0).getAsJsonObject(), "127.0.0.1");
                     AppClientStandIn alexApp = new AppClientStandIn(reissued.get(1).getAsJsonObject(), "127.0.0.1")) {
                    server.handle(stale.seal(new byte[4], 1), null);
                    assertFalse(server.hasSession(steve));
                    steveApp.sendState(0);
                    alexApp.sendState(0);
                    host.tickUntil(() -> server.hasSession(steve) && server.hasSession(alex));
                    // Counter 10 is delivered once. The same bytes again and counter 9 are
                    // dropped, while 11 is accepted, so Alex ends with two voice lines, the last
                    // ending in new.
                    byte[] hello = steveApp.seal(frame("hello"), 10);
                    steveApp.sendRaw(hello);
                    host.tickUntil(() -> count(alexApp, "voice ") == 1);
                    steveApp.sendRaw(hello);
                    steveApp.sendRaw(steveApp.seal(frame("old"), 9));
                    steveApp.sendRaw(steveApp.seal(frame("new"), 11));
                    host.tickUntil(() -> count(alexApp, "voice ") == 2);
                    assertTrue(alexApp.received.get(alexApp.received.size() - 1).endsWith(" new"), alexApp.received.toString());
                    // 16 s with no traffic ends Steve's session without any further packet.
                    now.addAndGet(16_000);
                    assertFalse(server.hasSession(steve));
                }
            } finally {
                // Closes the extra server even when an assertion fails.
                server.close();
            }
        }
    }
}
