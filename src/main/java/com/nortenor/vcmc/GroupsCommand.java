/*
 * Handles the player-only groups command and its create, join, leave, list and delete subcommands,
 * with GroupManager holding the real group state. Checks run in a fixed order: the sender must be
 * a player, the feature must be enabled, and members of admin-managed groups are locked out of all
 * but list and delete. A bare command opens the groups menu. Otherwise the words after the
 * subcommand are rejoined and re-split with a quote-aware tokenizer, so a name can contain spaces.
 * Tab completion offers subcommands, then group numbers and names in a form the tokenizer reads
 * back.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GroupsCommand implements CommandExecutor, TabCompleter {
    private final VCMCPlugin plugin;
    /**
     * Group 1 captures the inside of a double-quoted run and group 2 a run of non-space
     * characters. For example, `"Red Team" pw` becomes ["Red Team", "pw"].
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public GroupsCommand(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) { sender.sendMessage(Translations.translateForSender(sender, "only_players")); return true; }
        Player player = (Player) sender;
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        // While groups are switched off, delete still runs, so existing groups can still be
        // removed.
        if (!plugin.settingGroups && !"delete".equals(sub)) { player.sendMessage(Translations.translateForPlayer(player, "groups_disabled")); return true; }

        String norm = PlayerManager.normalizeName(player.getName());
        Integer groupNumber = plugin.getGroupManager().getPlayerGroup(norm);
        GroupManager.Group group = groupNumber == null ? null : plugin.getGroupManager().getGroup(groupNumber);
        // The lock only narrows the subcommands allowed. Delete still goes through the ownership
        // check below.
        if (group != null && group.adminManaged && !"delete".equals(sub) && !"list".equals(sub)) {
            player.sendMessage(Translations.translateForPlayer(player, "managed_group_locked"));
            return true;
        }
        if (sub.isEmpty()) { VoiceMenus.openGroupsMenu(plugin, player); return true; }

        // With args ["create", "\"Red", "Team\"", "pw"], the joined text is `"Red Team" pw`, which
        // gives the tokens ["Red Team", "pw"].
        List<String> tokens = tokenize(joinArgs(args, 1));
        if ("create".equals(sub)) {
            if (tokens.isEmpty() || tokens.size() > 2) { player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_create")); return true; }
            String name = tokens.get(0).trim();
            if (name.isEmpty()) { player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_create")); return true; }
            String password = tokens.size() > 1 ? tokens.get(1) : "";
            // Negative results are failure codes mapped to messages below: -2 for the per-player
            // limit, -1 for the global limit and -3 for the managed lock. Any other value is the
            // new group's number.
            int number = plugin.getGroupManager().createGroup(player.getName(), norm, name, password, true, false, plugin.settingMaxGroupsPerPlayer);
            if (number == -2) player.sendMessage(Translations.translateWithArg(player, "group_own_limit_reached", "max", String.valueOf(plugin.settingMaxGroupsPerPlayer)));
            else if (number == -1) player.sendMessage(Translations.translateForPlayer(player, "group_limit_reached"));
            else if (number == -3) player.sendMessage(Translations.translateForPlayer(player, "managed_group_locked"));
            else player.sendMessage(Translations.translateWithTwoArgs(player, "group_created", "name", plugin.getGroupManager().getGroup(number).name, "num", String.valueOf(number)));
            return true;
        } else if ("join".equals(sub)) {
            if (tokens.isEmpty() || tokens.size() > 2) { player.sendMessage(Translations.translateForPlayer(player, "group_join_usage")); return true; }
            GroupManager.Group target = findGroup(tokens.get(0), false);
            if (target == null) { player.sendMessage(Translations.translateForPlayer(player, "group_not_found")); return true; }
            String password = tokens.size() > 1 ? tokens.get(1) : "";
            // No password is needed when the group has none, when the player is on its invite
            // list, or when GroupManager reports them as trusted.
            boolean direct = target.password.isEmpty() || target.password.equals(password) || target.invites.contains(norm) || plugin.getGroupManager().isTrusted(norm, target);
            if (!direct) { player.sendMessage(Translations.translateForPlayer(player, "wrong_password")); return true; }
            // A false result from addMember is reported with the group_no_longer message.
            if (!plugin.getGroupManager().addMember(norm, player.getName(), target.number, false))
                player.sendMessage(Translations.translateForPlayer(player, "group_no_longer"));
            else player.sendMessage(Translations.translateWithTwoArgs(player, "joined_group", "name", target.name, "num", String.valueOf(target.number)));
            return true;
        } else if ("leave".equals(sub)) {
            if (!tokens.isEmpty()) { player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_leave")); return true; }
            plugin.getGroupManager().removePlayer(norm); player.sendMessage(Translations.translateForPlayer(player, "left_group_plain")); return true;
        } else if ("list".equals(sub)) {
            if (!tokens.isEmpty()) { player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_list")); return true; }
            List<GroupManager.Group> groups = plugin.getGroupManager().getUserGroups();
            if (groups.isEmpty()) { player.sendMessage(Translations.translateForPlayer(player, "groups_empty_command")); return true; }
            player.sendMessage(Translations.translateForPlayer(player, "groups_active_title"));
            for (GroupManager.Group listed : groups) {
                // The translation fills in num and name first. The {lock} and {count} placeholders
                // are then replaced by hand, and the lock marker appears only for
                // password-protected groups.
                player.sendMessage(Translations.translateWithTwoArgs(player, "group_list_line", "num", String.valueOf(listed.number), "name", listed.name).replace("{lock}", listed.password.isEmpty() ? "" : Translations.translateForPlayer(player, "group_lock_short")).replace("{count}", String.valueOf(listed.members.size())));
            }
            return true;
        } else if ("delete".equals(sub)) {
            if (tokens.size() > 1) { player.sendMessage(Translations.translateForPlayer(player, "group_delete_usage")); return true; }
            // Admin rights let a player look up admin-managed groups by reference and skip the
            // ownership check.
            boolean admin = player.isOp() || player.hasPermission("vcmc.admin");
            // With no argument, the player's current group is the target. That group may be null
            // if they are in none.
            GroupManager.Group target = tokens.isEmpty() ? group : findGroup(tokens.get(0), admin);
            if (target == null) { player.sendMessage(Translations.translateForPlayer(player, tokens.isEmpty() ? "group_delete_usage" : "group_not_found")); return true; }
            if (!admin && !target.ownerNorm.equals(norm)) { player.sendMessage(Translations.translateForPlayer(player, "group_delete_forbidden")); return true; }
            plugin.getGroupManager().deleteGroup(target.number);
            player.sendMessage(Translations.translateWithTwoArgs(player, "group_deleted", "name", target.name, "num", String.valueOf(target.number)));
            return true;
        }
        player.sendMessage(Translations.translateForPlayer(player, "groups_usage"));
        return true;
    }

    /**
     * Strips one leading '#' and tries a numeric lookup first, hiding admin-managed groups unless
     * allowManaged is set. Only a non-numeric reference falls through to a case-insensitive name
     * match over the sorted groups, with the first match winning. So "#3" finds group 3, while
     * "42" never matches a group named "42". The name match uses the unstripped reference. A null
     * reference finds nothing.
     */
    private GroupManager.Group findGroup(String reference, boolean allowManaged) {
        String text = reference == null ? "" : reference.replaceFirst("^#", "");
        try {
            GroupManager.Group group = plugin.getGroupManager().getGroup(Integer.parseInt(text));
            // This parses as `group == null || (!allowManaged && group.adminManaged)`.
            return group == null || !allowManaged && group.adminManaged ? null : group;
        } catch (NumberFormatException ignored) {}
        for (GroupManager.Group group : plugin.getGroupManager().getSortedGroups()) {
            if ((allowManaged || !group.adminManaged) && group.name.equalsIgnoreCase(reference)) return group;
        }
        return null;
    }

    /**
     * Returns "" when start is at or past the end of the array.
     */
    private static String joinArgs(String[] a, int start) { StringBuilder s = new StringBuilder(); for (int i = start; i < a.length; i++) { if (s.length() > 0) s.append(' '); s.append(a[i]); } return s.toString(); }
    /**
     * An empty pair of quotes yields an empty token. An unclosed quote such as `"abc` does not
     * match the quoted branch, so it comes back as `"abc` with its quote kept.
     */
    private static List<String> tokenize(String text) { List<String> t = new ArrayList<>(); Matcher m = TOKEN_PATTERN.matcher(text); while (m.find()) t.add(m.group(1) != null ? m.group(1) : m.group(2)); return t; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filterByPrefix(args[0], Arrays.asList("create", "join", "leave", "list", "delete"));
        if (args.length == 2 && (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("delete"))) {
            List<String> options = new ArrayList<>();
            // Only delete by an op or a vcmc.admin holder lists every group. Join, and delete by
            // anyone else, use getUserGroups.
            boolean admin = args[0].equalsIgnoreCase("delete") && (sender.isOp() || sender.hasPermission("vcmc.admin"));
            List<GroupManager.Group> list = admin ? plugin.getGroupManager().getSortedGroups() : plugin.getGroupManager().getUserGroups();
            for (GroupManager.Group group : list) {
                options.add(String.valueOf(group.number));
                String quoted = formatGroupName(group.name);
                if (!quoted.isEmpty()) {
                    options.add(quoted);
                }
            }
            return filterByPrefix(args[1], options);
        }
        return Collections.emptyList();
    }

    private static String formatGroupName(String name) {
        // Names containing a double quote are left out because the tokenizer has no way to escape
        // one, so they could not be typed back in.
        if (name == null || name.trim().isEmpty() || name.indexOf('"') >= 0) return "";
        // Plain names such as "Red_1" are offered as they are, while "Red Team" becomes `"Red
        // Team"` so it tokenizes as one word.
        return name.matches("[0-9A-Za-z_\\-.+]+") ? name : "\"" + name + "\"";
    }
    /**
     * Matching ignores case, but each kept value retains its original case.
     */
    private static List<String> filterByPrefix(String prefix, List<String> values) { List<String> m = new ArrayList<>(); String p = prefix.toLowerCase(); for (String v : values) if (v.toLowerCase().startsWith(p)) m.add(v); return m; }
}
