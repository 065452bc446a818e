/*
 * Keeps voice state per online player, keyed by normalized name, and turns it into mic icons on
 * nametags and in the tab list. Join and quit events create and drop each player's ConnectionData
 * and reported states; forced mutes sit in a separate set so that they come back on the next join.
 * The relay's answer and the direct voice state bits fill two state maps, and appState prefers the
 * direct report while the player has a live direct session. The queries combine these with forced
 * and self mutes and the external voice client, and refresh places the icon through a per-player
 * team on every scoreboard an online player uses.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.Scoreboard;

/**
 * One ConnectionData per online player, the app state the relay reports, mutes and mic icons.
 */
public class PlayerManager implements Listener {
    /** How many syncs carry a changed mute, so a lost answer does not lose it. */
    private static final int EMIT_COUNT = 3;

    private final VCMCPlugin plugin;
    private final Map<String, ConnectionData> connections = new ConcurrentHashMap<>();
    /**
     * The last relay-reported app state per name, replaced on each relay answer.
     */
    private final Map<String, JsonObject> appStates = new ConcurrentHashMap<>();
    /** What direct voice clients report of themselves; counts while their session lives. */
    private final Map<String, JsonObject> directStates = new ConcurrentHashMap<>();
    /** Forced mutes by player name: they outlast a quit and a join until an admin lifts them. */
    private final Set<String> forcedMutes = ConcurrentHashMap.newKeySet();

    public PlayerManager(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    void register() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // computeIfAbsent keeps any entry that already exists; this covers players who were online
        // before registration.
        for (Player player : plugin.getServer().getOnlinePlayers()) connections.computeIfAbsent(normalizeName(player.getName()), key -> new ConnectionData());
        refreshAll();
    }

    public static String normalizeName(String name) {
        // Lower-cases and strips everything outside a-z, 0-9 and _: "Steve.Dev" becomes
        // "stevedev", and null becomes "". Names that differ only in stripped characters share one
        // key.
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
    }

