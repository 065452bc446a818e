/*
 * Sets or clears a voice mute for one or more players, given a name or @ selector and a toggle
 * word. Targets are resolved through PlayerSelector, and the state is stored through
 * PlayerManager. A plain name that matches one player gets a detailed reply, and that player is
 * told too. Selectors and other matches only report a count to the sender. Every message comes
 * from Translations, and {state} is filled with the translated muted or unmuted word after the
 * named argument has been substituted.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class MuteCommand implements CommandExecutor, TabCompleter {
    private final VCMCPlugin plugin;
    private final PlayerManager playerManager;

    public MuteCommand(VCMCPlugin plugin, PlayerManager playerManager) { this.plugin = plugin; this.playerManager = playerManager; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Exactly two arguments are required; the custom usage message is sent and true is
        // returned, so Bukkit adds no usage text of its own.
        if (args.length != 2) {
            sender.sendMessage(Translations.translateForSender(sender, "mute_usage"));
            return true;
        }
        // Unrecognised words such as "yes" give null here and lead to the usage message.
        Boolean mutedValue = parseToggle(args[1]);
        if (mutedValue == null) {
            sender.sendMessage(Translations.translateForSender(sender, "mute_usage"));
            return true;
        }
        String selector = args[0];
        Collection<Player> targets = PlayerSelector.findPlayers(sender, selector);
        // The list is empty both when nobody matched and when the selector was malformed, so both
        // cases report the player as not found.
        if (targets.isEmpty()) {
            sender.sendMessage(Translations.translateForSenderWithArg(sender, "player_not_found", "name", selector));
            return true;
        }
        // Only a plain name takes this per-player branch; a selector such as @p that happens to
        // match one player still gets the count reply.
        if (!selector.startsWith("@") && targets.size() == 1) {
            Player target = targets.iterator().next();
            // A missing voice connection only warns the sender; the mute is still recorded below.
            if (!playerManager.isVoiceConnected(target))
                sender.sendMessage(Translations.translateForSenderWithArg(sender, "player_voice_offline", "name", target.getName()));
            setMuted(target, mutedValue);
            sender.sendMessage(Translations.translateForSenderWithArg(sender, "mute_target_result", "name", target.getName()).replace("{state}", Translations.translateForSender(sender, mutedValue ? "muted_word" : "unmuted_word")));
            target.sendMessage(Translations.translateForPlayer(target, mutedValue ? "target_muted" : "target_unmuted"));
            return true;
        }
        // In bulk mode there is no voice-connection check and no message to each target.
        for (Player target : targets) setMuted(target, mutedValue);
        sender.sendMessage(Translations.translateForSenderWithArg(sender, "mute_result", "count", String.valueOf(targets.size())).replace("{state}", Translations.translateForSender(sender, mutedValue ? "muted_word" : "unmuted_word")));
        return true;
    }

    private void setMuted(Player target, boolean muted) { playerManager.setMuted(target, muted); }

    /**
     * Matching ignores case, so "ON" gives true, "Off" gives false, and anything else gives null.
     */
    private static Boolean parseToggle(String value) {
        if ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) return false;
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes selectors and online player names.
        if (args.length == 1) return PlayerSelector.completePlayerNames(args[0]);
        if (args.length != 2) return Collections.emptyList();
        String prefix = args[1].toLowerCase();
        List<String> options = new ArrayList<>();
        // Only true and false are suggested, although on and off are also accepted; a prefix of
        // "t" yields ["true"] and an empty prefix yields both.
        for (String option : Arrays.asList("true", "false")) if (option.startsWith(prefix)) options.add(option);
        return options;
    }
}
