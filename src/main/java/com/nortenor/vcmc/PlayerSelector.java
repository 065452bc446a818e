/*
 * Turns a command argument into online players and suggests completions for it. A plain name is
 * looked up exactly first, then through Bukkit's looser name lookup. An argument starting with @
 * goes to Bukkit's entity selector, and only players are kept. Blank or invalid input gives an
 * empty list instead of throwing.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class PlayerSelector {
    static Collection<Player> findPlayers(CommandSender sender, String selector) {
        if (selector == null || selector.trim().isEmpty()) return Collections.emptyList();
        if (!selector.startsWith("@")) {
            Player player = Bukkit.getPlayerExact(selector);
            // When no exact name matches, Bukkit's non-exact lookup is tried, so a partial name
            // can still find a player.
            if (player == null) player = Bukkit.getPlayer(selector);
            return player == null ? Collections.emptyList() : Collections.singletonList(player);
        }
        try {
            List<Player> players = new ArrayList<>();
            // Selectors that also match other entities, such as @e, keep only the players.
            for (Entity entity : Bukkit.selectEntities(sender, selector)) {
                if (entity instanceof Player) players.add((Player) entity);
            }
            return players;
        } catch (IllegalArgumentException invalidSelector) {
            return Collections.emptyList();
        }
    }

    static List<String> completePlayerNames(String prefix) {
        // The four fixed selectors are offered ahead of online names.
        List<String> options = new ArrayList<>(Arrays.asList("@a", "@p", "@r", "@s"));
        for (Player player : Bukkit.getOnlinePlayers()) options.add(player.getName());
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        // Matching ignores case: the prefix "@" yields the four selectors, and "st" would match a
        // player named Steve; a null prefix matches everything.
        for (String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) matches.add(option);
        return matches;
    }
}