    /**
     * LOWEST handlers run first, so the entry exists when later join handlers query this manager.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        String key = normalizeName(event.getPlayer().getName());
        // put replaces any leftover entry, so every join starts from fresh state; a stored forced
        // mute is then put back through setMuted, which also refreshes.
        connections.put(key, new ConnectionData());
        if (forcedMutes.contains(key)) setMuted(event.getPlayer(), true);
        else refresh(event.getPlayer());
    }

    /**
     * MONITOR runs last, so earlier quit handlers still see the player's data. Both of the
     * player's teams are cleared from every scoreboard.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        String key = normalizeName(event.getPlayer().getName());
        connections.remove(key);
        appStates.remove(key);
        directStates.remove(key);
        ScoreboardTeams.removeFromTeams(boards(), event.getPlayer().getName(), commonTeam(key), speakingTeam(key));
    }

    public ConnectionData getConnectionData(String key) {
        return connections.get(key);
    }

    // ==================== State from the relay ====================

    /** Applies the relay's answer: who has the app linked and connected, and their app-side voice state. */
    void applyRelayState(Set<String> connected, JsonObject players) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            String key = normalizeName(player.getName());
            ConnectionData data = connections.get(key);
            // Players without an entry are skipped.
            if (data == null) continue;
            boolean nowConnected = connected.contains(key);
            boolean wasConnected = data.state == ConnectionData.ConnectionState.CONNECTED;
            // A missing or non-object state becomes an empty object, so the comparison below sees
            // a change when a reported state disappears.
            JsonObject state = players != null && players.has(key) && players.get(key).isJsonObject()
                    ? players.getAsJsonObject(key) : new JsonObject();
            JsonObject previous = appStates.put(key, state);
            data.state = nowConnected ? ConnectionData.ConnectionState.CONNECTED : ConnectionData.ConnectionState.PENDING;
            if (nowConnected != wasConnected && plugin.settingShowTitles) {
                String prefix = nowConnected ? "title_app_connected" : "title_app_disconnected";
                player.sendTitle(Translations.translateForPlayer(player, prefix), Translations.translateForPlayer(player, prefix + "_sub"), 10, 60, 20);
            }
            // Icons are recomputed only when the link or the reported state changed.
            if (nowConnected != wasConnected || !state.equals(previous)) refresh(player);
        }
    }

    /** A direct voice client's state bits, as the app's own state. */
    void applyDirectState(Player player, boolean muted, boolean deafened, boolean speaking) {
        JsonObject state = new JsonObject();
        state.addProperty("muted", muted);
        state.addProperty("deafened", deafened);
        state.addProperty("speaking", speaking);
        // put returns the previous state, which is null on a player's first report, so that first
        // report always refreshes.
        if (!state.equals(directStates.put(normalizeName(player.getName()), state))) refresh(player);
    }

    private JsonObject appState(Player player) {
        String key = normalizeName(player.getName());
        JsonObject direct = directStates.get(key);
        // The direct report counts only while its session is live; after a timeout the relay's
        // state applies again, though the direct entry remains.
        return direct != null && plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().hasSession(player)
                ? direct : appStates.get(key);
    }

    private boolean appFlag(Player player, String flag) {
        JsonObject state = player == null ? null : appState(player);
        JsonElement value = state == null ? null : state.get(flag);
        // A missing or non-primitive flag reads as false.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    // ==================== Queries ====================

    /** Linked through the app, or an SVC player (as CoordTask counts them). */
    public boolean isConnected(Player player) {
        ConnectionData data = player == null ? null : connections.get(normalizeName(player.getName()));
        // An SVC client counts as connected even without a relay CONNECTED state.
        return data != null && data.state == ConnectionData.ConnectionState.CONNECTED
                || player != null && plugin.getVoiceInterop().isExternalClient(player.getUniqueId());
    }

    /** Connected by the app, by an external voice client, or by a direct voice session. */
    public boolean isVoiceConnected(Player player) {
        if (player == null) return false;
        if (isConnected(player)) return true;
        return plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().hasDirectClient(player);
    }

    public boolean isMuted(Player player) {
        ConnectionData data = player == null ? null : connections.get(normalizeName(player.getName()));
        // Forced or self mute from ConnectionData, or the mute flag in the app state.
        return data != null && (data.forcedMute || data.selfMuted) || appFlag(player, "muted");
    }

    public boolean isDeafened(Player player) {
        return appFlag(player, "deafened") || player != null && plugin.getVoiceInterop().isExternalDeafened(player.getUniqueId());
    }

    public boolean isSpeaking(Player player) {
        return isConnected(player) && !isMuted(player) && appFlag(player, "speaking");
    }

    public int getVoiceLevel(Player player) {
        if (!isSpeaking(player)) return 0;
        JsonElement level = appState(player).get("level");
        // Clamped to 0..100: a reported 140 gives 100 and -5 gives 0. appState is not null here,
        // because isSpeaking found the speaking flag in it.
        return level == null || !level.isJsonPrimitive() ? 0 : Math.max(0, Math.min(100, level.getAsInt()));
    }

    /**
     * Deafened is checked before muted, so a player who is both shows as deafened.
     */
    public String getMicState(Player player) {
        if (!isConnected(player)) return "disconnected";
        if (isDeafened(player)) return "deafened";
        if (isMuted(player)) return "muted";
        return isSpeaking(player) ? "speaking" : "idle";
    }

    private String icon(Player player) {
        boolean directSession = plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().hasSession(player);
        return StatusIcons.iconForState(directSession, isConnected(player), isMuted(player), isDeafened(player), isSpeaking(player));
    }

    public String getMicIcon(Player player) {
        return player == null || !player.isOnline() || !plugin.settingShowIcons ? "" : icon(player);
    }

    public String getTabIcon(Player player) {
        return player == null || !player.isOnline() || !plugin.settingShowTabIcons ? "" : icon(player);
    }

    // ==================== Mutes ====================

    public void setMuted(Player player, boolean muted) {
        String key = normalizeName(player.getName());
        // forcedMutes changes even when the player has no entry, so the mute applies on their next
        // join.
        if (muted) forcedMutes.add(key);
        else forcedMutes.remove(key);
        ConnectionData data = connections.get(key);
        if (data == null) return;
        data.forcedMute = muted;
        // The change is carried in the next EMIT_COUNT syncs.
        data.forcedMuteEmits = EMIT_COUNT;
        refresh(player);
    }

    public void setSelfMuted(Player player, boolean muted) {
        ConnectionData data = connections.get(normalizeName(player.getName()));
        if (data == null) return;
        data.selfMuted = muted;
        data.selfMuteEmits = EMIT_COUNT;
        refresh(player);
    }

    // ==================== Icons ====================

    public void refreshAll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) refresh(player);
    }

    /** Puts the mic icon in front of the nametag (through a team of the player's own) and the tab name. */
    void refresh(Player player) {
        String key = normalizeName(player.getName());
        String icon = getMicIcon(player);
        boolean speaking = isSpeaking(player);
        // No prefix when there is no icon, or when the setting limits the icon to speaking and the
        // player is silent.
        String prefix = icon.isEmpty() || plugin.settingNametagMicOnlyWhileSpeaking && !speaking ? "" : icon + " ";
        String team = speaking ? speakingTeam(key) : commonTeam(key);
        String otherTeam = speaking ? commonTeam(key) : speakingTeam(key);
        List<Scoreboard> boards = boards();
        // Team membership is rewritten only when it differs, so a refresh that changes nothing
        // leaves the scoreboards alone.
        if (ScoreboardTeams.needsTeamUpdate(boards, player.getName(), team, otherTeam, prefix)) {
            ScoreboardTeams.assignTeam(boards, player.getName(), team, otherTeam, prefix);
        }
        String tabIcon = getTabIcon(player);
        String listName = tabIcon.isEmpty() ? player.getName() : tabIcon + " " + player.getName();
        // Passing null resets the tab name to the player's own name.
        if (!Objects.equals(player.getPlayerListName(), listName)) player.setPlayerListName(tabIcon.isEmpty() ? null : listName);
    }

    private List<Scoreboard> boards() {
        // A LinkedHashSet keeps the main scoreboard first and lists a board shared by several
        // players only once.
        Set<Scoreboard> boards = new LinkedHashSet<>();
        boards.add(plugin.getServer().getScoreboardManager().getMainScoreboard());
        for (Player online : plugin.getServer().getOnlinePlayers()) boards.add(online.getScoreboard());
        return new ArrayList<>(boards);
    }

    private static String commonTeam(String key) {
        return "vcmc_" + key;
    }

    private static String speakingTeam(String key) {
        return "vcmc_s_" + key;
    }
}
