package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ModerationTest {
    /**
     * Returns the newest console line; calling it before any console output throws, because index
     * size-1 is -1.
     */
    private static String lastConsole(Host host) {
        return host.server.consoleMessages.get(host.server.consoleMessages.size() - 1);
    }

    @Test
    void adminsMutePlayersAndTheMuteGoesToTheRelay() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            host.link(steve);
            CommandSender console = host.server.getConsoleSender();
            host.command(console, "mute Steve true");
            assertEquals("Steve is now muted.", lastConsole(host));
            assertEquals("An admin muted you in voice chat.", Host.last(steve));
            // Names in forceMutes are lowercased ("Steve" becomes "steve"), and the next sync
            // after the command already carries the mute.
            assertEquals("[{\"name\":\"steve\",\"muted\":true}]", host.nextSync().getAsJsonArray("forceMutes").toString());
            assertEquals("true", me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(steve, "%vcmc_muted%"));

            // @a covers both online players, which gives the count of 2 in the reply.
            host.command(console, "mute @a false");
            assertEquals("2 player(s) are now unmuted.", lastConsole(host));
            host.command(console, "mute Alex maybe");
            assertEquals("Usage: /mute <player|@a> <true|false>", lastConsole(host));
            // An unknown name and a selector other than @a both end in the same not-found reply,
            // with the argument echoed back.
            host.command(console, "mute Nobody true");
            assertEquals("Player Nobody not found.", lastConsole(host));
            host.command(console, "mute @e[type=cow] true");
            assertEquals("Player @e[type=cow] not found.", lastConsole(host));
            host.command(console, "mute Alex true");
            // Alex was never linked, so the mute is stored for later; contains() is used because
            // this notice need not be the last console line.
            assertTrue(host.server.consoleMessages.contains("Alex is not connected to voice chat; the mute applies once they connect."));
            host.command(alex, "mute Steve true");
            // A player without the permission gets the server's standard refusal instead of the
            // command's own usage text.
            assertTrue(Host.last(alex).startsWith("I'm sorry, but you do not have permission"));
        }
    }

    @Test
    void playersMuteThemselvesOnlyWhenLinkedAndNotForceMuted() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            // A bare "m" needs a linked app; before host.link the player only gets the hint to
            // verify.
            host.command(steve, "m");
            assertEquals("You are not connected with the VCMC app. Link it with /verify <code>.", Host.last(steve));
            host.link(steve);
            host.command(steve, "m");
            assertEquals("You muted yourself.", Host.last(steve));
            assertEquals("[{\"name\":\"steve\",\"muted\":true}]", host.nextSync().getAsJsonArray("selfMutes").toString());
            host.command(steve, "m false");
            assertEquals("You unmuted yourself.", Host.last(steve));
            // The force mute is set while Steve is linked, then survives the quit, so the rejoined
            // player still carries it.
            host.command(host.server.getConsoleSender(), "mute Steve true");
            host.server.quit("Steve");
            StandInPlayer rejoined = host.join("Steve");
            // Self-mute checks are only meaningful once the rejoined player is connected again,
            // hence the wait before "m false".
            host.tickUntil(() -> host.plugin.getPlayerManager().isConnected(rejoined));
            host.command(rejoined, "m false");
            assertEquals("An admin has muted you; you cannot unmute yourself.", Host.last(rejoined));
            host.tickUntil(() -> host.relay.roomView(host.roomId()).getAsJsonObject("lastSync").has("forceMutes"));
            assertEquals("[{\"name\":\"steve\",\"muted\":true}]", host.relay.roomView(host.roomId()).getAsJsonObject("lastSync").getAsJsonArray("forceMutes").toString());
        }
    }

    @Test
    void forcedVolumesAndDistancesAreSavedSentAndLimited() throws Exception {
        try (Host host = new Host().start()) {
            // P0 to P22 plus Steve make 24 online players, enough for "@a ... @a" to exceed the
            // policy limit.
            for (int i = 0; i < 23; i++) host.join("P" + i);
            StandInPlayer steve = host.join("Steve");
            CommandSender console = host.server.getConsoleSender();
            host.command(console, "force-volume Steve 150");
            // Without a source list the volume applies to the listener alone, so the reply counts
            // 1 listener and 0 sources.
            assertEquals("Volume 150% forced for 1 listener(s), 0 source(s).", lastConsole(host));
            host.command(console, "force-volume Steve 50 P1");
            host.command(console, "force-distance Steve 20");
            // Each bad value must yield a usage reply: 250 and 20 straddle the volume check,
            // "loud" is not a number, 0 and 51 lie outside the accepted distance.
            for (String bad : new String[]{"force-volume Steve 250", "force-volume Steve loud", "force-distance Steve 0", "force-distance Steve 51"}) {
                host.command(console, bad);
                assertTrue(lastConsole(host).startsWith("Usage: /force-"), bad);
            }
            host.command(console, "force-volume Nobody 50");
            assertEquals("No matching players.", lastConsole(host));
            host.command(steve, "force-volume Steve 10");
            assertEquals("You do not have permission to do that.", Host.last(steve));
            // With @a as both listener and source every pair of the 24 players is asked for, and
            // the command refuses it as a whole.
            host.command(console, "force-volume @a 50 @a");
            assertEquals("The limit of voice policies is reached; clear some first.", lastConsole(host));

            host.restart();
            host.link(steve);
            JsonObject policies = host.nextSync().getAsJsonObject("roomSettings").getAsJsonObject("playerVoicePolicies");
            // The policies come back after the restart, so they were saved: 150% is sent as 1.5,
            // 50% as 0.5, and 20 as 20.0, all under lowercased names.
            assertEquals("{\"volume\":{\"steve\":1.5},\"pairVolume\":{\"steve\":{\"p1\":0.5}},\"maxDistance\":{\"steve\":20.0}}", policies.toString());
            host.command(console, "force-distance Steve clear");
            assertEquals("Forced hearing distance cleared for 1 listener(s).", lastConsole(host));
            assertEquals("{}", host.plugin.getVoicePolicyManager().toJson().getAsJsonObject("maxDistance").toString());
        }
    }
}
