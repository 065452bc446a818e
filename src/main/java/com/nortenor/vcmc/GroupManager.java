/*
 * Keeps numbered voice groups (1 to 255) and each player's current group in memory, persists them
 * to groups.yml in the plugin data folder, and mirrors membership into the main scoreboard
 * objective vcmc_group, where a player's score is their group number and 0 means no group. Player
 * keys are normalized to lowercase letters, digits and underscores, so lookups ignore case and
 * stray characters. Mutators keep the groups map and the playerGroups index in step, then write
 * the scoreboard score and call save. syncPlayer reads scores back, so a score changed by commands
 * moves the player between groups.
 */
package com.nortenor.vcmc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Every public method synchronizes on the instance, and the private helpers are only called from
 * inside those methods, so they run with the lock already held.
 */
public class GroupManager {
    
    private final VCMCPlugin plugin;
    private final File groupsFile;
    /**
     * Keyed by group number; load and createNumberedGroup only accept 1 to 255, and nextFreeNumber
     * only hands out numbers in that range.
     */
    private final Map<Integer, Group> groups = new HashMap<Integer, Group>();
    /**
     * Reverse index of Group.members, from normalized player name to group number; load and
     * normalizeMembers empty it, so nobody is a current member until syncPlayer or a mutator puts
     * them back.
     */
    private final Map<String, Integer> playerGroups = new HashMap<String, Integer>();
    
    /**
     * Fields are public and changed in place by this manager; members holds current occupants and
     * is never persisted, while trustedMembers, memberNames (normalized key to display name) and
     * invites are saved.
     */
    public static class Group {
        public final int number;
        public String name;
        public String password;
        public String owner;
        public String ownerNorm;
        public final Set<String> members = new HashSet<String>();
        public final Map<String, String> memberNames = new HashMap<String, String>();
        public final Set<String> trustedMembers = new HashSet<String>();
        public final Set<String> invites = new HashSet<String>();
        public boolean adminManaged;
        /**
         * proximityOutside only counts when globalVoice is on; every place that sets it ANDs the
         * two flags.
         */
        public boolean globalVoice = true;
        public boolean proximityOutside;
        public boolean environmentalSfx;

        /**
         * Blank values fall back: the name becomes "Group #n", the password "", the owner
         * "Unknown"; ownerNorm is derived from the raw owner when none is stored, e.g. owner
         * "Steve_01" with null ownerNorm gives "steve_01".
         */
        public Group(int number, String name, String password, String owner, String ownerNorm) {
            this.number = number;
            this.name = clampName(name, "Group #" + number);
            this.password = clampName(password, "");
            this.owner = clampName(owner, "Unknown");
            this.ownerNorm = normalize(ownerNorm != null && !ownerNorm.isEmpty() ? ownerNorm : owner);
        }
    }
    
    public GroupManager(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.groupsFile = new File(plugin.getDataFolder(), "groups.yml");
    }
    
