// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
