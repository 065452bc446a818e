/*
 * Handles the two argument-free menu commands for players, picking the player or admin menu by the
 * command's registered name and opening it through VoiceMenus.
 */
package com.nortenor.vcmc;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class MenuCommands implements CommandExecutor, TabCompleter {
    private final VCMCPlugin plugin;

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Neither command takes arguments, so no completions are offered.
        return Collections.emptyList();
    }

    public MenuCommands(VCMCPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit reply with the command's configured usage text.
        if (args.length != 0) return false;
        // Console and other non-player senders get a translated refusal, and true is returned so
        // no usage text follows.
        if (!(sender instanceof Player)) { sender.sendMessage(Translations.translateForSender(sender, "only_players")); return true; }
        Player player = (Player) sender;

        // The registered name decides the branch, not the typed label, so any alias opens the same
        // menu.
        switch (command.getName().toLowerCase()) {
            case "menu": VoiceMenus.openPlayerMenu(plugin, player); return true;
            case "admin": VoiceMenus.openAdminMenu(plugin, player); return true;
            default: return false;
        }
    }
}
