/*
 * Lets a player submit a verification code with /verify <code>. Non-players, a wrong argument
 * count or an empty code get translated messages. Otherwise the code is passed to
 * plugin.addVerification under the player's name and a "checking" message is sent. Every path
 * returns true, so Bukkit never prints the usage text.
 */
package com.nortenor.vcmc;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class VerifyCommand implements CommandExecutor, TabCompleter {
    private final VCMCPlugin plugin;

    public VerifyCommand(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.translateForSender(sender, "verify_players_only"));
            return true;
        }

        Player player = (Player) sender;
        if (args.length != 1) {
            player.sendMessage(Translations.translateForPlayer(player, "verify_usage_hint"));
            return true;
        }

        // Double quotes are removed and the rest trimmed, so "\"AB12\"" becomes AB12; a code made
        // only of quotes ends up empty and shows the hint.
        String code = args[0].replace("\"", "").trim();
        if (code.isEmpty()) {
            player.sendMessage(Translations.translateForPlayer(player, "verify_usage_hint"));
            return true;
        }

        // Only the request is registered here; the result is reported elsewhere.
        plugin.addVerification(player.getName(), code);
        player.sendMessage(Translations.translateForPlayer(player, "verify_checking"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // An empty list stops Bukkit from falling back to suggesting player names for the code
        // argument.
        return Collections.emptyList();
    }
}
