// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
