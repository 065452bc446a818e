/*
 * Implements the admin commands "force-volume" and "force-distance", which pin per-listener or
 * per-listener/source voice settings in a VoicePolicyManager. Each command resolves player
 * selectors, parses a numeric value or "clear", and checks the store's policy limit against the
 * number of entries that would be new. Only then does it write every entry and save once. Tab
 * completion offers player names in selector positions and preset values in the value position.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class VoicePolicyCommands implements CommandExecutor, TabCompleter {
    private final VCMCPlugin plugin;
    private final VoicePolicyManager policyStore;

    public VoicePolicyCommands(VCMCPlugin plugin, VoicePolicyManager policyStore) {
        this.plugin = plugin;
        this.policyStore = policyStore;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vcmc.admin")) {
            sender.sendMessage(Translations.translateForSender(sender, "no_permission"));
            return true;
        }
        // Dispatch is by the registered command name, not the alias in `label`. Any other name
        // returns false, which makes Bukkit show the command's usage text.
        if ("force-volume".equalsIgnoreCase(command.getName())) return forceVolume(sender, args);
        if ("force-distance".equalsIgnoreCase(command.getName())) return forceDistance(sender, args);
        return false;
    }

    /**
     * Arguments are listener selector, percent or "clear", and an optional source selector. With a
     * source, one pair entry is set for every listener/source combination; without one, a
     * listener-wide volume is set.
     */
    private boolean forceVolume(CommandSender sender, String[] args) {
        if (args.length < 2 || args.length > 3) return sendKeyMessage(sender, "force_volume_usage");
        var listeners = PlayerSelector.findPlayers(sender, args[0]);
        // Both selectors are resolved before the value is parsed. An unmatched source selector is
        // reported as "no_matching" even if the value is also bad.
        var sources = args.length == 3 ? PlayerSelector.findPlayers(sender, args[2]) : Collections.<Player>emptyList();
        if (listeners.isEmpty() || (args.length == 3 && sources.isEmpty())) {
            sender.sendMessage(Translations.translateForSender(sender, "no_matching"));
            return true;
        }
        boolean clear = "clear".equalsIgnoreCase(args[1]);
        double percent = 0;
        if (!clear) {
            try {
                percent = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                return sendKeyMessage(sender, "force_volume_usage");
            }
            // Accepts 0 to 200 percent inclusive. NaN and infinities such as "Infinity", which
            // `parseDouble` accepts, are rejected here.
            if (!Double.isFinite(percent) || percent < 0 || percent > 200) {
                return sendKeyMessage(sender, "force_volume_usage");
            }
        }
        // Counts only entries not already present, because overwriting an existing policy does not
        // grow the store. For example, 2 listeners and 3 sources with one pair already set gives
        // added=5. Clearing counts 0 and always passes the limit.
        int added = 0;
        if (!clear) {
            for (Player listener : listeners) {
                if (sources.isEmpty()) {
                    if (!policyStore.hasListenerVolume(listener.getName())) added++;
                } else {
                    for (Player source : sources) {
                        if (!policyStore.hasPairVolume(listener.getName(), source.getName())) added++;
                    }
                }
            }
        }
        // The limit is checked before any write, so a command over the limit changes nothing
        // rather than applying partially.
        if (!policyStore.canAddPolicies(added)) {
            sender.sendMessage(Translations.translateForSender(sender, "force_policy_limit"));
            return true;
        }
        // Stored as a fraction, so 150 percent becomes 1.5. Null is passed to the setters to
        // clear.
        Double value = clear ? null : percent / 100.0;
        for (Player listener : listeners) {
            if (sources.isEmpty()) {
                policyStore.setListenerVolume(listener.getName(), value);
            } else {
                for (Player source : sources) {
                    policyStore.setPairVolume(listener.getName(), source.getName(), value);
                }
            }
        }
        // Saved once after the whole batch instead of per entry.
        policyStore.save();
        Map<String, String> vars = new HashMap<>();
        vars.put("listeners", String.valueOf(listeners.size()));
        vars.put("sources", String.valueOf(sources.size()));
        // When clearing, percent is still 0, so "value" is "0"; the cleared message key receives
        // it anyway.
        vars.put("value", String.valueOf(Math.round(percent)));
        sender.sendMessage(localizedMessage(sender, clear ? "force_volume_cleared" : "force_volume_saved", vars));
        return true;
    }

    private boolean forceDistance(CommandSender sender, String[] args) {
        // Takes exactly a listener selector and a distance or "clear"; there is no source form.
        if (args.length != 2) return sendKeyMessage(sender, "force_distance_usage");
        var listeners = PlayerSelector.findPlayers(sender, args[0]);
        if (listeners.isEmpty()) {
            sender.sendMessage(Translations.translateForSender(sender, "no_matching"));
            return true;
        }
        boolean clear = "clear".equalsIgnoreCase(args[1]);
        double distance = 0;
        if (!clear) {
            try {
                distance = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                return sendKeyMessage(sender, "force_distance_usage");
            }
            // Accepts 1 to 50 inclusive before rounding, so 0.9 is rejected while 50.4 passes and
            // is stored as 50.
            if (!Double.isFinite(distance) || distance < 1 || distance > 50) {
                return sendKeyMessage(sender, "force_distance_usage");
            }
        }
        // Same pre-count as for volume, using listener-distance presence, so re-setting an
        // existing listener needs no free capacity.
        int added = 0;
        if (!clear) {
            for (Player listener : listeners) {
                if (!policyStore.hasListenerDistance(listener.getName())) added++;
            }
        }
        if (!policyStore.canAddPolicies(added)) {
            sender.sendMessage(Translations.translateForSender(sender, "force_policy_limit"));
            return true;
        }
        // Stored rounded to a whole number, so 12.6 is saved as 13.0, matching the value shown in
        // the reply.
        Double value = clear ? null : (double) Math.round(distance);
        for (Player listener : listeners) policyStore.setListenerDistance(listener.getName(), value);
        policyStore.save();
        Map<String, String> vars = new HashMap<>();
        vars.put("listeners", String.valueOf(listeners.size()));
        vars.put("value", String.valueOf(Math.round(distance)));
        sender.sendMessage(localizedMessage(sender, clear ? "force_distance_cleared" : "force_distance_saved", vars));
        return true;
    }

    /**
     * Players get their own locale; the console and other non-player senders always get English.
     */
    private static String localizedMessage(CommandSender sender, String key, Map<String, String> vars) {
        return sender instanceof Player player
                ? Translations.translateWithArgs(player, key, vars)
                : Translations.lookupWithArgs("en", key, vars);
    }

    /**
     * Always returns true so Bukkit does not add its own usage text after the translated message.
     */
    private boolean sendKeyMessage(CommandSender sender, String key) {
        sender.sendMessage(Translations.translateForSender(sender, key));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The first argument of both commands, and the third of force-volume, are player selectors
        // completed from the argument being typed.
        if (args.length == 1 || ("force-volume".equalsIgnoreCase(command.getName()) && args.length == 3)) {
            return PlayerSelector.completePlayerNames(args[args.length - 1]);
        }
        // Only the value position gets suggestions; force-distance has nothing past two arguments,
        // and force-volume nothing past three.
        if (args.length != 2) return Collections.emptyList();
        List<String> values = new ArrayList<>();
        values.add("clear");
        if ("force-volume".equalsIgnoreCase(command.getName())) {
            values.addAll(List.of("0", "50", "100", "200"));
        } else {
            values.add("5");
            values.add("15");
            values.add("30");
            values.add("50");
        }
        // Lowercased so "CL" still matches "clear"; the numeric suggestions are unaffected.
        String prefix = args[1].toLowerCase();
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.startsWith(prefix)) matches.add(value);
        }
        return matches;
    }
}