    /**
     * Replaces all in-memory state; a missing file or a missing groups section leaves both maps
     * empty.
     */
    public synchronized void load() {
        groups.clear();
        playerGroups.clear();
        if (!groupsFile.isFile()) {
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(groupsFile);
        ConfigurationSection section = config.getConfigurationSection("groups");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            ConfigurationSection data = section.getConfigurationSection(key);
            if (data == null) {
                continue;
            }
            
            int number;
            try {
                number = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Non-numeric, out-of-range and repeated numbers are skipped, e.g. keys "07" and "7"
            // both parse to 7 and only the first one read is kept.
            if (number < 1 || number > 255 || groups.containsKey(number)) {
                continue;
            }

            Group group = new Group(
                    number,
                    data.getString("name"),
                    data.getString("password"),
                    data.getString("owner"),
                    data.getString("owner-norm"));
            group.adminManaged = data.getBoolean("admin-managed", false);
            group.globalVoice = data.getBoolean("global-voice", true);
            // Proximity is forced off when global voice is off, matching the rule used by save and
            // setVoiceOptions.
            group.proximityOutside = group.globalVoice && data.getBoolean("proximity-outside", false);
            group.environmentalSfx = data.getBoolean("environmental-sfx", false);

            // Members stored by older versions become trusted members
            Set<String> legacyMembers = new HashSet<String>();
            for (String member : data.getStringList("members")) {
                String memberNorm = normalize(member);
                if (!memberNorm.isEmpty()) {
                    legacyMembers.add(memberNorm);
                }
            }

            // Stored display names are read before legacy members are merged, so an existing name
            // is not overwritten by the fallback below.
            ConfigurationSection knownNames = data.getConfigurationSection("member-names");
            if (knownNames != null) {
                for (String member : knownNames.getKeys(false)) {
                    String memberNorm = normalize(member);
                    if (!memberNorm.isEmpty()) {
                        group.memberNames.put(memberNorm, clampName(knownNames.getString(member), memberNorm));
                    }
                }
            }

            for (String member : data.getStringList("trusted-members")) {
                String memberNorm = normalize(member);
                if (!memberNorm.isEmpty()) {
                    group.trustedMembers.add(memberNorm);
                }
            }
            for (String invitee : data.getStringList("invites")) {
                String inviteeNorm = normalize(invitee);
                if (!inviteeNorm.isEmpty()) {
                    group.invites.add(inviteeNorm);
                }
            }
            // A legacy member without a stored name gets the owner's display name if they are the
            // owner, otherwise their normalized key.
            for (String memberNorm : legacyMembers) {
                if (!group.memberNames.containsKey(memberNorm)) {
                    group.memberNames.put(memberNorm, memberNorm.equals(group.ownerNorm) ? group.owner : memberNorm);
                }
                group.trustedMembers.add(memberNorm);
            }
            // The owner is always trusted unless their normalized name is empty.
            if (!group.ownerNorm.isEmpty()) {
                group.trustedMembers.add(group.ownerNorm);
            }

            // members stays empty here; current membership is rebuilt from scoreboard scores
            // through syncPlayer.
            groups.put(number, group);
        }
    }
    
    /**
     * normalizeMembers zeroes every nonzero score and clears the index, so the resync finds each
     * online player at 0 with no recorded group and leaves them ungrouped; passing false avoids a
     * save per player after the single save above.
     */
    public synchronized void reload() {
        normalizeMembers();
        save();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            syncPlayer(p, false);
        }
    }
    
    // Turns current members into trusted members and resets all scoreboard group scores
    public synchronized void normalizeMembers() {
        for (Group g : groups.values()) {
            for (String member : new HashSet<String>(g.members)) {
                g.trustedMembers.add(member);
                if (!g.memberNames.containsKey(member)) {
                    g.memberNames.put(member, member.equals(g.ownerNorm) ? g.owner : member);
                }
            }
            g.members.clear();
        }
        playerGroups.clear();

        // Only scores that are set and nonzero are rewritten; iteration runs over a copy of the
        // entry set.
        Objective objective = getScoreObjective();
        if (objective == null || objective.getScoreboard() == null) {
            return;
        }
        for (String entry : new HashSet<String>(objective.getScoreboard().getEntries())) {
            Score score = objective.getScore(entry);
            if (score.isScoreSet() && score.getScore() != 0) {
                score.setScore(0);
            }
        }
    }
    
    /**
     * Saves on every change; reload uses the two-argument form to skip that.
     */
    public synchronized boolean syncPlayer(Player player) {
        return syncPlayer(player, true);
    }
    
