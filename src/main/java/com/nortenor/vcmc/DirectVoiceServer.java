package com.nortenor.vcmc;

import com.google.gson.JsonArray;

import org.bukkit.entity.Player;

/**
 * Direct UDP voice for app clients. Declared with the members the plugin calls; the server itself
 * is not built yet, so VCMCPlugin creates none and getDirectVoiceServer() is null.
 */
public abstract class DirectVoiceServer {
    /** The session offers for the next relay sync. */
    public abstract JsonArray getOffers();

    public abstract boolean hasSession(Player player);

    public abstract boolean hasDirectClient(Player player);

    public abstract void broadcastSettings();

    public abstract void sendSettings(Player player);
}
