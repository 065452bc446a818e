/*
 * Checks how app state reported through the relay appears in PlaceholderAPI placeholders,
 * scoreboard team prefixes on name tags and the tab list name. It also checks that the icon
 * settings and teams not created by the plugin are respected. Each appState call waits for two
 * syncs, so the values asserted after it are those applied on the main thread.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.StandInPlayer;

class IconsAndPlaceholdersTest {
    /**
     * In order: connected, muted, state, mic icon, tab icon, speaking and voice level.
     */
    private static final String PLACEHOLDERS = "%vcmc_connected% %vcmc_muted% %vcmc_state% %vcmc_mic_icon% %vcmc_tab_icon% %vcmc_speaking% %vcmc_voice_level%";

    /**
     * Returns the entry's team name and prefix joined by =, or null when it is in no team.
     */
    private static String prefix(Host host, String entry) {
        Team team = host.server.getMainScoreboard().getEntryTeam(entry);
        return team == null ? null : team.getName() + "=" + team.getPrefix();
    }

    @Test
    void placeholdersAndIconsFollowTheAppState() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            assertEquals("false false disconnected \ue703 \ue703 false 0", PlaceholderAPI.setPlaceholders(alex, PLACEHOLDERS));
            // An unlinked player still gets a team named vcmc_ plus the lowercase name, with the
            // disconnected icon and a space as prefix.
            assertEquals("vcmc_alex=\ue703 ", prefix(host, "Alex"));
            host.link(steve);
            assertEquals("true false idle \ue700 \ue700 false 0", PlaceholderAPI.setPlaceholders(steve, PLACEHOLDERS));

            // Speaking moves Steve to a vcmc_s_ team and puts the icon before his tab list name;
            // level 70 is shown as sent.
            host.appState(steve, "{\"speaking\":true,\"level\":70}");
            assertEquals("true false speaking \ue704 \ue704 true 70", PlaceholderAPI.setPlaceholders(steve, PLACEHOLDERS));
            assertEquals("vcmc_s_steve=\ue704 ", prefix(host, "Steve"));
            assertEquals("\ue704 Steve", steve.getPlayerListName());

            // Muted overrides speaking: speaking reads false and the level 0, although 70 was
            // sent.
            host.appState(steve, "{\"speaking\":true,\"muted\":true,\"level\":70}");
            assertEquals("true true muted \ue701 \ue701 false 0", PlaceholderAPI.setPlaceholders(steve, PLACEHOLDERS));
            assertEquals("vcmc_steve=\ue701 ", prefix(host, "Steve"));
            host.appState(steve, "{\"deafened\":true}");
            assertEquals("deafened \ue705", PlaceholderAPI.setPlaceholders(steve, "%vcmc_state% %vcmc_mic_icon%"));
        }
    }

    @Test
    void iconSettingsAndForeignTeamsAreRespected() throws Exception {
        // The first option leaves idle players without a team; the second keeps icons out of the
        // tab list name.
        try (Host host = new Host("nametag-mic-only-while-speaking: true", "show-tab-icons: false").start()) {
            Scoreboard board = host.server.getMainScoreboard();
            // Bob is already in a team called other; the plugin leaves him there with its empty
            // prefix but still reports his icon.
            board.registerNewTeam("other").addEntry("Bob");
            StandInPlayer bob = host.join("Bob");
            StandInPlayer steve = host.join("Steve");
            host.link(steve);
            assertNull(prefix(host, "Steve"));
            assertEquals("Steve", steve.getPlayerListName());
            host.appState(steve, "{\"speaking\":true}");
            assertEquals("vcmc_s_steve=\ue704 ", prefix(host, "Steve"));
            assertEquals("other=", prefix(host, "Bob"));
            assertEquals("\ue703", PlaceholderAPI.setPlaceholders(bob, "%vcmc_mic_icon%"));

            // With settingShowIcons off, refreshAll removes the speaking team itself and blanks
            // the mic placeholder.
            host.plugin.settingShowIcons = false;
            host.plugin.getPlayerManager().refreshAll();
            assertNull(prefix(host, "Steve"));
            assertNull(board.getTeam("vcmc_s_steve"));
            assertEquals("", PlaceholderAPI.setPlaceholders(steve, "%vcmc_mic_icon%"));
        }
    }
}
