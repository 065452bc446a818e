// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();

    String getPrefix();

    void setPrefix(String prefix);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    Set<String> getEntries();

    void unregister();
}