    /**
     * Returns true only when the player's recorded group actually changed, after reconciling their
     * scoreboard score with the index.
     */
    public synchronized boolean syncPlayer(Player player, boolean savePlayerGroups) {
        if (player == null || !player.isOnline()) {
            return false;
        }
        
        Objective obj = getScoreObjective();
        if (obj == null) {
            return false;
        }
        
        Score score = obj.getScore(player.getName());
        
        String playerNorm = normalize(player.getName());
        Integer oldGroupId = playerGroups.get(playerNorm);
        
        // First sighting of this entry: the score is seeded from the recorded group, or 0, and
        // nothing else changes.
        if (!score.isScoreSet()) {
            score.setScore(oldGroupId != null ? oldGroupId : 0);
            return false;
        }
        
        int newGroupId = score.getScore();
        boolean isValid = newGroupId > 0 && groups.containsKey(newGroupId);
        Integer newGroupObj = isValid ? newGroupId : null;

        // Players cannot leave an admin-managed group by resetting their score
        Group oldGroup = oldGroupId != null ? groups.get(oldGroupId) : null;
        // A score reset to 0 is written back to the admin-managed group number, keeping the player
        // in it.
        if (newGroupId == 0 && oldGroup != null && oldGroup.adminManaged) {
            score.setScore(oldGroupId);
            return false;
        }

        // A negative score or one naming no existing group is reset to 0 and then handled as
        // leaving, e.g. score 300 with recorded group 4 clears the score and removes the player
        // from group 4.
        if (newGroupId != 0 && !isValid) {
            score.setScore(0);
        }
        
        // Null-safe comparison of the recorded group and the newly valid group; equal means no
        // change to report.
        if (oldGroupId == null ? newGroupObj == null : oldGroupId.equals(newGroupObj)) {
            return false;
        }
        
        if (oldGroupId != null) {
            Group oldG = groups.get(oldGroupId);
            if (oldG != null) {
                oldG.members.remove(playerNorm);
            }
        }
        
        if (newGroupObj == null) {
            playerGroups.remove(playerNorm);
        } else {
            // Cannot be null here because isValid already checked containsKey.
            Group newG = groups.get(newGroupObj);
            playerGroups.put(playerNorm, newGroupObj);
            newG.members.add(playerNorm);
            newG.memberNames.put(playerNorm, player.getName());
            newG.trustedMembers.add(playerNorm);
            // Joining uses up any pending invite and records the current display name.
            newG.invites.remove(playerNorm);
        }
        
        if (savePlayerGroups) {
            save();
        }
        return true;
    }
    
    /**
     * Rebuilds the whole file from memory in group-number order under format version 2.
     */
    public synchronized void save() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("version", 2);

        for (Group g : getSortedGroups()) {
            String path = "groups." + g.number + ".";
            config.set(path + "name", g.name);
            config.set(path + "password", g.password);
            config.set(path + "owner", g.owner);
            config.set(path + "owner-norm", g.ownerNorm);
            // Current membership is written as an empty list; any members list found in the file
            // is read by load as trusted members.
            config.set(path + "members", Collections.emptyList());
            for (Map.Entry<String, String> member : g.memberNames.entrySet()) {
                config.set(path + "member-names." + member.getKey(), member.getValue());
            }
            config.set(path + "trusted-members", sortedList(g.trustedMembers));
            config.set(path + "invites", sortedList(g.invites));
            config.set(path + "admin-managed", g.adminManaged);
            config.set(path + "global-voice", g.globalVoice);
            // Stored with the same AND rule, so proximity is never saved as on while global voice
            // is off.
            config.set(path + "proximity-outside", g.globalVoice && g.proximityOutside);
            config.set(path + "environmental-sfx", g.environmentalSfx);
        }

        try {
            // Creates the data folder first so the save can succeed on a fresh install; an
            // IOException is only logged and the in-memory state stays as it is.
            plugin.getDataFolder().mkdirs();
            config.save(groupsFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("[VCMC] Could not save groups.yml: " + ex.getMessage());
        }
    }
    
    /**
     * Returns the new group number, or -3 when the owner sits in an admin-managed group, -2 when
     * they already own the limit, -1 when all 255 numbers are taken.
     */
    public synchronized int createGroup(String ownerName, String ownerId, String name, String password, boolean globalVoice, boolean proximityOutside, int groupLimit) {
        String ownerNorm = normalize(ownerId);
        // HashMap accepts a null key, so an owner with no group yields a null currentGroup, which
        // canManage allows.
        Group currentGroup = groups.get(playerGroups.get(ownerNorm));
        if (!canManage(currentGroup, null, false)) {
            return -3;
        }
        // The caller's limit is clamped to 1..20, e.g. 0 becomes 1 and 50 becomes 20.
        int limit = Math.max(1, Math.min(20, groupLimit));
        if (countOwnedGroups(ownerNorm) >= limit) {
            return -2;
        }
        int num = nextFreeNumber();
        if (num == -1) return -1;

        // The owner leaves any previous group before becoming the only member of the new one.
        detachPlayer(ownerNorm);

        Group g = new Group(num, name, password, ownerName, ownerNorm);
        g.globalVoice = globalVoice;
        g.proximityOutside = globalVoice && proximityOutside;
        g.members.add(ownerNorm);
        g.memberNames.put(ownerNorm, ownerName);
        g.trustedMembers.add(ownerNorm);
        groups.put(num, g);
        playerGroups.put(ownerNorm, num);
        
        setPlayerScore(ownerNorm, ownerName, num);
        save();
        
        return num;
    }
    
