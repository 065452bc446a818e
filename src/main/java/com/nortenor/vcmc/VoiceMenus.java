/*
 * Sends admin, player and group menu requests to the best interface the player has. The order is a
 * native UI (when the player has a direct-voice session and a native bridge exists), then a Geyser
 * form for Bedrock players, then the plugin's own Java menu, and finally plain chat text.
 * applySettings writes a full set of admin values into the plugin's fields, clamping their ranges,
 * then saves them, refreshes players and pushes the new values to direct-voice clients. Group
 * creation and the managed-group check go to the group manager using the normalized player name.
 */
package com.nortenor.vcmc;

import org.bukkit.entity.Player;

/**
 * Menü-Steuerung + Gruppen-Validierungen (statisch).
 */
public class VoiceMenus {

    // ==================== Admin-Menü ====================

    public static void openAdminMenu(VCMCPlugin plugin, Player player) {
        // Access is checked before any interface is chosen, so a denied player gets no menu at
        // all, not even the native one.
        if (!checkAdminAccess(player)) return;
        // Spieler mit Direct-Voice-Sitzung: native Oberfläche.
        if (plugin.getDirectVoiceServer() != null
                && plugin.getDirectVoiceServer().hasSession(player)
                && plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().openAdminMenu(player);
            return;
        }
        // Bedrock-Spieler: Geyser-Formular.
        if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
            // Returns only when the Geyser form actually opened; on false, control falls through
            // to the Java menu or the chat fallback.
            if (GeyserBridge.openAdmin(plugin, player)) return;
        }
        // Sonst: Plugin-eigenes Menü
        if (plugin.getJavaMenu() != null) {
            plugin.getJavaMenu().openAdminMenu(player);
            return;
        }
        // Letzter Fallback – klassische Chat-Ausgabe
        player.sendMessage(Translations.translateForPlayer(player, "admin_fallback_settings"));
        // Each placeholder is replaced with the player's localized on/off text. The coordinate
        // interval is inserted as a raw number.
        player.sendMessage(Translations.translateForPlayer(player, "admin_fallback_values")
                .replace("{icons}", onOffText(player, plugin.settingShowIcons))
                .replace("{tab}", onOffText(player, plugin.settingShowTabIcons))
                .replace("{titles}", onOffText(player, plugin.settingShowTitles))
                .replace("{groups}", onOffText(player, plugin.settingGroups))
                .replace("{spectators}", onOffText(player, plugin.settingHearSpectators))
                .replace("{interval}", String.valueOf(plugin.settingCoordInterval)));
        player.sendMessage(Translations.translateForPlayer(player, "admin_fallback_nametag_speaking")
                .replace("{state}", onOffText(player, plugin.settingNametagMicOnlyWhileSpeaking)));
    }

    // ==================== Spieler-Menü ====================

    public static void openPlayerMenu(VCMCPlugin plugin, Player player) {
        // Spieler mit Direct-Voice-Sitzung: native Oberfläche.
        if (plugin.getDirectVoiceServer() != null
                && plugin.getDirectVoiceServer().hasSession(player)
                && plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().openPlayerMenu(player);
            return;
        }
        // The native branch runs first, so a player with a direct-voice session gets the native
        // menu without passing this voice-connection check.
        if (!plugin.isVoiceConnected(player)) {
            player.sendMessage(Translations.translateForPlayer(player, "not_in_app"));
            return;
        }
        // Bedrock-Spieler: Geyser-Formular.
        if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
            // A false result falls through to the Java menu or the chat line below.
            if (GeyserBridge.openPlayerMenu(plugin, player)) return;
        }
        // Sonst: Plugin-eigenes Menü
        if (plugin.getJavaMenu() != null) {
            plugin.getJavaMenu().openPlayerMenu(player);
            return;
        }
        player.sendMessage(Translations.translateForPlayer(player, "player_menu_fallback"));
    }

    // ==================== Gruppen-Menü ====================

    public static void openGroupsMenu(VCMCPlugin plugin, Player player) {
        // When groups are disabled, every path stops here, the native one included.
        if (!plugin.settingGroups) {
            player.sendMessage(Translations.translateForPlayer(player, "groups_disabled"));
            return;
        }
        // Spieler mit Direct-Voice-Sitzung: natives Gruppenmenü.
        if (plugin.getDirectVoiceServer() != null
                && plugin.getDirectVoiceServer().hasSession(player)
                && plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().openGroupsMenu(player);
            return;
        }
        // Bedrock-Spieler: Geyser-Gruppenmenü
        if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
            // Unlike the other menus, the Geyser result is ignored and the method returns, so
            // Bedrock players never get the help texts below.
            GeyserBridge.openGroups(plugin, player);
            return;
        }
        // Sonst: nur Hilfetexte
        player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_title"));
        player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_create"));
        player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_join"));
        player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_leave"));
        player.sendMessage(Translations.translateForPlayer(player, "java_groups_help_list"));
    }

    // ==================== Einstellungen anwenden ====================

    public static void applySettings(VCMCPlugin plugin, boolean icons, boolean nametagMicOnly,
            boolean tabIcons, boolean titles, boolean books, boolean groups, boolean spectators,
            boolean spatialAudio, boolean forceGlobalSettings, double globalRadius, double globalSpatialIntensity,
            boolean globalMonoAudio, int maxGroups, boolean environmentalSfx,
            boolean sfxWater, boolean sfxLava, boolean sfxDimensions, boolean sfxCaves, int coordInterval) {
        // Compared before the field is overwritten below; comparing afterwards would always report
        // no change.
        boolean spatialChanged = plugin.settingSpatialAudio != spatialAudio;
        plugin.settingShowIcons = icons;
        plugin.settingNametagMicOnlyWhileSpeaking = nametagMicOnly;
        plugin.settingShowTabIcons = tabIcons;
        plugin.settingShowTitles = titles;
        plugin.settingStarterBooks = books;
        plugin.settingGroups = groups;
        plugin.settingHearSpectators = spectators;
        plugin.settingSpatialAudio = spatialAudio;
        plugin.settingForceGlobalAudioSettings = forceGlobalSettings;
        // Values are clamped into fixed ranges. For example, a radius of 300 becomes 256 and 0.5
        // becomes 1.0; intensity is limited to 0–1 and max groups to 1–20.
        plugin.settingGlobalAudioRadius = Math.max(1.0, Math.min(256.0, globalRadius));
        plugin.settingGlobalSpatialIntensity = Math.max(0.0, Math.min(1.0, globalSpatialIntensity));
        plugin.settingGlobalMonoAudio = globalMonoAudio;
        plugin.settingMaxGroupsPerPlayer = Math.max(1, Math.min(20, maxGroups));
        plugin.settingEnvironmentalSfx = environmentalSfx;
        plugin.settingEnvironmentWater = sfxWater;
        plugin.settingEnvironmentLava = sfxLava;
        plugin.settingEnvironmentDimensions = sfxDimensions;
        plugin.settingEnvironmentCaves = sfxCaves;
        // For example, 2 becomes 4 and 60 becomes 40. The change test uses the clamped value, so
        // asking for 60 while the setting is already 40 does not restart the coordinate task.
        int cleanedCoordInterval = Math.max(4, Math.min(40, coordInterval));
        boolean coordIntervalChanged = cleanedCoordInterval != plugin.settingCoordInterval;
        plugin.settingCoordInterval = cleanedCoordInterval;
        // Saved only after every field is set, so the stored settings match the values used by the
        // refresh and broadcasts that follow.
        plugin.saveSettings();
        plugin.getPlayerManager().refreshAll();
        // Switching environmental sounds off stops the ones already playing. Switching them on
        // starts nothing here.
        if (!environmentalSfx && plugin.getSfxManager() != null) {
            plugin.getSfxManager().stopAll();
        }
        // The coordinate task is restarted in the current room only when the interval or spatial
        // audio actually changed.
        if (coordIntervalChanged || spatialChanged) {
            plugin.startCoordTask(plugin.getCurrentRoomId());
        }
        if (plugin.getDirectVoiceServer() != null) {
            // A broadcast is followed by a separate send to each online player.
            plugin.getDirectVoiceServer().broadcastSettings();
            for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
                plugin.getDirectVoiceServer().sendSettings(onlinePlayer);
            }
        }
    }

    private static String onOffText(Player player, boolean enabled) {
        return Translations.translateForPlayer(player, enabled ? "groups_settings_on" : "groups_settings_off");
    }

    // ==================== Gruppen-Verwaltung ====================

    public static int createGroup(VCMCPlugin plugin, Player player, String groupName,
                                   String password, boolean globalVoice, boolean proximityOutside) {
        // Passes both the display name and the normalized name, plus the per-player group limit.
        // The int result comes straight from the group manager.
        return plugin.getGroupManager().createGroup(player.getName(), PlayerManager.normalizeName(player.getName()),
                groupName, password, globalVoice, proximityOutside, plugin.settingMaxGroupsPerPlayer);
    }

    public static void ensureManagedGroup(VCMCPlugin plugin, Player player) {
        // Discards the boolean result. A denied player still receives the locked message from
        // checkManagedGroup.
        checkManagedGroup(plugin, player);
    }

    public static boolean checkManagedGroup(VCMCPlugin plugin, Player player) {
        if (plugin.getGroupManager().isGroupChangeAllowed(PlayerManager.normalizeName(player.getName()))) {
            return true;
        }
        player.sendMessage(Translations.translateForPlayer(player, "managed_group_locked"));
        return false;
    }

    // ==================== Berechtigungsprüfungen ====================

    static boolean checkAdminAccess(Player player) {
        // An offline player is rejected silently, without the denial message.
        if (!player.isOnline()) return false;
        // Operators pass even without the vcmc.admin permission node.
        if (player.isOp() || player.hasPermission("vcmc.admin")) return true;
        player.sendMessage(Translations.translateForPlayer(player, "admin_only"));
        return false;
    }
}
