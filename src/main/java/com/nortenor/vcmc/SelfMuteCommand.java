/*
 * Lets a player set or toggle their own voice mute with an optional argument, and suggests
 * true/false while typing. onCommand turns away non-players, players without connection data or
 * without an active connection, and players under a forced mute. It then parses an explicit on/off
 * value or flips the current selfMuted flag, calls PlayerManager.setSelfMuted and sends a
 * translated confirmation. Returning false for extra arguments or an unreadable value makes Bukkit
 * print the command usage.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SelfMuteCommand implements CommandExecutor, TabCompleter {
    private final PlayerManager playerManager;

    public SelfMuteCommand(PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // More than one argument returns false, so Bukkit shows the usage text instead of a custom
        // message.
        if (args.length > 1) return false;

        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.translateForSender(sender, "only_players"));
            return true;
        }

        Player p = (Player) sender;
        // The lookup uses the normalized name, and both a stored record and a live connection are
        // required before any change.
        ConnectionData data = playerManager.getConnectionData(PlayerManager.normalizeName(p.getName()));
        if (data == null || !playerManager.isConnected(p)) {
            p.sendMessage(Translations.translateForPlayer(p, "not_in_app"));
            return true;
        }
        // A forced mute overrides self-mute, so the player cannot clear or set it while the forced
        // flag is on.
        if (data.forcedMute) {
            p.sendMessage(Translations.translateForPlayer(p, "selfmute_forced"));
            return true;
        }

        boolean enabled;
        if (args.length >= 1) {
            Boolean explicit = parseBoolean(args[0]);
            if (explicit == null) return false;
            enabled = explicit;
        } else {
            // With no argument the flag is flipped: if selfMuted is true, enabled becomes false
            // and the player is unmuted.
            enabled = !data.selfMuted;
        }

        playerManager.setSelfMuted(p, enabled);
        p.sendMessage(Translations.translateForPlayer(p, enabled ? "selfmute_on" : "selfmute_off"));
        return true;
    }

    /**
     * Accepts true/on and false/off in any case; anything else returns null, which onCommand turns
     * into a usage response.
     */
    private static Boolean parseBoolean(String raw) {
        if ("true".equalsIgnoreCase(raw) || "on".equalsIgnoreCase(raw)) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(raw) || "off".equalsIgnoreCase(raw)) return Boolean.FALSE;
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed, case-insensitively: "T" lowers to "t" and matches
        // "true". The on/off forms are accepted but not suggested.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            List<String> out = new ArrayList<>();
            for (String value : Arrays.asList("true", "false")) {
                if (value.startsWith(prefix)) {
                    out.add(value);
                }
            }
            return out;
        }
        return Collections.emptyList();
    }
}