    /**
     * Admin groups get an empty name, which the constructor turns into "Group #n", global voice
     * on, proximity off and no password; null when the number is out of range or taken.
     */
    public synchronized Group createAdminGroup(String ownerName, int number) {
        return createNumberedGroup(ownerName, number, "", true, false);
    }

    private Group createNumberedGroup(String ownerName, int num, String name, boolean globalVoice, boolean proximityOutside) {
        if (num < 1 || num > 255 || groups.containsKey(num)) {
            return null;
        }
        Group g = new Group(num, name, "", ownerName, normalize(ownerName));
        g.adminManaged = true;
        g.globalVoice = globalVoice;
        g.proximityOutside = globalVoice && proximityOutside;
        // The owner is trusted but not added as a current member or given a score.
        g.trustedMembers.add(g.ownerNorm);
        groups.put(num, g);
        save();
        return g;
    }
    
    /**
     * force skips the canManage check entirely; otherwise a player in an admin-managed group or a
     * target admin-managed group blocks the move.
     */
    public synchronized boolean addMember(String targetName, String displayName, int groupNum, boolean force) {
        Group g = groups.get(groupNum);
        if (g == null) return false;
        
        String targetNorm = normalize(targetName);
        if (targetNorm.isEmpty()) return false;

        Group currentGroup = groups.get(playerGroups.get(targetNorm));
        if (!canManage(currentGroup, g, force)) {
            return false;
        }

        detachPlayer(targetNorm);

        g.members.add(targetNorm);
        // A blank display name falls back to the normalized key.
        g.memberNames.put(targetNorm, clampName(displayName, targetNorm));
        g.trustedMembers.add(targetNorm);
        g.invites.remove(targetNorm);
        playerGroups.put(targetNorm, groupNum);
        
        // setPlayerScore prefers the online player's exact name, using displayName only when the
        // player is offline.
        setPlayerScore(targetNorm, displayName, groupNum);
        save();
        
        return true;
    }
    
    public synchronized boolean joinGroup(String playerName, int groupNum) {
        // Passes force as true, so the admin-managed rules in canManage are not applied on this
        // path.
        return addMember(playerName, playerName, groupNum, true);
    }
    
    public synchronized void removePlayer(String playerName) {
        String pNorm = normalize(playerName);
        // The name is resolved before detachPlayer because resolveName looks the player up through
        // playerGroups.
        String displayName = resolveName(pNorm, playerName);
        
        detachPlayer(pNorm);
        
        setPlayerScore(pNorm, displayName, 0);
        save();
    }

    public synchronized boolean removePlayerIfAllowed(String playerName) {
        Group currentGroup = groups.get(playerGroups.get(normalize(playerName)));
        // Blocked when the player is in an admin-managed group, since a null target group is not
        // allowed for them.
        if (!canManage(currentGroup, null, false)) {
            return false;
        }
        removePlayer(playerName);
        return true;
    }

    // A player in an admin-managed group may only move within that group; others may not enter admin-managed groups
    static boolean canManage(Group actorGroup, Group targetGroup, boolean admin) {
        if (admin) {
            return true;
        }
        // Trace: actor in admin group 3 may target group 3 only, not null (leaving) or group 5; an
        // actor in a normal or no group may target null or any non-admin group.
        if (actorGroup != null && actorGroup.adminManaged) {
            return targetGroup != null && actorGroup.number == targetGroup.number;
        }
        return targetGroup == null || !targetGroup.adminManaged;
    }
    
    /**
     * Removes the player from the index and from their old group's members only; it neither
     * touches the scoreboard nor saves.
     */
    private void detachPlayer(String pNorm) {
        Integer oldGroupId = playerGroups.remove(pNorm);
        if (oldGroupId != null) {
            Group oldG = groups.get(oldGroupId);
            if (oldG != null) {
                oldG.members.remove(pNorm);
            }
        }
    }
    
    public synchronized boolean deleteGroup(int number) {
        Group gone = groups.remove(number);
        if (gone == null) return false;
        
        // Only current members are cleared; trusted and invited players keep no link because the
        // group itself is gone.
        for (String memberNorm : new HashSet<String>(gone.members)) {
            // The index is cleared only if it still points at this group, so a player recorded
            // elsewhere keeps that record.
            if (Integer.valueOf(number).equals(playerGroups.get(memberNorm))) {
                playerGroups.remove(memberNorm);
            }
            // A member without a stored name gets a null fallback, which clampName turns into the
            // normalized key.
            setPlayerScore(memberNorm, gone.memberNames.get(memberNorm), 0);
        }
        save();
        return true;
    }
    
