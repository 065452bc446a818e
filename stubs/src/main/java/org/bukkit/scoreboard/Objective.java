// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.scoreboard;

public interface Objective {
    String getName();

    Scoreboard getScoreboard();

    Score getScore(String entry);
}
