// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