    public synchronized boolean removeMember(int number, String memberName) {
        Group g = groups.get(number);
        String memberNorm = normalize(memberName);
        
        // Fails unless the player is a current member; trusted status and the stored display name
        // are kept.
        if (g == null || !g.members.remove(memberNorm)) return false;
        g.invites.remove(memberNorm);
        if (Integer.valueOf(number).equals(playerGroups.get(memberNorm))) {
            playerGroups.remove(memberNorm);
        }
        setPlayerScore(memberNorm, g.memberNames.get(memberNorm), 0);
        save();
        return true;
    }

    public synchronized String invite(String actorName, String targetName, String targetDisplay) {
        // The group is found through the actor's current group, so an owner can only invite while
        // sitting in a group they own that is not admin-managed.
        Group g = groups.get(playerGroups.get(normalize(actorName)));
        if (g == null || g.adminManaged || !g.ownerNorm.equals(normalize(actorName))) {
            return "not_owner";
        }
        String targetNorm = normalize(targetName);
        if (targetNorm.isEmpty() || g.members.contains(targetNorm)) {
            return "already_member";
        }
        // Set.add returns false for a repeat invite, giving already_invited without saving.
        if (!g.invites.add(targetNorm)) {
            return "already_invited";
        }
        // Stores the invitee's display name so they can be shown before they ever join.
        g.memberNames.put(targetNorm, clampName(targetDisplay, targetNorm));
        save();
        return "invited";
    }

    public synchronized boolean revokeInvite(String inviteeName, int groupNum) {
        Group g = groups.get(groupNum);
        if (g == null || !g.invites.remove(normalize(inviteeName))) {
            return false;
        }
        save();
        return true;
    }

    /**
     * Skips groups the player already sits in; results sort case-insensitively by name, then by
     * number for equal names.
     */
    public synchronized List<Group> getInvitations(String playerName) {
        String targetNorm = normalize(playerName);
        List<Group> invited = new ArrayList<Group>();
        for (Group group : groups.values()) {
            if (group.invites.contains(targetNorm) && !group.members.contains(targetNorm)) {
                invited.add(group);
            }
        }
        Collections.sort(invited, new Comparator<Group>() {
            public int compare(Group a, Group b) {
                int byName = a.name.compareToIgnoreCase(b.name);
                return byName != 0 ? byName : Integer.compare(a.number, b.number);
            }
        });
        return invited;
    }

    // A player in an admin-managed group may not change group
    public synchronized boolean isGroupChangeAllowed(String playerName) {
        return canManage(groups.get(playerGroups.get(normalize(playerName))), null, false);
    }

    public synchronized boolean isTrusted(String playerName, Group group) {
        // Trust is checked by normalized name and survives leaving the group.
        return group != null && group.trustedMembers.contains(normalize(playerName));
    }

    public synchronized boolean setVoiceOptions(int number, boolean global, boolean proximity, boolean sfx) {
        Group g = groups.get(number);
        if (g == null) return false;
        g.globalVoice = global;
        // Proximity is kept only when global voice is on, e.g. global false with proximity true
        // stores false.
        g.proximityOutside = global && proximity;
        g.environmentalSfx = sfx;
        save();
        return true;
    }

    /**
     * Returns the stored name after trimming and the 40-character cut, or null when no such group
     * exists.
     */
    public synchronized String renameGroup(int number, String name) {
        Group g = groups.get(number);
        if (g == null) return null;
        g.name = clampName(name, "Group #" + number);
        save();
        return g.name;
    }
    
    public synchronized int countOwnedGroups(String ownerName) {
        String ownerNorm = normalize(ownerName);
        int count = 0;
        for (Group g : groups.values()) {
            // Admin-managed groups are not counted, so they never use up a player's createGroup
            // limit.
            if (!g.adminManaged && g.ownerNorm.equals(ownerNorm)) count++;
        }
        return count;
    }
    
    public synchronized int nextFreeNumber() {
        // Finds the lowest unused number, e.g. with 1, 2 and 4 taken it returns 3; -1 only when
        // all 255 are used.
        int next = 1;
        while (next <= 255 && groups.containsKey(next)) next++;
        return next <= 255 ? next : -1;
    }
    
