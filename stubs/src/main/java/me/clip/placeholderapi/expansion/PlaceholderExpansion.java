// Stand-in for PlaceholderAPI (not served by any registry we reach): only the members VCMC calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.PlaceholderAPI;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers this expansion, replacing an earlier one with the same identifier. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
