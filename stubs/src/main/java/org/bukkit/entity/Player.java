// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface Player extends HumanEntity, OfflinePlayer {
    GameMode getGameMode();

    PlayerInventory getInventory();

    PlayerProfile getPlayerProfile();

    Locale locale();

    Scoreboard getScoreboard();

    String getPlayerListName();

    void setPlayerListName(String name);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