    public synchronized Integer getPlayerGroup(String playerName) {
        return playerGroups.get(normalize(playerName));
    }
    
    public synchronized Group getGroup(int number) {
        return groups.get(number);
    }

    /**
     * Returns a new list, but its Group objects are the live ones held by the manager.
     */
    public synchronized List<Group> getSortedGroups() {
        List<Group> sorted = new ArrayList<Group>(groups.values());
        Collections.sort(sorted, new Comparator<Group>() {
            public int compare(Group a, Group b) { return Integer.compare(a.number, b.number); }
        });
        return sorted;
    }

    public synchronized List<Group> getUserGroups() {
        List<Group> user = new ArrayList<Group>();
        for (Group group : getSortedGroups()) {
            if (!group.adminManaged) {
                user.add(group);
            }
        }
        return user;
    }

    public synchronized List<Integer> getGlobalVoiceGroups() {
        List<Integer> numbers = new ArrayList<Integer>();
        for (Group g : groups.values()) {
            if (g.globalVoice) {
                numbers.add(g.number);
            }
        }
        Collections.sort(numbers);
        return numbers;
    }

    public synchronized List<Integer> getProximityGroups() {
        List<Integer> numbers = new ArrayList<Integer>();
        for (Group g : groups.values()) {
            // Matches the AND rule, so a group with proximity set but global voice off is left
            // out.
            if (g.globalVoice && g.proximityOutside) {
                numbers.add(g.number);
            }
        }
        Collections.sort(numbers);
        return numbers;
    }
    
    /**
     * Registers the dummy objective on first use; any failure is logged and yields null, and
     * callers then skip the scoreboard.
     */
    private Objective getScoreObjective() {
        try {
            Scoreboard sb = plugin.getServer().getScoreboardManager().getMainScoreboard();
            Objective obj = sb.getObjective("vcmc_group");
            if (obj == null) {
                obj = sb.registerNewObjective("vcmc_group", "dummy", "VCMC Group");
            }
            return obj;
        } catch (Throwable e) {
            plugin.getLogger().warning("[VCMC] Could not initialize vcmc_group: " + e.getMessage());
            return null;
        }
    }
    
    private void setPlayerScore(String pNorm, String fallbackName, int groupId) {
        Objective obj = getScoreObjective();
        if (obj == null) {
            return;
        }
        Player online = findOnlinePlayer(pNorm);
        // Uses the online player's exact name because scoreboard entries are keyed by name,
        // falling back to the given name or the normalized key when offline.
        String scoreName = online != null ? online.getName() : clampName(fallbackName, pNorm);
        if (scoreName.isEmpty()) {
            return;
        }
        Score s = obj.getScore(scoreName);
        // Group numbers are clamped to 0..255 before writing, e.g. -1 is written as 0.
        s.setScore(Math.max(0, Math.min(255, groupId)));
    }
    
    /**
     * Linear scan comparing normalized names, so "Steve" matches key "steve".
     */
    private Player findOnlinePlayer(String pNorm) {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (normalize(p.getName()).equals(pNorm)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Prefers the online name, then the display name stored in the player's current group, then
     * the clamped fallback.
     */
    private String resolveName(String pNorm, String fallbackName) {
        Player online = findOnlinePlayer(pNorm);
        if (online != null) {
            return online.getName();
        }
        Integer gid = playerGroups.get(pNorm);
        Group group = gid == null ? null : groups.get(gid);
        if (group != null && group.memberNames.containsKey(pNorm)) {
            return group.memberNames.get(pNorm);
        }
        return clampName(fallbackName, pNorm);
    }

    private static List<String> sortedList(Set<String> values) {
        List<String> list = new ArrayList<String>(values);
        Collections.sort(list);
        return list;
    }

    /**
     * Trims, substitutes the fallback when blank, then cuts to 40 characters, the fallback
     * included.
     */
    private static String clampName(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) {
            clean = fallback;
        }
        return clean.length() > 40 ? clean.substring(0, 40) : clean;
    }
    
    private static String normalize(String value) {
        // Null becomes empty; e.g. "Steve-01" becomes "steve01", and a name with only other
        // characters becomes empty, which callers treat as invalid.
        return value == null ? "" : value.toLowerCase().replaceAll("[^a-z0-9_]", "");
    }
}
