/*
 * Exposes the player's voice-chat state to PlaceholderAPI under the identifier "vcmc", e.g.
 * %vcmc_muted%. onRequest matches params case-insensitively against fixed names, several with
 * aliases, and delegates to PlayerManager or the plugin's megaphone check. Booleans and levels are
 * returned as strings, and icons as a glyph or "". An unrecognized name returns null, which
 * PlaceholderAPI treats as an unknown placeholder. persist returning true keeps the expansion
 * registered when PlaceholderAPI reloads.
 */
package com.nortenor.vcmc;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class VcmcPlaceholderExpansion extends PlaceholderExpansion {
    private final VCMCPlugin plugin;
    private final PlayerManager playerManager;

    public VcmcPlaceholderExpansion(VCMCPlugin plugin, PlayerManager playerManager) {
        this.plugin = plugin;
        this.playerManager = playerManager;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "vcmc";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @NotNull
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // An offline player resolves to a null Player. That null is passed on to PlayerManager,
        // except that mic_state maps it directly to "disconnected".
        Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();

        if (params.equalsIgnoreCase("mic_icon") || params.equalsIgnoreCase("icon")) {
            return playerManager.getMicIcon(player);
        }
        if (params.equalsIgnoreCase("tab_icon") || params.equalsIgnoreCase("tab_mic_icon")) {
            return playerManager.getTabIcon(player);
        }
        if (params.equalsIgnoreCase("mic_state") || params.equalsIgnoreCase("state")) {
            return player == null ? "disconnected" : playerManager.getMicState(player);
        }
        if (params.equalsIgnoreCase("connected")) {
            return Boolean.toString(playerManager.isConnected(player));
        }
        if (params.equalsIgnoreCase("muted")) {
            return Boolean.toString(playerManager.isMuted(player));
        }
        if (params.equalsIgnoreCase("speaking")) {
            return Boolean.toString(playerManager.isSpeaking(player));
        }
        if (params.equalsIgnoreCase("voice_level")) {
            return Integer.toString(playerManager.getVoiceLevel(player));
        }
        if (params.equalsIgnoreCase("megaphone") || params.equalsIgnoreCase("megaphone_active")) {
            return Boolean.toString(hasMegaphone(player));
        }
        if (params.equalsIgnoreCase("megaphone_icon")) {
            // The glyph appears only when icons are enabled and the megaphone is active; otherwise
            // the result is an empty string.
            return plugin.settingShowIcons && hasMegaphone(player) ? "\uE710" : "";
        }
        if (params.equalsIgnoreCase("disconnected")) {
            return Boolean.toString(!playerManager.isConnected(player));
        }
        if (params.equalsIgnoreCase("disconnected_icon")) {
            // The icon needs an online player who is not connected; a null or offline player gets
            // "".
            return plugin.settingShowIcons && player != null && player.isOnline() && !playerManager.isConnected(player) ? "\uE703" : "";
        }

        return null;
    }

    /**
     * Requires an online player, and the megaphone lookup uses the player's name, not the UUID.
     */
    private boolean hasMegaphone(Player player) {
        return player != null && player.isOnline() && plugin.isMegaphone(player.getName());
    }
}
