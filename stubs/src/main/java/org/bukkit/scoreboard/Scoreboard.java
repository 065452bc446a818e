// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective getObjective(String name);

    Objective registerNewObjective(String name, String criteria, String displayName);

    Set<String> getEntries();

    Team getTeam(String name);

    Team getEntryTeam(String entry);

    Team registerNewTeam(String name);
}
